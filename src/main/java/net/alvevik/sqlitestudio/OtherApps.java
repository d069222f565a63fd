package net.alvevik.sqlitestudio;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists other apps from a string array resource; tapping one opens its store page.
 */
public class OtherApps extends ListActivity {

	List<String> model = new ArrayList<String>();

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview);

		//admob ad begin
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		//admob ad end

		setListAdapter(ArrayAdapter.createFromResource(this, R.array.other_apps_adapter_view_array, R.layout.list_item));
		// Logs the device build fields, numbered 1 to 13, at error level each time this screen
		// opens.
		Log.e("dev info","1-"+Build.BOARD +"\n" +
				"2-"+Build.BRAND+"\n" +
				"3-"+Build.CPU_ABI+"\n" +
				"4-"+Build.DEVICE+"\n" +
				"5-"+Build.DISPLAY+"\n" +
				"6-"+Build.HOST+"\n" +
				"7-"+Build.ID+"\n" +
				"8-"+Build.MANUFACTURER+"\n" +
				"9-"+Build.MODEL+"\n" +
				"10-"+Build.PRODUCT+"\n" +
				"11-"+Build.TAGS+"\n" +
				"12-"+Build.TYPE+"\n" +
				"13-"+Build.USER);
	}//end of onCreate()

	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions index into this second array, so it must match the displayed array in order
		// and be at least as long.
		String[] package_ids = getResources().getStringArray(R.array.other_apps_package_ids_array);
		Uri market_uri = Uri.parse("market://details?id=" + package_ids[position]);
		Intent intent = new Intent(Intent.ACTION_VIEW, market_uri);
		// If no installed app handles market: URIs, the error is shown in a toast.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}//end of on list item click
}//end of class OtherApps
