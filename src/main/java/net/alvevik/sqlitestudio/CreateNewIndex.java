/*
 * Builds and runs a CREATE INDEX statement for one table of the database whose path is stored
 * under "filename" in the package's preferences, with the table name passed in the intent.
 * onCreate reads the table's columns and adds one row per column, holding a toggle and a
 * sort-order spinner. Switching a toggle adds or removes that column's SQL fragment in a shared
 * ordered map and refreshes the preview. The create button rebuilds the statement from that map
 * and runs it. The database is opened and closed separately for reading the columns and for each
 * create click, so no connection stays open between them.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.LinkedHashMap;
import java.util.Map;

public class CreateNewIndex extends Activity {

    /**
     * Reassigned each time the database is opened; closed at the end of onCreate and after each
     * create attempt.
     */
    SQLiteDatabase dbSqLiteDatabase;
    Button create_new_index_button;
    EditText new_index_name_edittext;
    CheckBox is_unique_index_checkbox;
    /**
     * Stays empty until onCreate reads the intent extra.
     */
    String selected_table_name_to_be_indexed = "";
    TextView create_index_query_preview_textview;
    TableLayout list_of_table_feilds_tablelayout;
    TableLayout list_of_table_feilds_to_be_added_to_index_tablelayout;
    /**
     * Keys are column names and values are ready-made fragments such as " a ASC, ". A
     * LinkedHashMap keeps the order in which fields were switched on, which becomes the column
     * order of the index. Switching a field off and on again moves it to the end.
     */
    Map<String, String> field_name_vs_field_index_sorting_order = new LinkedHashMap<String, String>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_index);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        create_new_index_button = (Button) findViewById(R.id.create_new_index_button);
        is_unique_index_checkbox = (CheckBox) findViewById(R.id.is_unique_index_checkbox);
        create_index_query_preview_textview = (TextView) findViewById(R.id.create_index_query_preview_textview);
        new_index_name_edittext = (EditText) findViewById(R.id.new_index_name_edittext);
        new_index_name_edittext.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button is enabled whenever the index name has at least one character,
                // whatever that text is.
                if (s.length() == 0) {
                    // Disable ok button
                    create_new_index_button.setEnabled(false);
                } else {
                    create_new_index_button.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        list_of_table_feilds_tablelayout = (TableLayout) findViewById(R.id.list_of_table_feilds_tablelayout);

        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
        String DB_PATH;
        if (sharedpreferences.contains("filename")) {
            DB_PATH = sharedpreferences.getString("filename", "");
            // openOrCreateDatabase creates an empty database file if none exists at the stored
            // path.
            dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
            // The intent must carry this extra. The table name is quoted into the SQL, both here
            // and in the index statement.
            selected_table_name_to_be_indexed = getIntent().getExtras().getString("selected_table_name_to_be_indexed");
            String queryString = "pragma table_info(" + UpdateRowId.quoteIdentifier(selected_table_name_to_be_indexed) + ")";
            Cursor cursor = dbSqLiteDatabase.rawQuery(queryString, null);
            while (cursor.moveToNext()) {


                TableRow tr = new TableRow(this);
                tr.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                // A weight sum of 100 with two children of weight 50 gives the toggle and the
                // spinner half the row each.
                tr.setWeightSum(100);
                String table_field_name = cursor.getString(1);


                ToggleButton add_field_to_index = new ToggleButton(this);
                add_field_to_index.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 50));
                // The field name is appended after a colon in both toggle states, so the listener
                // can recover it from whichever text is showing.
                add_field_to_index.setTextOn(getString(R.string.remove_field) + ":" + table_field_name);
                add_field_to_index.setTextOff(getString(R.string.add_field) + ":" + table_field_name);
                add_field_to_index.setText(getString(R.string.add_field) + ":" + table_field_name);

                int add_field_to_index_view_id = UtilityClass.generateViewId();
                add_field_to_index.setId(add_field_to_index_view_id);

                Spinner index_sorting_order_spinner;
                index_sorting_order_spinner = new Spinner(this, Spinner.MODE_DIALOG);
                index_sorting_order_spinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 50));
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.index_sorting_order, R.layout.spinner_custom_layout);
                index_sorting_order_spinner.setAdapter(adapter);
                tr.addView(add_field_to_index);
                tr.addView(index_sorting_order_spinner);
                list_of_table_feilds_tablelayout.addView(tr);
                add_field_to_index.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    // The spinner's order is read only at the moment a field is switched on, so
                    // changing the spinner afterwards has no effect until the field is toggled off
                    // and on again.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // the button text is "<label>:<field name>"
                        String table_feild_name = buttonView.getText().toString().split(":")[1];
                        if (isChecked) {
                            TableRow tr = (TableRow)buttonView.getParent();
                            // The spinner is child 1 because the toggle was added to the row
                            // before it.
                            Spinner index_sorting_order_spinner = (Spinner)tr.getChildAt(1);
                            Log.e("position", "" + index_sorting_order_spinner.getSelectedItemPosition());
                            // Position 0 adds the column with no order keyword, 1 adds ASC and 2
                            // adds DESC.
                            switch (index_sorting_order_spinner.getSelectedItemPosition()) {
                                case 0:
                                    field_name_vs_field_index_sorting_order.put(table_feild_name, " " + table_feild_name + " , ");
                                    break;
                                case 1:
                                    field_name_vs_field_index_sorting_order.put(table_feild_name, " " + table_feild_name + " ASC, ");
                                    break;
                                case 2:
                                    field_name_vs_field_index_sorting_order.put(table_feild_name, " " + table_feild_name + " DESC, ");
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!isChecked)
                        {
                            // Removing a key that is not in the map does nothing.
                            field_name_vs_field_index_sorting_order.remove(table_feild_name);
                        }
                        create_index_query_preview_textview.setText(create_index_queryString_builder());

                    }
                });

            }
            // The connection is closed here even though the create button needs it later; the
            // click handler reopens the database from the stored path.
            cursor.close();
            dbSqLiteDatabase.close();


            create_new_index_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // An empty map would make the builder return an empty string, so the click
                    // stops here with a hint instead.
                    if (field_name_vs_field_index_sorting_order.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_field_to_index, Toast.LENGTH_LONG).show();

                    } else {
                        String new_index_name = new_index_name_edittext.getText().toString();
                        String DB_PATH;
                        SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
                        // When no path is stored the click does nothing.
                        if (sharedpreferences.contains("filename")) {
                            DB_PATH = sharedpreferences.getString("filename", "");
                            dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);


                            try {
                                // With IF NOT EXISTS, an index that already has this name makes
                                // the statement do nothing, and the success toast below still
                                // shows.
                                dbSqLiteDatabase.execSQL(create_index_queryString_builder());
                                Toast.makeText(getApplicationContext(), getString(R.string.new_index_has_been_created) + ": " + new_index_name, Toast.LENGTH_LONG).show();
                            } catch (SQLException eSqlException) {
                                Toast.makeText(getApplicationContext(), eSqlException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            } finally {
                                // Closing in finally releases the connection whether or not
                                // execSQL threw.
                                dbSqLiteDatabase.close();
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Called on every toggle change for the preview and again on each create click; every call
     * also shows the statement in a toast. Returns an empty string when no field is selected.
     */
    String create_index_queryString_builder() {



        if (!field_name_vs_field_index_sorting_order.isEmpty()) {
            // The index name and the field names go into the SQL as typed, without quoting; only
            // the table name is quoted.
            String new_index_name = new_index_name_edittext.getText().toString();
            // Example: index idx on t with a ASC then b (no order) gives "create index  if not
            // exists idx on "t"( a ASC,  b  )".
            String create_new_index_queryString = "create index  if not exists " + new_index_name + " on " + UpdateRowId.quoteIdentifier(selected_table_name_to_be_indexed) + "( ";
            // When unique is checked, the whole prefix is replaced rather than edited, keeping
            // both spellings side by side.
            if (is_unique_index_checkbox.isChecked()) {
                create_new_index_queryString = "create unique index if not exists " + new_index_name + " on " + UpdateRowId.quoteIdentifier(selected_table_name_to_be_indexed) + "( ";
            }
            String field_names_to_add_to_index = "";
            for (String indexed_field:field_name_vs_field_index_sorting_order.keySet())
            {
                field_names_to_add_to_index+=field_name_vs_field_index_sorting_order.get(indexed_field);
            }

            //removing comma at last
            field_names_to_add_to_index=field_names_to_add_to_index.trim().replaceFirst(",\\Z","");

            // Example: fragments " a ASC, " and " b , " join to " a ASC,  b , ". trim gives "a
            // ASC,  b ,", the last comma is removed to leave "a ASC,  b ", and " )" closes the
            // column list.
            create_new_index_queryString += field_names_to_add_to_index + " )";
            Toast.makeText(getApplicationContext(),create_new_index_queryString,Toast.LENGTH_LONG).show();
            return create_new_index_queryString;
        }
        return "";
    }

    public void onBackPressed() {

        // Normally the database is already closed by onCreate or the click handler, so this closes
        // it only if it is still open.
        if (dbSqLiteDatabase != null && dbSqLiteDatabase.isOpen())
            dbSqLiteDatabase.close();

        super.onBackPressed();

    }
}
