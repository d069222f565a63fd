package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
 * Builds one input row per column of the table named in the "table_name_to_be_inserted_into"
 * extra, then inserts a row from those inputs. It reuses the update_rowid layout.
 */
public class InsertNewRecord extends Activity {

	TableLayout insert_form_tablelayout;
	Button insert_new_record_button;
	SQLiteDatabase dbSqLiteDatabase;
	String table_name_to_insert_into="";
	Map<String,Integer> table_column_vs_edittext_view_id =new LinkedHashMap<String,Integer>();
	Map<String,String> table_column_vs_database_field_type =new LinkedHashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_rowid);
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		insert_form_tablelayout=(TableLayout) findViewById(R.id.update_form_tablelayout);
		insert_new_record_button=(Button) findViewById(R.id.update_rowid_button);
		insert_new_record_button.setText(R.string.insert_new_record);
		table_name_to_insert_into=getIntent().getExtras().getString("table_name_to_be_inserted_into");
		Toast.makeText(getApplicationContext(),"table to insert into: "+ table_name_to_insert_into,Toast.LENGTH_LONG).show();

		SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
        if( sharedpreferences.contains("filename")) {
        	String DB_PATH=sharedpreferences.getString("filename","");
        	dbSqLiteDatabase= SQLiteDatabase.openOrCreateDatabase(DB_PATH,   null);
        	String queryString="pragma table_info("+UpdateRowId.quoteIdentifier(table_name_to_insert_into)+")";//fetch the table's columns
        	Cursor cursor=dbSqLiteDatabase.rawQuery(queryString, null);
        	while (cursor.moveToNext())
            {
        		TableRow tr=new TableRow(this);
        		tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        		// A weight sum of 100 with two weights of 50 splits each row in half between label
        		// and input.
        		tr.setWeightSum(100);
        		TextView table_field_name_TextView=new TextView(this);
        		table_field_name_TextView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,50));
        		table_field_name_TextView.setText(cursor.getString(1));
				tr.addView(table_field_name_TextView);
				
				EditText table_field_name_EditText=new EditText(this);
				table_field_name_EditText.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,50));
				table_field_name_EditText.setMinimumWidth(200);
				//if field type is integer or real?
				if(cursor.getString(2).trim().toLowerCase().matches("(int)|(integer)|(float)|(numeric)"))table_field_name_EditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);//if decimal
				else table_field_name_EditText.setInputType(InputType.TYPE_CLASS_TEXT);//if text or blob
				//assign id and then put in our table_column_vs_id_Map	
				int edittext_view_id=UtilityClass.generateViewId();
				table_field_name_EditText.setId(edittext_view_id);
				tr.addView(table_field_name_EditText);
				table_column_vs_edittext_view_id.put(cursor.getString(1), edittext_view_id);
				// Lower-cased like the check above, since SQLite reports standard type names such
				// as INTEGER in capitals.
				table_column_vs_database_field_type.put(cursor.getString(1), cursor.getString(2).trim().toLowerCase());
				insert_form_tablelayout.addView(tr);
            }
        	cursor.close();
        	dbSqLiteDatabase.close();
        	insert_new_record_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String insert_values_partString=generate_insert_values_part_sql_query_string();//generate insert values string part
					//check if values sttring is null
					if(insert_values_partString!=null){
						// Produces, for example, "insert into "t" values ( 3,'a')".
						String queryString="insert into "+UpdateRowId.quoteIdentifier(table_name_to_insert_into)+" "+insert_values_partString;
						//execSQL here and go back to that activity, call a intent
				        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
				        if( sharedpreferences.contains("filename")) {
				        	String DB_PATH=sharedpreferences.getString("filename","");
				        	//open db
				        	dbSqLiteDatabase= SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
				        	//execute query and close db; a failed insert stays on the form with its input
				        	try{dbSqLiteDatabase.execSQL(queryString);}catch(SQLException e){Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),Toast.LENGTH_LONG).show();return;}finally{dbSqLiteDatabase.close();}
				        	//call DBTableList- startActivity()
							startActivity(new Intent(InsertNewRecord.this,DBTableList.class));
							finish();
				        }
					}
				}
			});
        }		
	}
	
	/**
	 * Returns null right after showing a toast for the first empty or non-numeric field. Otherwise
	 * it returns the values clause in column order.
	 */
	String generate_insert_values_part_sql_query_string(){
		String insert_values_partString=" values ( ";
		for(String table_column_name : table_column_vs_edittext_view_id.keySet()) //iterate over map key
		{
			//VALUES ( expr,'hello',3)
		
	       int edittext_view_id=table_column_vs_edittext_view_id.get(table_column_name);
	       EditText tempEditText=(EditText) findViewById(edittext_view_id);
	       
	       // Every column must be filled, so this form never inserts NULL or an empty string.
	       if(tempEditText.getText().toString().isEmpty()) //fields are empty
			{
				Toast.makeText(InsertNewRecord.this, getString(R.string.error_missing_str)+" "+table_column_name,Toast.LENGTH_LONG).show();
			   	insert_values_partString=null; // null query string
				return insert_values_partString;
			}
	       
	       if(!table_column_vs_database_field_type.get(table_column_name).matches("(int)|(integer)|(float)|(numeric)")) 
	       {
	    	   // Only a declared type of "blob", in any case, is written as a hex literal, so the input
	    	   // is expected to be hex digits.
	    	   if(table_column_vs_database_field_type.get(table_column_name).matches("blob"))
	    		   insert_values_partString+="x'"+tempEditText.getText().toString()+"',";
	    	   else insert_values_partString+="'"+tempEditText.getText().toString().replace("'", "''")+"',";
	    	   continue;
	       }
	       //numeric field: trim spaces and check it is a positive/negative number
	       if(!tempEditText.getText().toString().trim().matches("-?[0-9]*[.]?[0-9]+")) 
	       {
	    	   //alert "this field should be a number"
	    	   Toast.makeText(InsertNewRecord.this, getString(R.string.error_this_field_should_be_a_number)+" "+table_column_name,Toast.LENGTH_LONG).show();
			   	insert_values_partString=null; // null query string
				return insert_values_partString;
	       }
	       // The untrimmed text is appended, since surrounding spaces are harmless in SQL.
	       insert_values_partString+=tempEditText.getText().toString()+",";
		}
	
	// " values ( 3,'a'," becomes "values ( 3,'a')". With no columns there is no comma, and the
	// string stays "values (".
	insert_values_partString=insert_values_partString.trim().replaceFirst(",\\Z", ")");//remove last ", " and add ")"
	return insert_values_partString;
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Starts DBTableList and finishes before calling super, so back always lands on the table
		// list.
		dbSqLiteDatabase.close();
		Intent dbTableList_activity_intent=new Intent(InsertNewRecord.this,DBTableList.class);
		startActivity(dbTableList_activity_intent);
		finish();
		super.onBackPressed();
		
	}
}
