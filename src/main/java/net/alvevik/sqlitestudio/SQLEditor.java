package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Runs typed SQL against the database stored under "filename"; SELECT statements are shown in
 * QueryViewer, others run directly.
 */
public class SQLEditor extends Activity {

	SQLiteDatabase dbSqLiteDatabase;
	EditText query_text_box_edittext;
	Button execute_query_button;
	TextView query_execution_result_textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sql_editor);

		//admob ad start
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//admob ad end

		
		execute_query_button = (Button) findViewById(R.id.execute_query_button);
		query_text_box_edittext = (EditText) findViewById(R.id.query_text_box_edittext);
		query_execution_result_textview = (TextView) findViewById(R.id.query_execution_result_textview);

		// With no extras, getExtras() returns null and the exception is swallowed, leaving the box
		// empty.
		try{
			//Received query string from the calling activity, if any
			query_text_box_edittext.setText(getIntent().getExtras().getString("queryString"));
		}catch(Exception ex){  };

	    execute_query_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
				if (sharedpreferences.contains("filename")) {
					String DB_PATH = sharedpreferences.getString("filename","");
					dbSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DB_PATH, null);
					String queryString = query_text_box_edittext.getText().toString();
					try{
						// After trimming and lower-casing, only text starting with "select" plus
						// whitespace goes to the viewer: "  SELECT * FROM t" does, even over several
						// lines, "select*from t" runs through execSQL.
						if(!queryString.trim().toLowerCase(Locale.US).matches("(?s)\\Aselect\\s+.*")) {
							dbSqLiteDatabase.execSQL(queryString);
						}else{
							Intent intent = new Intent(SQLEditor.this, QueryViewer.class);
							intent.putExtra("queryString", queryString);
							// This marker makes QueryViewer's back button return here with the
							// query text.
							intent.putExtra("from SQLEditor",true);
							dbSqLiteDatabase.close();
							startActivity(intent);
						}//end of else for query start with select
					}//end of try to execSQl Query
					catch(SQLException eSqlException){
						query_execution_result_textview.setText(eSqlException.getLocalizedMessage());
						dbSqLiteDatabase.close();
					}//end of catch
					finally { dbSqLiteDatabase.close(); }//release database handle in any scenario
				}//end of if
			}
		});
	}//end of onCreate() of class SQLEditor
	
	/** overridden default behavior to go back to previous activity */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // The handle is only set after the first button press, so it may still be null.
        if( dbSqLiteDatabase != null && dbSqLiteDatabase.isOpen()  )
		    dbSqLiteDatabase.close();
		// Opens the table list after the default back handling.
		startActivity(new Intent(this,DBTableList.class));
		finish();
	}
}//end of SQLEditor class
