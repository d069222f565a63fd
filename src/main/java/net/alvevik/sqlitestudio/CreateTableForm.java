/*
 * Lets the user build a SQLite CREATE TABLE statement from a form and run it against the database
 * whose path is stored in shared preferences. Each press of the add button appends a table row of
 * editors, and every editor's listener writes its current value into one of the maps below, keyed
 * by that row's view id. The create button walks the name map in key order, looks each row up in
 * the other maps to assemble column clauses and a primary key clause, clears the form, then
 * executes the statement. Success and the back key both return to DBTableList and finish this
 * activity.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CreateTableForm extends Activity {

	Button add_new_field_button	,	create_new_table_button ;
	TableLayout table_fields_tablelayout ;
	EditText new_table_name_EditText ;
	SQLiteDatabase dbSqLiteDatabase ;
	
	/**
	 * Holds the name typed in each row, keyed by row view id; a row appears here only while its
	 * name is non-blank, and only rows present here become columns. Being a TreeMap, its keys are
	 * iterated in ascending order when the SQL is built.
	 */
	Map<Integer, String> field_names_list = new TreeMap<Integer, String>();
	/**
	 * Data type chosen in each row's spinner, keyed by row view id; the create step reads it for
	 * every named row.
	 */
	Map<Integer, String> field_names_selected_data_type = new HashMap<Integer, String>();
	/**
	 * Size text per row; absent when the size box is blank, in which case no "(n)" is emitted.
	 */
	Map<Integer, String> field_names_size = new HashMap<Integer, String>();
	/**
	 * Rows whose primary key box is checked, mapped to that checkbox's view id; only the keys are
	 * read, and the TreeMap keeps the key column list in ascending row id order.
	 */
	Map<Integer, Integer> field_names_is_primary_key_checkbox_view_ids = new TreeMap<Integer, Integer>();
	/**
	 * Rows with the not null box checked; as with the unique map below, only key presence matters
	 * and the stored checkbox id is never read back.
	 */
	Map<Integer, Integer> field_names_is_not_null = new HashMap<Integer, Integer>();
	Map<Integer, Integer> field_names_is_unique = new HashMap<Integer, Integer>();
	Map<Integer, String> field_names_collate = new HashMap<Integer, String>();
	/**
	 * Default value text per row, present only while the default box is non-blank; it is inserted
	 * into the SQL as typed.
	 */
	Map<Integer, String> field_names_default_value = new HashMap<Integer, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, otherwise each lookup returns
		// null.
		setContentView(R.layout.create_table_form);
		
		  // Look up the AdView as a resource and load a request.
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		add_new_field_button 			= (Button) findViewById(R.id.add_new_field_button);
		create_new_table_button 		= (Button) findViewById(R.id.create_new_table_button);
		table_fields_tablelayout		= (TableLayout) findViewById(R.id.table_fields_tablelayout);
		new_table_name_EditText			= (EditText) findViewById(R.id.table_name_edittext);
		
		 // The notice dialog is shown on every creation of this activity, including re-creation,
		 // and its OK button just dismisses it.
		 AlertDialog.Builder builder = new AlertDialog.Builder(CreateTableForm.this);
		 builder.setMessage(R.string.create_table_attention_message);
		 builder.setTitle(R.string.attention);
		 builder.setPositiveButton(android.R.string.ok, null);
		 builder.show();

		add_new_field_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 TableRow tr = new TableRow(CreateTableForm.this);
				 tr.setLayoutParams(new LayoutParams((LayoutParams.FILL_PARENT),
		                LayoutParams.WRAP_CONTENT));
				 // This id is captured by every text and spinner listener in the row, so all of
				 // the row's values share one key; the checkbox and remove listeners instead read
				 // their parent's id, which is the same value because each widget's parent is this
				 // row.
				 final int tablerow_view_id = UtilityClass.generateViewId();
				 tr.setId(tablerow_view_id);
				 
				 final EditText field_name = new EditText(CreateTableForm.this);
				 field_name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				 field_name.setTextSize(12);
				 field_name.setHint(R.string.field_name);
				 field_name.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						// A blank or whitespace-only name removes the row from the name map, so
						// its other settings are ignored at create time even though they stay
						// stored.
						if(s.toString().trim().length()>0){
							field_names_list.put(tablerow_view_id, s.toString());
						}else{
							if(field_names_list.containsKey(tablerow_view_id))field_names_list.remove(tablerow_view_id);
						}
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
				tr.addView(field_name);
				
				Spinner field_data_type_spinner = new Spinner(CreateTableForm.this, Spinner.MODE_DIALOG);
				field_data_type_spinner.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// The adapter and the listener below both read R.array.database_field_types, so a
				// spinner position maps directly to the stored type string.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(CreateTableForm.this, R.array.database_field_types, R.layout.spinner_custom_layout);
				 field_data_type_spinner.setAdapter(adapter);
				 field_data_type_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						// Records the type for this row whenever a selection is reported; the
						// create step reads this map without a null check for each named row.
						field_names_selected_data_type.put(tablerow_view_id, getResources().getStringArray(R.array.database_field_types)[position]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
				tr.addView(field_data_type_spinner);
				
				final EditText field_size_edittext = new EditText(CreateTableForm.this);
				field_size_edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				field_size_edittext.setTextSize(12);
				field_size_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
				field_size_edittext.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						if(s.toString().trim().length()>0){
							field_names_size.put(tablerow_view_id, s.toString());
						}else if(field_names_size.containsKey(tablerow_view_id)){
							field_names_size.remove(tablerow_view_id);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
				tr.addView(field_size_edittext);
				
				final CheckBox primary_key_checkbox = new CheckBox(CreateTableForm.this);
				primary_key_checkbox.setChecked(false);
				primary_key_checkbox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				int checkbox_view_id = UtilityClass.generateViewId();
				primary_key_checkbox.setId(checkbox_view_id);
				primary_key_checkbox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The checkbox's parent is its TableRow, so this yields the same key the
						// row's text listeners use.
						int parent_view_id = ((ViewGroup)v.getParent()).getId();
						// Clicking toggles the check before onClick runs, so isChecked() already
						// reflects the new state: checked adds the row, unchecked removes it.
						if(((CheckBox) v).isChecked()){ 
							field_names_is_primary_key_checkbox_view_ids.put(parent_view_id, v.getId());
						}else{
							if(field_names_is_primary_key_checkbox_view_ids.containsKey(parent_view_id)){
								Log.e("table row parent view id", ""+parent_view_id);
								field_names_is_primary_key_checkbox_view_ids.remove(parent_view_id);
							}
						}
					}
				});
				tr.addView(primary_key_checkbox);
				
				final CheckBox field_is_unique_checkbox = new CheckBox(CreateTableForm.this);
				field_is_unique_checkbox.setChecked(false);
				field_is_unique_checkbox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				checkbox_view_id = UtilityClass.generateViewId();
				field_is_unique_checkbox.setId(checkbox_view_id);
				field_is_unique_checkbox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int parent_view_id = ((ViewGroup)v.getParent()).getId();
						if(((CheckBox) v).isChecked()){ 
							field_names_is_unique.put(parent_view_id, v.getId());
						}else{
							if(field_names_is_unique.containsKey(parent_view_id)){
								Log.e("table row parent view id", ""+parent_view_id);
								field_names_is_unique.remove(parent_view_id);
							}
						}
					}
				});
				tr.addView(field_is_unique_checkbox);

				final CheckBox field_is_null_checkbox = new CheckBox(CreateTableForm.this);
				field_is_null_checkbox.setChecked(false);
				field_is_null_checkbox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				checkbox_view_id = UtilityClass.generateViewId();
				field_is_null_checkbox.setId(checkbox_view_id);
				field_is_null_checkbox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int parent_view_id = ((ViewGroup)v.getParent()).getId();
						if(((CheckBox) v).isChecked()){ 
							field_names_is_not_null.put(parent_view_id, v.getId());
						}else{
							if(field_names_is_not_null.containsKey(parent_view_id)){
								Log.e("table row parent view id", ""+parent_view_id);
								field_names_is_not_null.remove(parent_view_id);
							}
						}
					}
				});
				tr.addView(field_is_null_checkbox);
				
				final EditText field_default_value_edittext = new EditText(CreateTableForm.this);
				field_default_value_edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				field_default_value_edittext.setTextSize(12);
				// The default value box uses numeric input, like the size box.
				field_default_value_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
				field_default_value_edittext.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						if(s.toString().trim().length()>0){
							field_names_default_value.put(tablerow_view_id, s.toString());
						}else if(field_names_default_value.containsKey(tablerow_view_id)){
							field_names_default_value.remove(tablerow_view_id);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
				tr.addView(field_default_value_edittext);
				
				Button remove_field_button = new Button(CreateTableForm.this);
				remove_field_button.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				remove_field_button.setTextSize(12);
				remove_field_button.setText(R.string.remove_field);
				remove_field_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Drops every per-row entry for this row before removing the row view, so
						// no stale value can reach the SQL; each containsKey check only guards a
						// remove.
						int parent_view_id = ((ViewGroup)v.getParent()).getId();
						if(field_names_list.containsKey(parent_view_id)){
							field_names_list.remove(parent_view_id);
						}
						if(field_names_selected_data_type.containsKey(parent_view_id)){
							field_names_selected_data_type.remove(parent_view_id);
						}	
						if(field_names_size.containsKey(parent_view_id)){
							field_names_size.remove(parent_view_id);
						}
						if(field_names_is_primary_key_checkbox_view_ids.containsKey(parent_view_id)){
							field_names_is_primary_key_checkbox_view_ids.remove(parent_view_id);
						}	
						if(field_names_is_unique.containsKey(parent_view_id)){
							field_names_is_unique.remove(parent_view_id);
						}	
						if(field_names_is_not_null.containsKey(parent_view_id)){
							field_names_is_not_null.remove(parent_view_id);
						}	
						if(field_names_collate.containsKey(parent_view_id)){
							field_names_collate.remove(parent_view_id);
						}	
						if(field_names_default_value.containsKey(parent_view_id)){
							field_names_default_value.remove(parent_view_id);
						}
						
						// findViewById on the row id returns the TableRow itself, which is then
						// detached from the layout.
						table_fields_tablelayout.removeView(findViewById(parent_view_id));						
					}
				});
				tr.addView(remove_field_button);
				
				table_fields_tablelayout.addView(tr);
			}
		});
		
		create_new_table_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only a blank name is rejected here; the trimmed name is concatenated into the
				// SQL unchanged.
				String table_name= new_table_name_EditText.getText().toString().trim();
				if(table_name.isEmpty()){ 
					Toast.makeText(CreateTableForm.this, getString(R.string.error_missing_str)+ " " + getString(R.string.table_name), Toast.LENGTH_LONG).show();
				}else{ 
					// Build the CREATE TABLE statement from the fields entered in the form
					String create_table_sql_queryString = "Create table if not exists "+ table_name +" ( ";
					
					String fields_part_in_create_table_sql_queryString = "";
					// Row view ids grow with each added row, so the sorted keys give the on-screen
					// row order. The same holds for the primary key column list.
					Iterator<Integer> table_row_iterator = field_names_list.keySet().iterator();
					while(table_row_iterator.hasNext()){
						int table_row_view_id = table_row_iterator.next();
						fields_part_in_create_table_sql_queryString += field_names_list.get(table_row_view_id)+ " ";
						
						// A type of NONE emits neither a type nor a size. Example: name "title",
						// type VARCHAR, size "20" gives "title VARCHAR (20) ".
						if(!field_names_selected_data_type.get(table_row_view_id).trim().equalsIgnoreCase("NONE")){
							fields_part_in_create_table_sql_queryString += field_names_selected_data_type.get(table_row_view_id)+ " ";
							if(field_names_size.containsKey(table_row_view_id)){
								fields_part_in_create_table_sql_queryString += "(" + field_names_size.get(table_row_view_id) +") ";
							}
						}					 
						
						// Each constraint carries its own padding spaces and is appended only if
						// the row's key is present in that map.
						if(field_names_is_unique.containsKey(table_row_view_id)) fields_part_in_create_table_sql_queryString += " unique ";
						if(field_names_is_not_null.containsKey(table_row_view_id)) fields_part_in_create_table_sql_queryString += " not null ";
						if(field_names_default_value.containsKey(table_row_view_id)) fields_part_in_create_table_sql_queryString += " default "+field_names_default_value.get(table_row_view_id) +" ";						
						
						// Every column ends with ", ", so the list always ends with a separator;
						// this is either followed by the primary key clause or stripped on the
						// later trim step.
						fields_part_in_create_table_sql_queryString += ", ";
					}
					
					if(!field_names_is_primary_key_checkbox_view_ids.isEmpty()){
						
						String primary_keys_part_in_create_table_sql_queryString = " Primary KEY ( ";
						table_row_iterator = field_names_is_primary_key_checkbox_view_ids.keySet().iterator();
						while(table_row_iterator.hasNext()){
							int table_row_view_id = table_row_iterator.next();
							// A checked row without a name is left out, as it is from the fields.
							if(field_names_list.containsKey(table_row_view_id))
								primary_keys_part_in_create_table_sql_queryString += field_names_list.get(table_row_view_id)+ ",";
						}
						// Swaps the comma after the last key name for the closing parenthesis.
						// Example: rows "id" and "code" checked give " Primary KEY ( id,code) ".
						primary_keys_part_in_create_table_sql_queryString = primary_keys_part_in_create_table_sql_queryString.replaceFirst(",\\Z", ") ");
						fields_part_in_create_table_sql_queryString += primary_keys_part_in_create_table_sql_queryString;
					}
					
					// After trim, a list with no primary key clause ends in ",", which is
					// replaced; with the clause it ends in ")" and nothing changes. Example:
					// columns id INTEGER not null and name TEXT plus key id give "id INTEGER  not
					// null , name TEXT ,  Primary KEY ( id)".
					fields_part_in_create_table_sql_queryString = fields_part_in_create_table_sql_queryString.trim().replaceFirst(",\\Z", " ");
					
					// Example final statement: "Create table if not exists t ( id INTEGER  not
					// null , name TEXT ,  Primary KEY ( id)  ) ".
					create_table_sql_queryString +=fields_part_in_create_table_sql_queryString + " ) ";
					
					Log.e("Create Table SQL Query", create_table_sql_queryString);
					
					// Remove form views, and the fields they held, to prepare form for next table
					table_fields_tablelayout.removeViews(1, table_fields_tablelayout.getChildCount()-1);
					field_names_list.clear();
					field_names_selected_data_type.clear();
					field_names_size.clear();
					field_names_is_primary_key_checkbox_view_ids.clear();
					field_names_is_not_null.clear();
					field_names_is_unique.clear();
					field_names_collate.clear();
					field_names_default_value.clear();
					
					// The "filename" preference holds the full database path; without it the
					// handler returns silently and no statement is executed.
					SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
					String DB_PATH = "";
					String filename = "";
					
					if(sharedpreferences.contains("filename")){
						filename = sharedpreferences.getString("filename", "");
					}else{return;}
					
					DB_PATH = filename;
					// openOrCreateDatabase creates the file if it does not yet exist, so a stale
					// path still yields a database; the finally block below closes it on both
					// success and failure.
					dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
			try{
						// Taken untrimmed from the box, so the toast may show surrounding spaces
						// that the SQL did not use.
						String new_table_name = new_table_name_EditText.getText().toString();
						// execSQL runs the single statement; a syntax or constraint problem throws
						// SQLException, which skips navigation and shows the database's message
						// instead.
						dbSqLiteDatabase.execSQL(create_table_sql_queryString);
						Toast.makeText(getApplicationContext(), getString(R.string.new_table_has_been_created) + ": "+ new_table_name, Toast.LENGTH_LONG).show();
						Intent dbTableList_activity_intent = new Intent(CreateTableForm.this, DBTableList.class);
						startActivity(dbTableList_activity_intent);
						// Finishing after starting DBTableList removes this form from the back
						// stack, so back from the list does not return here.
						finish();
						
					}catch(SQLException sqlException){
						Toast.makeText(getApplicationContext(), sqlException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}finally{
						dbSqLiteDatabase.close();
					}
					
				}
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		// Back always goes to DBTableList explicitly rather than to whatever activity sits below,
		// and finish plus super.onBackPressed both close this one.
		Intent intent = new Intent(CreateTableForm.this, DBTableList.class);
		startActivity(intent);
		finish();
		super.onBackPressed();
	}
}
