/*
 * Lets the user pick an existing SQLite file by browsing the filesystem, or create a new one.
 * Tapping a readable directory replaces the list with its parent and children. Tapping anything
 * else is checked with isDbPresent; on success its path is saved under "filename" in private
 * preferences and DBTableList starts. The name field and button create an empty file inside
 * current_directory and hand it over the same way. Directory taps update current_directory and f,
 * which the create button then reads.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileExplorer extends Activity {
	ListView fileListView;
	EditText filename_edittext;
	Button use_current_path_btn;
	List<String> list_of_files = new ArrayList<String>();
	ArrayAdapter<String> adapter = null;
	/**
	 * Used only by the create button; after opening "/sdcard", typing "a.db" gives "/sdcard/a.db".
	 */
	String current_directory="/";
	File f=new File("/");
	/**
	 * Both the tap path and the create path start this activity.
	 */
	Class<DBTableList> destiniation_Activity=DBTableList.class;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		//Ads stuff
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//end of Ads stuff
		fileListView = (ListView) findViewById(R.id.file_listview);
		filename_edittext=(EditText) findViewById(R.id.filename_edittext);
		use_current_path_btn=(Button) findViewById(R.id.use_file_path_btn);
		File[] ls_output = f.listFiles();
		// listFiles gives null where the root cannot be listed; then only external storage shows.
		if (ls_output != null)
		for (File k : ls_output) {
			list_of_files.add(k.toString());
		}

		// Sorted with a locale-aware Collator before the external storage path goes in at index 0,
		// so that entry stays first on the root screen.
		Collections.sort(list_of_files, Collator.getInstance());
		list_of_files.add(0, Environment.getExternalStorageDirectory().getPath());
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_of_files );
		fileListView.setAdapter(adapter);
		//onClicklistener for ListView
		fileListView.setOnItemClickListener(  new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				try{
					String file_name_to_open=((TextView) view).getText().toString();
					f=new File(file_name_to_open);
					//checks if current directory can
					//allow to read ls for that directory
					//if allowed allow to read it
					if(  f.isDirectory()  &&  f.canExecute()  &&  f.canRead())
					{
						current_directory=f.getAbsolutePath();
						File[] ls_output = f.listFiles();
						list_of_files.clear();
						// The parent is added as a way back up, but its place in the list then
						// comes from the sort, not from being added first.
						if((f.getParent()!=null))list_of_files.add(f.getParent());
						for (File k: ls_output){
							// Canonical paths resolve links, so entries can show a different path
							// than the one tapped.
							list_of_files.add(k.getCanonicalPath());
						}
						Collections.sort(list_of_files, Collator.getInstance());

						adapter = new ArrayAdapter<String>(FileExplorer.this, android.R.layout.simple_list_item_1, list_of_files );
						fileListView.setAdapter(adapter);	
						return;
					}
					Toast.makeText(FileExplorer.this, f.getAbsolutePath(),Toast.LENGTH_LONG).show();
					// isDbPresent is false only when opening throws SQLiteException, so the user
					// stays on this screen with a toast.
					if(isDbPresent(file_name_to_open) == false){
						Toast.makeText(FileExplorer.this,getString(R.string.it_could_be_not_a_database_file_or_it_is_corrupt)+file_name_to_open,Toast.LENGTH_LONG).show();
						return;
					}else{
						Intent i=new Intent(FileExplorer.this,destiniation_Activity);
						//Read file path and save it in SharedPreferences
						SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putString("filename",file_name_to_open);
						editor.commit(); // commit changes

						//then call DBTableList activity
						// Start time in milliseconds is passed along as an extra.
						i.putExtra("start_time", new Date().getTime());
						
						startActivity(i);
						// Finishing here keeps the explorer off the back stack once a file is
						// chosen.
						finish();
					}
				
		    }catch(Exception e){
		    	Toast.makeText(FileExplorer.this, "Permssion Denied!", Toast.LENGTH_SHORT).show();
		    	e.printStackTrace();
		    }
		}

	}
	  );
		
		filename_edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is enabled only while the field holds text, so an empty name is never
				// submitted once the user has typed.
				if(s.length()==0)use_current_path_btn.setEnabled(false);
				else use_current_path_btn.setEnabled(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		use_current_path_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(FileExplorer.this, destiniation_Activity);
				String file_name_to_open=current_directory+File.separator+filename_edittext.getText().toString();
				File file_name_to_open_filedescriptor=new File(file_name_to_open);
				//check if filename contains invlaid character
				Pattern pattern=Pattern.compile("^[._a-zA-Z0-9]*$");
				Matcher matcher=pattern.matcher(filename_edittext.getText().toString());
				if (!matcher.matches()){
					Toast.makeText(FileExplorer.this, getString(R.string.filename_contains_invalid_characters)+file_name_to_open, Toast.LENGTH_LONG).show();
					return;
				}
				if(file_name_to_open_filedescriptor.isDirectory()){
					Toast.makeText(FileExplorer.this, getString(R.string.directory_exists)+file_name_to_open, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(FileExplorer.this,file_name_to_open, Toast.LENGTH_LONG).show();
				try{
				// createNewFile returns false without throwing when the file exists, so an
				// existing name goes on to be opened as the database.
				file_name_to_open_filedescriptor.createNewFile();	
				}catch(Exception e){
					Toast.makeText(FileExplorer.this, getString(R.string.permission_denied)+file_name_to_open, Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("filename",file_name_to_open);
				editor.commit(); // commit changes
				//then call DBTableList activity
				startActivity(i);
				finish();
				
			}
		});
	}
    /**
     * Reports whether the path opens read-write as SQLite; only SQLiteException counts as absent,
     * and other exceptions reach the caller.
     */
    boolean isDbPresent(String Sdcard_db_path){    
        boolean DBExist = true;
        Log.v("is DB present Entry!!!","is DB present Entry!!!");
        try         {    
			SQLiteDatabase.openDatabase(Sdcard_db_path, null,  SQLiteDatabase.OPEN_READWRITE, UtilityClass.keep_file_on_corruption);
        }        
        catch (SQLiteException e)         {    
        	Log.v("DB absent","DB absent");
        	DBExist = false;    
        }    
        Log.v("is DB present Exit!!!","is DB present Exit!!!");
        return DBExist;
    }
}
