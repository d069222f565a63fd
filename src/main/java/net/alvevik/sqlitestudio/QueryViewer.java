package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a query result as a paged table and lets a long-pressed row be deleted or updated by the
 * rowid taken from its first column.
 */
public class QueryViewer extends Activity {

	SQLiteDatabase dbSqLiteDatabase;
	TableLayout table_browser_layout;
	Button next_50_items_btn, previous_50_items_btn;
	/**
	 * Overwritten from the "query_viewer_rows_per_page" preference on every page load.
	 */
	int rows_per_page = 50;
	/**
	 * Zero-based page index; starts again at 0 when the activity is recreated.
	 */
	int page =0;
	/**
	 * Maps each data row's generated view id to the integer in its first column, which the
	 * long-press dialogs treat as the rowid.
	 */
	Map<Integer,Integer> tablerow_viewid_vs_rowid = new HashMap<Integer,Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_viewer);

		//admob ad start
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//admob ad end

		table_browser_layout = (TableLayout) findViewById(R.id.table_browser_layout);

		display_query(page);//calling display query method

		//Assigning next and previous buttons
		previous_50_items_btn = (Button)findViewById(R.id.previous_50_button);
		next_50_items_btn = (Button)findViewById(R.id.next_50_button);
		previous_50_items_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Post-decrement: from page 0 the value drops to -1 and is reset to 0, so page 0
				// reloads; from page 2 it becomes 1.
				if(page-- <=0 ){
					page = 0;
				}
				display_query(page);
			}
		});

		next_50_items_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No upper bound; a page past the end draws only the header row.
				page++;
				display_query(page);
			}
		});


	}//end of onCreate()

	/**
	 * Rebuilds the table for one page: clears old rows, runs the intent's query with limit and
	 * offset appended, puts a header row at index 0, then adds one row per result. Does nothing
	 * without a stored "filename".
	 */
	void display_query(int page_number){
		int tablerow_colour_switcher = 0;
		SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
		if (sharedpreferences.contains("filename")) {
			try {
				String DB_PATH = sharedpreferences.getString("filename","");
				// Read before each query, so a changed setting applies on the next page load.
				rows_per_page = sharedpreferences.getInt("query_viewer_rows_per_page", 50);//default value set to 50
				dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
			} catch (SQLiteException eSqlException) {
				// Without a handle there is nothing to query, so the page stays as it was.
				Toast.makeText(getApplicationContext(),eSqlException.getLocalizedMessage(),Toast.LENGTH_LONG).show();
				return;
			} //end of catch

			if(table_browser_layout.getChildCount() > 0)
				table_browser_layout.removeAllViewsInLayout();

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			//Create a table row to populate with headers
			TableRow table_row_layout = new TableRow(this);

			Cursor cursor = null;

			//Retrieving query passed to this activity from calling activity as an intent extra
			String queryString = getIntent().getStringExtra("queryString");

			// Shows the same clause appended below, e.g. 50 rows on page 2 gives limit 50, offset
			// 100.
			Toast.makeText(QueryViewer.this, "Query String:\n" + queryString + " limit " + rows_per_page + " , offset " + (rows_per_page * page_number), Toast.LENGTH_LONG).show();

			table_row_layout.setWeightSum(1.0f);
			try{
				// The clause is appended to the raw text, so the query must be a single statement
				// without its own limit or trailing semicolon.
				cursor = dbSqLiteDatabase.rawQuery(queryString + " limit " + rows_per_page + " offset " + ( rows_per_page * page_number ), null);
			}catch(SQLException sqlException){
				Toast.makeText(getApplicationContext(),sqlException.getLocalizedMessage(),Toast.LENGTH_LONG).show();
				dbSqLiteDatabase.close();
				// The old rows were already cleared, so only the error toast remains.
				return;
			}

			// Kept as float so 1.0f / number_of_columns is not integer division.
			float number_of_columns = cursor.getColumnCount();
			//populating column names array with column names retrieved in the cursor variable
			String[] column_names_array = cursor.getColumnNames();
			for (String column_name : column_names_array) {
				TextView column_nameTextView = new TextView(this);
				column_nameTextView.setPadding(10, 10, 10, 10);
				column_nameTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				column_nameTextView.setText(column_name);
				table_row_layout.addView(column_nameTextView);
			}//end of for loop for getting column names

			table_browser_layout.addView(table_row_layout,0);
			int generated_tablerow_view_id;
			while (cursor	.moveToNext()) {
				table_row_layout = new TableRow(this);
				generated_tablerow_view_id = UtilityClass.generateViewId();
				table_row_layout.setId(generated_tablerow_view_id);
				// The counter starts at 0, so the first data row is white and rows then alternate
				// gray and white.
				if (tablerow_colour_switcher % 2 == 1) {
					table_row_layout.setBackgroundColor(Color.GRAY);
				} else {
					table_row_layout.setBackgroundColor(Color.WHITE);
				}
				tablerow_colour_switcher++;

				table_row_layout.setLongClickable(true);
				for (int column_index = 0; column_index < cursor
						.getColumnCount(); column_index++) {
					TextView column_nameTextView = new TextView(this);

					//the first column is taken as the rowid
					if (column_index == 0) {
						//Adding key = id of tablerow, value = rowid
						tablerow_viewid_vs_rowid.put(generated_tablerow_view_id, cursor.getInt(column_index));
					}

					column_nameTextView.setPadding(10, 10, 10, 10);
					column_nameTextView.setMaxLines(1);

					// Each cell gets an equal share of the weight sum 1.0 set above: 4 columns
					// give 0.25 each.
					TableRow.LayoutParams l_params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT, 1.0f / number_of_columns);
					column_nameTextView.setLayoutParams(l_params);

					column_nameTextView.setText(UtilityClass.cell_as_string(cursor, column_index));
					table_row_layout.addView(column_nameTextView);
					table_row_layout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							UtilityClass.blink(v);
							/* Long Click Alert Dialog*/
							AlertDialog.Builder alert_dialog_Builder = new AlertDialog.Builder(QueryViewer.this);
							alert_dialog_Builder.setTitle(getString(R.string.rowid)+" "+tablerow_viewid_vs_rowid.get(v.getId()));
							alert_dialog_Builder.setNegativeButton(getString(R.string.delete_rowid)+" "+tablerow_viewid_vs_rowid.get(v.getId()), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog.Builder are_you_sure_alert_dialogue_builder = new AlertDialog.Builder(QueryViewer.this);
									are_you_sure_alert_dialogue_builder.setTitle(getString(R.string.are_you_sure_you_want_to_delete_rowid)+tablerow_viewid_vs_rowid.get(v.getId()));
									are_you_sure_alert_dialogue_builder.setIcon(android.R.drawable.ic_dialog_alert);
									are_you_sure_alert_dialogue_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
											if (sharedpreferences.contains("filename")) {
												String DB_PATH = sharedpreferences.getString("filename","");
												dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
												String selected_table_name_to_be_browsed = getIntent().getStringExtra("selected_table_name_to_be_browsed");
												// The table name comes from the
												// "selected_table_name_to_be_browsed" extra, not
												// from the query, and is quoted; the rowid from the
												// map is an int. Both are joined into the SQL text.
												dbSqLiteDatabase.execSQL("delete from "+UpdateRowId.quoteIdentifier(selected_table_name_to_be_browsed)+" where rowid="+tablerow_viewid_vs_rowid.get(v.getId()));
												Log.e("Dropping rowid","delete from "+selected_table_name_to_be_browsed+" where rowid="+tablerow_viewid_vs_rowid.get(v.getId()));
												dbSqLiteDatabase.close();
												// Recreating reloads from page 0 so the deleted row
												// no longer shows.
												recreate();
											}//end of if
										}//end of onClick method
									});
									are_you_sure_alert_dialogue_builder.setNegativeButton(android.R.string.no, null);

									are_you_sure_alert_dialogue_builder.show();
								}
							});
							alert_dialog_Builder.setPositiveButton(getString(R.string.update_rowid) +" "+tablerow_viewid_vs_rowid.get(v.getId()), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.e("v.getid",String.valueOf(tablerow_viewid_vs_rowid.get(v.getId())) );
									Intent intent = new Intent(QueryViewer.this,UpdateRowId.class);
									// Unboxes the map entry into an int for the extra.
									int rowid_to_update = tablerow_viewid_vs_rowid.get(v.getId());
									intent.putExtra("rowid_to_update",rowid_to_update);
									intent.putExtra("table_to_update",getIntent().getStringExtra("selected_table_name_to_be_browsed"));
									startActivity(intent);
									dbSqLiteDatabase.close();
								}
							});
							alert_dialog_Builder.setCancelable(true);
							alert_dialog_Builder.setIcon(android.R.drawable.ic_lock_idle_alarm);
							alert_dialog_Builder.show();
							return false;//so that on click listener is also called after click something like for list items
						}//end of on long click listener
					});
				}

				table_browser_layout.addView(table_row_layout);

			}// end of while
			cursor.close();
			// Each page opens and closes its own handle; the delete action opens a fresh one.
			dbSqLiteDatabase.close();
		}//end of if

	}//end of display query function

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.insert_new_record, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.insert_new_record:
				// Closes the handle left from the last page, if one was opened, before the insert
				// screen opens.
				if(dbSqLiteDatabase != null)
					dbSqLiteDatabase.close();
				String selected_table_name_to_be_browsed = getIntent().getStringExtra("selected_table_name_to_be_browsed");
				Intent intent = new Intent(this, InsertNewRecord.class);
				intent.putExtra("table_name_to_be_inserted_into",selected_table_name_to_be_browsed);
				startActivity(intent);
				break;
		}//end of switch
		return super.onOptionsItemSelected(item);
	}

	/** overridden default behavior to go back to previous activity */
	@Override
	public void onBackPressed() {
		// The handle stays null when the database could not be opened.
		if(dbSqLiteDatabase != null && dbSqLiteDatabase.isOpen())
			dbSqLiteDatabase.close();

		// The return target is chosen by which marker extra launched this screen; the SQL editor
		// also gets the query text back so its box is refilled.
		if(getIntent().getExtras().containsKey("from SQLEditor")){
			Intent intent = new Intent(QueryViewer.this, SQLEditor.class);
			intent.putExtra("queryString",getIntent().getExtras().getString("queryString"));
			startActivity(intent);
			finish();
		} else if(getIntent().getExtras().containsKey("from DBViewsList")) {
			Intent intent = new Intent(QueryViewer.this, DBViewsList.class);
			startActivity(intent);
			finish();
		} else {
			startActivity(new Intent(this,DBTableList.class));
			finish();
			super.onBackPressed();
		}
	}
}//end of QueryViewer class
