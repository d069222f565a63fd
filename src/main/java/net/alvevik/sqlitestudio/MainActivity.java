package net.alvevik.sqlitestudio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Start screen: opens the file explorer, and reopens the last database whose path is stored under
 * "filename" in the same preferences file that QueryViewer and SQLEditor read.
 */
public class MainActivity extends ActionBarActivity {

	SQLiteDatabase dbSqLiteDatabase;
	TextView last_opened_database_textview;
	Button open_db_btn;
	String recently_opened_db_filename = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//admob ad start
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//admob ad end

		//button which opens the file explorer to pick a database
		open_db_btn = (Button)findViewById(R.id.open_db_button);
		open_db_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent file_explorer_intent = new Intent(MainActivity.this, FileExplorer.class);
				startActivity(file_explorer_intent);
			}
		});//end of on click listener open_db_btn

		//textview which displays previously opened db
		last_opened_database_textview = (TextView)findViewById(R.id.last_opened_database_textview);

		//shared preferences holding the filename of the last opened database
		SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", MODE_PRIVATE);
		// With no stored path, or an empty one, the text view keeps its layout text and gets no
		// click listener.
		if (sharedpreferences.contains("filename")){
			recently_opened_db_filename = sharedpreferences.getString("filename", "");
			if ( !recently_opened_db_filename.isEmpty() ){
				last_opened_database_textview.setText(recently_opened_db_filename);
				last_opened_database_textview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The path is checked on each tap rather than once at startup, since the
						// file can change between launch and the tap.
						if( ! isDbPresent(recently_opened_db_filename) ) {
							Toast.makeText(MainActivity.this, getString(R.string.it_could_be_not_a_database_file_or_it_is_corrupt) + recently_opened_db_filename, Toast.LENGTH_LONG).show();
						}else{
							// No path is put in the intent; only the stored preference names the
							// database.
							Intent dbTableList_activity_intent = new Intent(MainActivity.this, DBTableList.class);
							startActivity(dbTableList_activity_intent);
						}//end of else
					}//end of onclick(v)
				});//end of on click listener
			}//end of if not filename.empty()
		}//end of if shared prefernces contains filename

	}//end of oncreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {
			case R.id.application_settings:
				Intent intent = new Intent(this, ApplicationSettings.class);
				startActivity(intent);
				break;
			case R.id.other_apps: {
				Intent other_apps_intent = new Intent(MainActivity.this, OtherApps.class);
				startActivity(other_apps_intent);
				break;
			}
			case R.id.share_on_facebook: {
				UtilityClass.share_on_facebook(this);
				break;
			}
			case R.id.about: {
				UtilityClass.messageBox(this, R.string.about_message);
				break;
			}
		}//end of switch
		// Every item, handled or not, still reaches the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/** overridden default behavior to exit app on back button pressed in bottom tool-bar*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/** is DB present function to check if the DB present at given filepath is present or not */
	boolean isDbPresent(String PathToDatabase) {
		Log.v("is DB present Entry!!!","is DB present Entry!!!");
		// True only if the file opens read-write; any SQLiteException, such as for a missing or
		// non-database file, gives false. The opened handle is not kept.
		boolean checkFlag = true;
		try
		{
			SQLiteDatabase.openDatabase(PathToDatabase,null,SQLiteDatabase.OPEN_READWRITE, UtilityClass.keep_file_on_corruption);
		}
		catch(SQLiteException ex) {
			Log.v("DB absent", "DB absent");
			checkFlag = false;
		}

		Log.v("is DB present Exit!!!","is DB present Exit!!!");
		return checkFlag;
	}//end of isDBPresent()

}//end of MainActivity class
