/*
 * Lists every index in the SQLite file whose path is stored under "filename" in the app's private
 * preferences, and lets a long press show an index's CREATE statement, copy it, or drop the index.
 * onCreate reads name and sql from sqlite_master once, fills both the display list and the
 * name-to-SQL map, and closes the database. The long-press handler records the chosen name in a
 * field that the nested dialog callbacks read later. A confirmed drop reopens the database, runs
 * the statement, closes it and recreates the activity so the list is read again.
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

public class DBIndexesList extends Activity {
	
	ArrayAdapter<String> adapter;
	SQLiteDatabase dbSqLiteDatabase;
	ListView tableListView;
	TextView table_list_header;
	List<String> indexes_list_names = new ArrayList<String>();
	/**
	 * Set on each long press and read by the dialog callbacks when their buttons are pressed, so
	 * every action targets the row most recently long-pressed.
	 */
	String selected_index_name_to_be_browsed = "";
	/**
	 * Maps the index name, as shown and stored, to its CREATE statement. A null value is kept for
	 * indexes that have no SQL.
	 */
	Map<String, String> index_name_vs_sql = new LinkedHashMap<String, String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_list);
        
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        tableListView = (ListView) findViewById(R.id.tablelist_listview);
        table_list_header = (TextView) findViewById(R.id.table_list_header);
        table_list_header.setText(R.string.database_indexes);
        
        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
        // Without a stored path nothing is opened and no adapter or listener is set, so the screen
        // stays empty.
        if(sharedpreferences.contains("filename")) {
        	
        	String DB_PATH = sharedpreferences.getString("filename", "");
        	// openOrCreateDatabase creates an empty file if none exists at the path, and the query
        	// then returns no rows.
        	dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
        	// Sorted by the full stored name, which is also the name shown and dropped.
        	Cursor cursor = dbSqLiteDatabase.rawQuery("SELECT name,sql FROM sqlite_master  WHERE type='index' order by name", null);
    		while(cursor.moveToNext()) { //Loop through all the indexes
				Log.e("list of indexes", cursor.getString(0));
				String index_name = cursor.getString(0); //the whole name, dots included
				indexes_list_names.add(index_name);
				// SQLite leaves this column NULL for indexes it creates on its own for UNIQUE or
				// PRIMARY KEY constraints.
				String sql = cursor.getString(1);
				index_name_vs_sql.put(index_name, sql);
			}
    		cursor.close();
    		// Closed straight after the read; the drop path opens its own connection from the
    		// stored path.
    		dbSqLiteDatabase.close();
    		
    		// The adapter wraps this same list object, so the position handed to the long-press
    		// handler indexes directly into indexes_list_names.
    		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, indexes_list_names);
        	tableListView.setAdapter(adapter);
    		
			tableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    public boolean onItemLongClick(AdapterView<?> parent, View view,
			        int position, long id) {
			    	
			    	selected_index_name_to_be_browsed = indexes_list_names.get(position);
			    	
					AlertDialog.Builder builder = new AlertDialog.Builder(DBIndexesList.this);
				   	builder.setTitle(getString(R.string.what_do_you_want_to_do_with_this_index)+" "+selected_index_name_to_be_browsed);
				   	builder.setPositiveButton(R.string.view_structure_query, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int which) {	
							// Looked up by the stored name rather than by position, so the
							// statement shown matches the name in the first dialog's title.
							final String sql_create_index_stmt = index_name_vs_sql.get(selected_index_name_to_be_browsed);
							AlertDialog.Builder sqlDDLMessageBuilder = new AlertDialog.Builder(DBIndexesList.this);
							
							// The two checks are exclusive: a null statement gets only an OK
							// button, while a non-null one gets Cancel and Copy.
							if (sql_create_index_stmt == null) {
								sqlDDLMessageBuilder.setMessage(R.string.sorry_this_index_has_no_sql_creation_query_to_show);
								sqlDDLMessageBuilder.setNegativeButton(android.R.string.ok, null);	
							}
							
							if (sql_create_index_stmt != null) {
								sqlDDLMessageBuilder.setMessage(sql_create_index_stmt);
								sqlDDLMessageBuilder.setNegativeButton(android.R.string.cancel, null);
								sqlDDLMessageBuilder.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText("sql_create_index_stmt", sql_create_index_stmt);
										clipboard.setPrimaryClip(clip);
										Toast.makeText(DBIndexesList.this, R.string.create_index_sql_statement_has_been_copied_to_clipboard, Toast.LENGTH_LONG).show();
									}
								});
							}
							
							sqlDDLMessageBuilder.show(); 
						}
				   	});
				   	builder.setNegativeButton(getString(R.string.drop_index), new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		AlertDialog.Builder are_you_sure_alert_dialogue_builder = new AlertDialog.Builder(DBIndexesList.this);
			   			    are_you_sure_alert_dialogue_builder.setTitle(R.string.are_you_sure_you_want_to_drop_it);
			   			    are_you_sure_alert_dialogue_builder.setIcon(android.R.drawable.ic_dialog_alert);
			   			    // Nothing is dropped until this second confirmation; No just dismisses
			   			    // it.
			   			    are_you_sure_alert_dialogue_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			   			        public void onClick(DialogInterface dialog, int which) {
			   			        	SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
			   			        		 // The path is read again at confirm time rather than kept
			   			        		 // from onCreate; with no path stored the confirmation
			   			        		 // does nothing.
			   			        		 if(sharedpreferences.contains("filename")) {	
			   			        			String DB_PATH = sharedpreferences.getString("filename", "");
			   			            	dbSqLiteDatabase=SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
				   			        		// For an index named my"idx the statement becomes drop
				   			        		// index if exists "my""idx", because each embedded
				   			        		// double quote is doubled; IF EXISTS keeps a name
				   			        		// already gone from the file from raising an error.
				   			        		try {
				   			        							//quote the identifier so names with spaces, keywords or quotes work
				   			        							dbSqLiteDatabase.execSQL("drop index if exists \""+selected_index_name_to_be_browsed.replace("\"", "\"\"")+"\"");
					   			        		Log.e("Dropping","Dropping "+selected_index_name_to_be_browsed);
					   			        		
												} catch (SQLException eSqlException) {
												// A failed drop, such as SQLite refusing to drop an
												// index that backs a UNIQUE or PRIMARY KEY
												// constraint, shows SQLite's message as a toast and
												// the index remains.
												Toast.makeText(getApplicationContext(), eSqlException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
												} finally {
													// Runs on success and failure alike: the connection
													// is closed and recreate() reruns onCreate, which
													// reads sqlite_master again so a dropped index
													// disappears.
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
			    	
			       // Reports the long press as not consumed; this list has no item-click listener
			       // to receive it.
			       return false;
			    }
			});
        }
	}
	
	/**
	 * The default back handling finishes this screen, and the table list is started afresh because
	 * it finished itself when it opened this list.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Intent intent = new Intent(this, DBTableList.class);
	    startActivity(intent);
	    finish();
	}
	
}
