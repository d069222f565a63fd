/*
 * Lists every trigger in the stored SQLite file and lets a long press show its CREATE TRIGGER
 * text, copy it to the clipboard, or drop the trigger after a second confirmation. onCreate reads
 * name and sql from sqlite_master into a display list and a name-keyed map, then closes the
 * database. The chosen name is kept in a field that the nested dialog callbacks read. A confirmed
 * drop reopens the file from the stored path, runs the statement, closes the connection and
 * recreates the activity so the list is read again. Back opens the table list.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBTriggersList extends Activity {
	
	ArrayAdapter<String> adapter;
	SQLiteDatabase dbSqLiteDatabase;
	ListView tableListView;
	TextView table_list_header;
	/**
	 * Filled once in onCreate and wrapped by the adapter, so a list position is also an index into
	 * it.
	 */
	List<String> triggers_list_names = new ArrayList<String>();
	/**
	 * Set on each long press; the view, copy and drop callbacks all read this field, so they act
	 * on the row most recently long-pressed.
	 */
	String selected_trigger_name_to_be_browsed = "";
	/**
	 * Keyed by the trigger name as shown and stored. Insertion order follows the name-ordered
	 * query.
	 */
	Map<String, String> trigger_name_vs_sql = new LinkedHashMap<String,String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_list);
        
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        tableListView = (ListView) findViewById(R.id.tablelist_listview);
        table_list_header = (TextView) findViewById(R.id.table_list_header);
        table_list_header.setText(R.string.database_triggers);
        
        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
        // Without a stored path no adapter or listener is set and the list stays empty.
        if(sharedpreferences.contains("filename")) {
        
	        	String DB_PATH = sharedpreferences.getString("filename", "");
	        	// openOrCreateDatabase creates an empty file if the path has none, and the query
	        	// then returns no rows.
	        	dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
	        	// Sorted by the full stored name, which is also the name shown and dropped.
	        	Cursor cursor = dbSqLiteDatabase.rawQuery("SELECT name,sql FROM sqlite_master  WHERE type='trigger' order by name", null);
        		while(cursor.moveToNext()) { //Loop through all the triggers
    				Log.e("list of triggers", cursor.getString(0));
    				String trigger_name = cursor.getString(0); //the whole name, dots included
    				triggers_list_names.add(trigger_name);
    				// Triggers come into being only through CREATE TRIGGER statements, so SQLite
    				// keeps that statement text in this column.
    				String sql = cursor.getString(1);
    				trigger_name_vs_sql.put(trigger_name, sql);
    			}
        		cursor.close();
        		// Closed right after the read; a drop opens its own connection later.
        		dbSqLiteDatabase.close();
        		
        		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, triggers_list_names);
        		tableListView.setAdapter(adapter);
        		
    			tableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			    public boolean onItemLongClick(AdapterView<?> parent, View view,
    			        int position, long id) {
    			    	
    			    	selected_trigger_name_to_be_browsed = triggers_list_names.get(position);
    			    	
    					AlertDialog.Builder builder = new AlertDialog.Builder(DBTriggersList.this);
    				   	builder.setTitle(getString(R.string.what_do_you_want_to_do_with_this_trigger) + " " + selected_trigger_name_to_be_browsed);
    				   	builder.setPositiveButton(R.string.view_structure_query, new DialogInterface.OnClickListener() {
    				   		public void onClick(DialogInterface dialog, int which) {	
								// Looked up by the stored name, so the text matches the name in
								// the first dialog's title.
								final String sql_create_trigger_stmt = trigger_name_vs_sql.get(selected_trigger_name_to_be_browsed);
								AlertDialog.Builder sqlDDLMessageBuilder = new AlertDialog.Builder(DBTriggersList.this);
								// The whole statement, trigger body included, becomes the dialog
								// message.
								sqlDDLMessageBuilder.setMessage(sql_create_trigger_stmt);
								sqlDDLMessageBuilder.setNegativeButton(android.R.string.cancel, null);
								sqlDDLMessageBuilder.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									    // The captured statement string is what lands on the
									    // clipboard as plain text.
									    ClipData clip = ClipData.newPlainText("sql_create_trigger_stmt", sql_create_trigger_stmt);
									    clipboard.setPrimaryClip(clip);
									    Toast.makeText(DBTriggersList.this, R.string.create_trigger_sql_statement_has_been_copied_to_clipboard, Toast.LENGTH_LONG).show();
									}
								});
								sqlDDLMessageBuilder.show(); 
    				   		}
    				   	});
    				   	builder.setNegativeButton(getString(R.string.drop_trigger), new DialogInterface.OnClickListener() {
    			        	public void onClick(DialogInterface dialog, int which) {
					        		AlertDialog.Builder are_you_sure_alert_dialogue_builder = new AlertDialog.Builder(DBTriggersList.this);
					   			    are_you_sure_alert_dialogue_builder.setTitle(R.string.are_you_sure_you_want_to_drop_it);
					   			    are_you_sure_alert_dialogue_builder.setIcon(android.R.drawable.ic_dialog_alert);
					   			    // Nothing is dropped until this second confirmation; No just
					   			    // dismisses it.
					   			    are_you_sure_alert_dialogue_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   			        public void onClick(DialogInterface dialog, int which) {
					   			        	SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
					   			        		 // The path is read again at confirm time; with none
					   			        		 // stored the confirmation does nothing.
					   			        		 if(sharedpreferences.contains("filename")) {
					   			        			String DB_PATH = sharedpreferences.getString("filename", "");
					   			        			dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
						   			        		// For a trigger named t"x the statement becomes drop
						   			        		// trigger if exists "t""x", since each embedded
						   			        		// double quote is doubled; IF EXISTS keeps a trigger
						   			        		// already gone from raising an error.
						   			        		try {
						   			        			//quote the identifier so names with spaces, keywords or quotes work
						   			        			dbSqLiteDatabase.execSQL("drop trigger if exists \""+selected_trigger_name_to_be_browsed.replace("\"", "\"\"")+"\"");
							   			        		Log.e("Dropping","Dropping "+selected_trigger_name_to_be_browsed);
							   			        		
														} catch (SQLException eSqlException) {
														// A failed drop shows SQLite's message as a toast,
														// and the trigger stays listed after the recreate.
														Toast.makeText(getApplicationContext(), eSqlException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
														} finally {
															// Runs in every outcome: the connection is closed,
															// then recreate() reruns onCreate, which reads
															// sqlite_master again.
															dbSqLiteDatabase.close();
															recreate();	   			        		
														}
					   			        	}
					   			        }
					   			    });
					   			    are_you_sure_alert_dialogue_builder.setNegativeButton(android.R.string.no, null);
					   			    are_you_sure_alert_dialogue_builder.show();
    			        	}
    			    	});  
    					builder.setIcon(android.R.drawable.ic_dialog_alert);
    					builder.setCancelable(true);
    					builder.show();
    			    	
    			       // Reports the long press as not consumed; this list has no item-click
    			       // listener to receive it.
    			       return false;
    			    }
    			});
        }
	}
	
	/**
	 * Default back handling finishes this screen, and the table list is started again because it
	 * finished itself when it opened this one.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Intent intent = new Intent(this, DBTableList.class);
	    startActivity(intent);
	    finish();
	}
}
