/*
 * Lists the views of the SQLite file whose path is stored under "filename" in the app's private
 * preferences, reading names and CREATE text from sqlite_master in name order. A tap opens
 * QueryViewer with a select-all query on the chosen view. A long press offers two actions: showing
 * the stored CREATE VIEW text with a copy-to-clipboard button, or dropping the view after a
 * confirmation. The database is opened only around the initial read and around each drop, and
 * closed right after. The chosen name reaches the nested dialog handlers through a field rather
 * than a parameter.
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

public class DBViewsList extends Activity {
	ListView tableListView;
	TextView table_list_header;
	ArrayAdapter<String> adapter;
	SQLiteDatabase dbSqLiteDatabase;
	/**
	 * Backs the adapter in list order, so a click position indexes straight into it.
	 */
	List<String> views_list_names=new ArrayList<String>();
	/**
	 * Written by every click and long press before any dialog is shown, because the dialog
	 * handlers run later and read it from here.
	 */
	String selected_view_name_to_be_browsed="";
	/**
	 * Keyed by the name as shown in the list, which is the whole stored name, so lookups from the
	 * list always use the same key.
	 */
	Map<String,String> view_name_vs_sql=new LinkedHashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_list);
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
		tableListView=(ListView) findViewById(R.id.tablelist_listview);
		table_list_header=(TextView) findViewById(R.id.table_list_header);
		table_list_header.setText(R.string.database_views);
		SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
        // Without a stored path nothing is queried and no listeners are attached, so the screen
        // shows an empty list.
        if( sharedpreferences.contains("filename")) {
        	String DB_PATH=sharedpreferences.getString("filename","");
        	// openOrCreateDatabase creates an empty file if the stored path no longer exists, and
        	// the query then returns no rows.
        	dbSqLiteDatabase= SQLiteDatabase.openOrCreateDatabase(DB_PATH,   null);
        	// Column 0 is the view name and column 1 its CREATE VIEW statement, read by index
        	// below.
        	Cursor cursor = dbSqLiteDatabase.rawQuery("SELECT name,sql FROM sqlite_master  WHERE type='view' order by name", null);	        	
        	
        	while (cursor.moveToNext())
            {
        		Log.e("list of views",cursor.getString(0));
        		// The whole name, dots included, as browsing and dropping use it.
        		String view_name=cursor.getString(0);
        		views_list_names.add(view_name);
        		String sql=cursor.getString(1);
        		view_name_vs_sql.put(view_name, sql);
            }
        	cursor.close();
        	// The handle is closed once the rows are copied into memory; the drop handler opens
        	// its own.
        	dbSqLiteDatabase.close();
        	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, views_list_names );
        	tableListView.setAdapter(adapter);
		
        	//setOnItemClickListener for ListView
        	tableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					selected_view_name_to_be_browsed=views_list_names.get(position);
					Intent i=new Intent(DBViewsList.this,QueryViewer.class);

					// The name passes through UpdateRowId.quoteIdentifier, as the drop does,
					// instead of being concatenated raw into the SQL.
					i.putExtra("queryString","select * from "+UpdateRowId.quoteIdentifier(selected_view_name_to_be_browsed));
					// The unquoted name travels separately from the query string.
					i.putExtra("selected_table_name_to_be_browsed",selected_view_name_to_be_browsed);
					i.putExtra("from DBViewsList", true);
					startActivity(i);
                }
			});
			//setOnItemLongClickListener for ListView
        	tableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
				{
					selected_view_name_to_be_browsed=views_list_names.get(position);
					AlertDialog.Builder builder= new AlertDialog.Builder(DBViewsList.this);
					builder.setTitle(getString(R.string.what_do_you_want_to_do_with_this_table)+" "+selected_view_name_to_be_browsed);
					builder.setPositiveButton(R.string.view_structure_query, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Looked up by the shown name, the same key used when the map was
                        	// filled.
                        	final String sql_create_view_stmt=view_name_vs_sql.get(selected_view_name_to_be_browsed);
                        	AlertDialog.Builder sqlDDLMessageBuilder= new AlertDialog.Builder(DBViewsList.this);

                        	sqlDDLMessageBuilder. setMessage(sql_create_view_stmt) ;
                        	sqlDDLMessageBuilder.setNegativeButton(android.R.string.cancel, null);
                        	sqlDDLMessageBuilder.setPositiveButton(android.R.string.copy, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    						        // sql_create_view_stmt is final so this inner listener can
    						        // capture it after the outer handler returns.
    						        ClipData clip = ClipData.newPlainText("sql_create_view_stmt", sql_create_view_stmt);
    						        clipboard.setPrimaryClip(clip);
    						        Toast.makeText(DBViewsList.this, R.string.create_view_sql_statement_has_been_copied_to_clipboard, Toast.LENGTH_LONG).show();
    								
    							}
                        		
                        	});
                        	sqlDDLMessageBuilder.show();
                        }
                    });
					
					builder.setNegativeButton(getString(R.string.drop_view), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	AlertDialog.Builder are_you_sure_alert_dialogue_builder= new AlertDialog.Builder(DBViewsList.this);
                        	are_you_sure_alert_dialogue_builder.setTitle(R.string.are_you_sure_you_want_to_drop_it);
                        	are_you_sure_alert_dialogue_builder.setIcon(android.R.drawable.ic_dialog_alert);
                			are_you_sure_alert_dialogue_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								
    								SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
    						        if( sharedpreferences.contains("filename")) {
    						        	String DB_PATH=sharedpreferences.getString("filename","");
    						        	// Reopened here because the handle from onCreate was
    						        	// already closed.
    						        	dbSqLiteDatabase= SQLiteDatabase.openOrCreateDatabase(DB_PATH,   null);
    						        	//quote the identifier so names with spaces, keywords or quotes work
    						        	dbSqLiteDatabase.execSQL("drop view if exists "+UpdateRowId.quoteIdentifier(selected_view_name_to_be_browsed));
    						        	Log.e("Dropping","Dropping "+selected_view_name_to_be_browsed);
    						        	dbSqLiteDatabase.close();
    						        	// recreate builds a new instance whose fresh lists are
    						        	// refilled from sqlite_master, so the dropped view
    						        	// vanishes from the screen.
    						        	recreate();
    						        }
    								
    							}
                			});
                			// A null listener makes "no" only dismiss the dialog, leaving the view
                			// in place.
                			are_you_sure_alert_dialogue_builder.setNegativeButton(android.R.string.no,null);
                			are_you_sure_alert_dialogue_builder.show();
                			
                        }
                    });
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(true);
                	builder.show();
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
        	});
        }
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving always lands on DBTableList and finishes this screen, rather than returning to
		// whatever started it.
		Intent dbTableList_activity_intent=new Intent(DBViewsList.this,DBTableList.class);
		startActivity(dbTableList_activity_intent);
		finish();
	}
}
