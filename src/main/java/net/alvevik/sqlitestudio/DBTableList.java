/*
 * Shows every table of the stored SQLite file except android_metadata, the table Android adds for
 * locale, and acts as the hub for working on them. A tap opens QueryViewer with a rowid-first
 * select of the table. A long press offers the structure editor, a confirmed drop, or creating an
 * index, all through the selected_table_name_to_be_browsed field set at press time. The options
 * menu opens the SQL editor, the table form and the view, trigger and index lists, and back
 * returns to MainActivity. The database is opened only to read the list and to drop, and it is
 * closed after each.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class DBTableList extends Activity {
	
	ArrayAdapter<String> adapter;
	SQLiteDatabase dbSqLiteDatabase;
	ListView tableListView;
	/**
	 * Filled once in onCreate in name order; the adapter shows this same list, so a row position
	 * is also an index into it.
	 */
	List<String> tablelist_names = new ArrayList<String>();
	/**
	 * Shared by the tap and long-press handlers and the nested dialog callbacks; the callbacks
	 * read it when their button is pressed, not when the dialog was built.
	 */
	String selected_table_name_to_be_browsed = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_list);
       
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        tableListView = (ListView) findViewById(R.id.tablelist_listview);
        
        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
        // With no stored path no connection is opened and no listeners are set, so
        // dbSqLiteDatabase stays null, which the menu and back handlers check before closing it.
        if(sharedpreferences.contains("filename")) {
        	
        	String DB_PATH = sharedpreferences.getString("filename", "");
        	dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
        	                    
        	// The != against a literal excludes exactly the android_metadata row; ORDER BY uses
        	// SQLite's default binary collation, so uppercase names sort before lowercase ones,
        	// for example Zeta before alpha.
        	Cursor cursor = dbSqLiteDatabase.rawQuery("SELECT name FROM sqlite_master  WHERE type='table' and name !='android_metadata' order by name", null);
            		while(cursor.moveToNext()) { //Loop through all the tables of the database
    				Log.e("list of tables", cursor.getString(0));
    				tablelist_names.add(cursor.getString(0)); //the whole name, dots included, as drop and browse use it
    			}
    		cursor.close();
    		// Closed straight after the read; the drop handler opens its own connection from the
    		// stored path.
    		dbSqLiteDatabase.close();
    		
    		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tablelist_names);
        	// Because the adapter holds tablelist_names itself, a position from either listener
        	// maps straight to a table name.
        	tableListView.setAdapter(adapter);
        	
        	tableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selected_table_name_to_be_browsed = tablelist_names.get(position);
				Intent intentToShowResult = new Intent(DBTableList.this,QueryViewer.class);
				// rowid is requested as the first column ahead of all declared columns. The table
				// name is quoted like the drop's, and the bare name also travels as its own extra.
				intentToShowResult.putExtra("queryString", "select rowid, * from "+UpdateRowId.quoteIdentifier(selected_table_name_to_be_browsed));
				intentToShowResult.putExtra("selected_table_name_to_be_browsed", selected_table_name_to_be_browsed);
				startActivity(intentToShowResult);
				}
			});
    		
			tableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    public boolean onItemLongClick(AdapterView<?> parent, View view,
			        int position, long id) {
			    	
			    	selected_table_name_to_be_browsed = tablelist_names.get(position);
			    	
					AlertDialog.Builder builder = new AlertDialog.Builder(DBTableList.this);
				   	builder.setTitle(getString(R.string.what_do_you_want_to_do_with_this_table)+" "+selected_table_name_to_be_browsed);
				   	builder.setPositiveButton(R.string.view_structure_query, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int which) {	
				   			// Only the name is passed, and this list is not finished, so it stays
				   			// beneath the editor.
				   			Intent tableStructureEditorIntent = new Intent(DBTableList.this,TableStructureEditor.class);
				   			tableStructureEditorIntent.putExtra("selected_table_name_to_be_browsed", selected_table_name_to_be_browsed);
				   			startActivity(tableStructureEditorIntent);
						}
				   	});
				   	builder.setNegativeButton(getString(R.string.drop_table), new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		AlertDialog.Builder are_you_sure_alert_dialogue_builder = new AlertDialog.Builder(DBTableList.this);
			   			    are_you_sure_alert_dialogue_builder.setTitle(R.string.are_you_sure_you_want_to_drop_it);
			   			    are_you_sure_alert_dialogue_builder.setIcon(android.R.drawable.ic_dialog_alert);
			   			    // Nothing is dropped until this second confirmation; No just dismisses
			   			    // it.
			   			    are_you_sure_alert_dialogue_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			   			        public void onClick(DialogInterface dialog, int which) {
			   			        	SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
			   			        		 // The path is read again at confirm time; without one the
			   			        		 // confirmation does nothing.
			   			        		 if(sharedpreferences.contains("filename")) {
			   			        		 	String DB_PATH = sharedpreferences.getString("filename", "");
				   			        		dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH,null);
				   			        		// For a table named a"b the statement becomes drop
				   			        		// table if exists "a""b"; with IF EXISTS, a table
				   			        		// already removed from the file raises no error.
				   			        		try {
				   			        			//quote the identifier so names with spaces, keywords or quotes work
				   			        			dbSqLiteDatabase.execSQL("drop table if exists \""+selected_table_name_to_be_browsed.replace("\"", "\"\"")+"\"");
				   			        			Log.e("Dropping","Dropping "+selected_table_name_to_be_browsed);
				   			        		
												} catch (SQLException eSqlException) {
												// Any SQLException is shown as a toast carrying
												// SQLite's message, and the table is still listed
												// after the recreate below.
												Toast.makeText(getApplicationContext(), eSqlException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
												} finally {
													// The connection opened for the drop is closed
													// whether the statement succeeded or threw.
													dbSqLiteDatabase.close();
													recreate();	 //just recreate the activity so the updated table list is shown   			        		
												}
			   			        	}
			   			        }
			   			    });
			   			    are_you_sure_alert_dialogue_builder.setNegativeButton(android.R.string.no, null);
			   			    are_you_sure_alert_dialogue_builder.show();
			        		
			        	}
			    	});  
				   	// The name travels under the key selected_table_name_to_be_indexed, not under
				   	// the browse key used by the other screens.
				   	builder.setNeutralButton(R.string.create_new_index, new DialogInterface.OnClickListener() {
				   		public void onClick(DialogInterface dialog, int which) {
					   		Intent createNewIndexIntent = new Intent(DBTableList.this,CreateNewIndex.class);
				   			createNewIndexIntent.putExtra("selected_table_name_to_be_indexed", selected_table_name_to_be_browsed);
				   			startActivity(createNewIndexIntent);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		//Provide the menu inflater to convert the menu xml file
		MenuInflater menuInflater = getMenuInflater();
		//Now choose the xml file to inflate for the menu bar
		menuInflater.inflate(R.menu.dbtableslist_menu, menu);
		// The base Activity implementation returns true, so the inflated menu is displayed.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		// The SQL editor is started on top of this list, which stays on the back stack. Every
		// other item closes the database, if a path was stored, and finishes this activity. The
		// index and trigger lists start the table list again on back.
		switch(item.getItemId()) {	
			case R.id.sql_editor:
				intent = new Intent(DBTableList.this,SQLEditor.class);
				startActivity(intent);
				break;
			case R.id.create_new_table:
				intent = new Intent(DBTableList.this,CreateTableForm.class);
				startActivity(intent);
				// The null check covers the case where no path was stored and onCreate never
				// opened a connection.
				if(dbSqLiteDatabase != null)
					dbSqLiteDatabase.close();
	    		finish();
				break;
			// Like the other list screens, the views list replaces this one rather than stacking
			// on it.
			case R.id.list_all_views:
				intent = new Intent(DBTableList.this,DBViewsList.class);
				startActivity(intent);
				if(dbSqLiteDatabase != null)
					dbSqLiteDatabase.close();
   			 	finish();
				break;
			case R.id.list_all_triggers:
				intent = new Intent(DBTableList.this,DBTriggersList.class);
				startActivity(intent);
				if(dbSqLiteDatabase != null)
					dbSqLiteDatabase.close();
   			 	finish();
				break;
			case R.id.list_all_indexes:
				intent = new Intent(DBTableList.this,DBIndexesList.class);
				startActivity(intent);
				if(dbSqLiteDatabase != null)
					dbSqLiteDatabase.close();
   			 	finish();
				break;
			default:
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The default back handling finishes this activity, MainActivity is then started explicitly,
	 * and the isOpen check avoids closing a connection that onCreate or a drop has already closed.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Intent intent = new Intent(this, MainActivity.class);
	    startActivity(intent);
	    if(dbSqLiteDatabase != null)
	    	if(dbSqLiteDatabase.isOpen())
	    		dbSqLiteDatabase.close();
	    finish();
	}
	
}
