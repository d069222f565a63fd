/*
 * Shows the CREATE statement stored in sqlite_master for the table named in the intent extra and
 * lets the user rename that table. onCreate reads the database path from shared preferences, opens
 * the database, reads the stored sql and closes the database again. The button listener later
 * reopens the database from the same preference, runs ALTER TABLE … RENAME TO with both names
 * quoted by quoteIdentifier, closes it and returns to DBTableList. If the preference is absent
 * nothing is shown and the button gets no listener; if opening fails, a toast shows the error and
 * onCreate returns early.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TableStructureEditor extends Activity {
	SQLiteDatabase dbSqLiteDatabase;	
	TextView create_table_sql_query_textview;
	EditText table_name_to_rename;
	Button rename_table_button;
	String selected_table_name_to_be_browsed="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_structure);		
		/* AdMob advertisement */
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		
		create_table_sql_query_textview=(TextView)findViewById(R.id.create_table_sql_query_textview);
		table_name_to_rename= (EditText)findViewById(R.id.table_name_to_rename);
		rename_table_button=(Button)findViewById(R.id.rename_table_button);
		/*retrieve currently selected database filename stored in preferences*/
		SharedPreferences preferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
		if (preferences.contains("filename"))
		{
			String DB_PATH="";
			try {			    
			    DB_PATH=preferences.getString("filename","");
			    dbSqLiteDatabase=SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
			} catch (SQLiteException e) {
			    e.printStackTrace();			    
			    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			    return;
			}	
			// A missing extra leaves this null; String.valueOf below then binds the text "null" as
			// the table name.
			selected_table_name_to_be_browsed=getIntent().getStringExtra("selected_table_name_to_be_browsed");	
			table_name_to_rename.setText(selected_table_name_to_be_browsed);
			String queryString = "SELECT sql as 'Table Structure' FROM sqlite_master WHERE type='table' and name=? ";
			Cursor c = dbSqLiteDatabase.rawQuery(queryString, new String[] { String.valueOf(selected_table_name_to_be_browsed) });
			String table_creation_sql_String= "";
			// At most one table row matches a given name, so this keeps that row's sql, or leaves
			// the text empty when no table of that name exists.
			while (c.moveToNext()) {				
				table_creation_sql_String=c.getString(0);			
			}								
			c.close();
			dbSqLiteDatabase.close();
			/*print Table Creation sql*/
			create_table_sql_query_textview.setText(table_creation_sql_String);		
			// The listener does not reuse the database opened above, which is closed by then; it
			// opens its own handle on each click.
			rename_table_button.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {								
							SharedPreferences preferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
							if (preferences.contains("filename"))
							{
								String DB_PATH="";
								//Open the database						
								try {			    
								    DB_PATH=preferences.getString("filename","");								    
								    dbSqLiteDatabase=SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
								} catch (SQLiteException e) {
								    e.printStackTrace();
								    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								    return;
								}
								String new_table_name=table_name_to_rename.getText().toString();
								// Quoting lets names with spaces or quotes through; e.g. a table
								// a"b is written as "a""b".
								String queryString = "Alter table " + quoteIdentifier(selected_table_name_to_be_browsed) +" rename to "+quoteIdentifier(new_table_name);
								try{
									dbSqLiteDatabase.execSQL(queryString);									
								}catch (SQLException e){
									Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								}finally{
									dbSqLiteDatabase.close();
								}
								startActivity(new Intent(TableStructureEditor.this,DBTableList.class));
								finish();
							}

						}
					});			
			dbSqLiteDatabase.close();
		}

	}

	/**
	 * Doubles each embedded double quote and wraps the result in double quotes, e.g. my"t gives
	 * "my""t"; a null name becomes the quoted text null.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
}
