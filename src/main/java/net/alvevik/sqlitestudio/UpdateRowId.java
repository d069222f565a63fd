package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a form with one label and one editor per column of a single row, chosen by rowid, and
 * writes the edits back with an UPDATE.
 */
public class UpdateRowId extends Activity{
	SQLiteDatabase dbSqLiteDatabase;
	TableLayout update_form_tablelayout;
	Button update_rowid_button;
	String table_name_to_update="";
	int rowid=0;
	/**
	 * Both maps are keyed by column name. Insertion order follows the cursor, so the SET clause
	 * lists columns in table order. A repeated column name overwrites the earlier entry.
	 */
	Map<String,Integer> table_column_vs_edittext_view_id = new LinkedHashMap<String,Integer>();
	Map<String,Integer> table_column_vs_database_field_type= new LinkedHashMap<String,Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_rowid);		
		/* AdMob advertisement */
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		
		update_form_tablelayout=(TableLayout)findViewById(R.id.update_form_tablelayout);
		update_rowid_button=(Button)findViewById(R.id.update_rowid_button);
		table_name_to_update=getIntent().getExtras().getString("table_to_update");
		rowid=getIntent().getExtras().getInt("rowid_to_update");
		Toast.makeText(getApplicationContext(), "table to update: "+table_name_to_update+"=> row id: "+rowid, Toast.LENGTH_LONG).show();
		SharedPreferences preferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
		if (preferences.contains("filename"))
		{
			dbSqLiteDatabase=SQLiteDatabase.openOrCreateDatabase(preferences.getString("filename",""), null);
			// The rowid is an int, so concatenating it cannot break the statement. The table name
			// is quoted.
			String queryString ="select * from "+quoteIdentifier(table_name_to_update) + " where rowid="+rowid;		
			Cursor c = dbSqLiteDatabase.rawQuery(queryString, null);
			// In an ordinary table a rowid matches at most one row, so this builds at most one set
			// of editors.
			while (c.moveToNext()) {
				for (int column_index=0;column_index<c.getColumnCount();column_index++)
				{
					final TableRow tr=new TableRow(this);
					tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
					// A weight sum of 100 with two children of weight 50 gives the label and the
					// editor half the row each.
					tr.setWeightSum(100);
					//generate table field name
					final TextView table_field_name_TextView=new TextView(this);
					table_field_name_TextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT,50f));
					table_field_name_TextView.setText(c.getColumnName(column_index));
					tr.addView(table_field_name_TextView);
					//generate table field value editor
					final EditText table_field_name_EditText=new EditText(this);
					table_field_name_EditText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT,50f));
					/*retrieve previously saved data from database*/
					table_field_name_EditText.setText(UtilityClass.cell_as_string(c, column_index));
					//storing newly generated EditText id in a map for later use
					int edittext_view_id=UtilityClass.generateViewId();						
					table_field_name_EditText.setId(edittext_view_id);
					/*define input type*/
					switch (c.getType(column_index)) {					
					case Cursor.FIELD_TYPE_INTEGER: //int
					case Cursor.FIELD_TYPE_FLOAT://float
						table_field_name_EditText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|
								InputType.TYPE_NUMBER_FLAG_DECIMAL|
								InputType.TYPE_CLASS_NUMBER|
								InputType.TYPE_NUMBER_VARIATION_NORMAL);
						break;
					default://string
						table_field_name_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					}
					tr.addView(table_field_name_EditText);
					table_column_vs_edittext_view_id.put(c.getColumnName(column_index), edittext_view_id);
					/*storing database field type in a map for latter use*/
					table_column_vs_database_field_type.put(c.getColumnName(column_index),c.getType(column_index));
					update_form_tablelayout.addView(tr);
				}			
				dbSqLiteDatabase.close();
			}			
			c.close();
			update_rowid_button.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/*generate set part of update string*/
							String update_sql_set_partString=generate_update_set_string();
							if (update_sql_set_partString!=null){							
								// With "or replace", a row that conflicts on a unique constraint
								// is deleted so that this update can succeed.
								String queryString="update or replace "+quoteIdentifier(table_name_to_update)+" "+update_sql_set_partString+" where rowid="+rowid;
								SharedPreferences preferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
								if (preferences.contains("filename"))
								{
									String DB_PATH="";
									/*Open the database*/
									DB_PATH=preferences.getString("filename","");
									dbSqLiteDatabase=SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
									try
									{										

										dbSqLiteDatabase.execSQL(queryString);										
									}catch (SQLException e){
										Log.e("sqlException", e.getLocalizedMessage());
										Toast.makeText(getApplicationContext(),e.getLocalizedMessage(), Toast.LENGTH_LONG).show();											
									}
									finally{
										dbSqLiteDatabase.close();											
									}
									// Returns to the table list after any attempt. An SQL error is
									// shown only by the toast.
									startActivity(new Intent(UpdateRowId.this, DBTableList.class));
									finish();
								}	
							}
						}
					});

		}				
	}

	/**
	 * Builds the SET clause from the editors, e.g. integer a="5" and string b="it's" give set
	 * "a"=5,"b"='it''s' followed by a space. Returns null at the first empty field, other than one
	 * whose stored value was NULL, or non-numeric value.
	 */
	String generate_update_set_string()
	{
		String update_sql_set_partString="set ";

		for (String table_column_name:table_column_vs_edittext_view_id.keySet()){		
			int edittext_view_id=table_column_vs_edittext_view_id.get(table_column_name);					
			final EditText tempEditText=(EditText)findViewById(edittext_view_id);

			/*handle empty field; one that held NULL may stay empty*/
			if (tempEditText.getText().toString().isEmpty() && table_column_vs_database_field_type.get(table_column_name) != Cursor.FIELD_TYPE_NULL){
				Toast.makeText(this, getString(R.string.error_missing_str)+" "+table_column_name, Toast.LENGTH_LONG).show();
				/*dont persist data to database*/
				update_sql_set_partString=null;
				break;
			}else{
				switch (table_column_vs_database_field_type.get(table_column_name)) {
				case Cursor.FIELD_TYPE_INTEGER://int
				case Cursor.FIELD_TYPE_FLOAT://float
					/*verify data type before storing it*/ 
					if (!tempEditText.getText().toString().trim().matches("-?[0-9]*[.]?[0-9]+")){
						Toast.makeText(this, getString(R.string.error_this_field_should_be_a_number)+" "+table_column_name, Toast.LENGTH_LONG).show();
						update_sql_set_partString=null;
						return update_sql_set_partString;
					}
					update_sql_set_partString +=quoteIdentifier(table_column_name)+"="+tempEditText.getText().toString().trim()+",";				
					break;
				case Cursor.FIELD_TYPE_STRING://string
					/*escape single quotes inside the text literal*/
					update_sql_set_partString +=quoteIdentifier(table_column_name)+"='"+tempEditText.getText().toString().replace("'", "''")+"',";
					break;
				case Cursor.FIELD_TYPE_BLOB://blob
					// x'...' is an SQLite blob literal, so the text must be hex digits as typed.
					update_sql_set_partString +=quoteIdentifier(table_column_name)+"=x'"+tempEditText.getText().toString().replace("'", "''")+"',";
					break;
				// Columns whose stored value was NULL are left unchanged when left empty. A typed
				// value is written as a text literal, which the column's affinity converts.
				case Cursor.FIELD_TYPE_NULL://null
					if (!tempEditText.getText().toString().isEmpty())
						update_sql_set_partString +=quoteIdentifier(table_column_name)+"='"+tempEditText.getText().toString().replace("'", "''")+"',";
					break;
				default:
					break;
				}
			}
		}		
		/*suppress "," from end of update_sql_partString while preserving space character at last position*/
		if (update_sql_set_partString!=null) {
			// If no column added anything, this strips the space of "set " and puts it back,
			// giving "set ".
			update_sql_set_partString =update_sql_set_partString.substring(0,update_sql_set_partString.length()-1)+" ";	
		}
		return update_sql_set_partString;
	}

	static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/*Handle device Back key pressed event*/
	@Override
	public void onBackPressed() {
		// Closes the handle opened in onCreate before leaving.
		dbSqLiteDatabase.close();
		startActivity(new Intent(UpdateRowId.this,DBTableList.class));
		finish();
		super.onBackPressed();		
	}
}
