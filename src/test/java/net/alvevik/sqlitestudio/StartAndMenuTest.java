/*
 * Robolectric tests drive MainActivity's start screen and options menu, then follow each intent it
 * fires into the next screen: the file explorer, the table list, the other-apps list and the
 * settings screen. Helpers and fields from DatabaseTestBase (start, next_started, latest_toast,
 * tap, run_sql, database_file) do the launching and inspecting. State passes between steps through
 * the "net.alvevik.sqlitestudio" shared preferences, which the tests both write directly and read
 * back.
 */
package net.alvevik.sqlitestudio;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen, its menu, other apps and the settings. */
public class StartAndMenuTest extends DatabaseTestBase {

	@Test
	public void startScreenOpensFileExplorer() {
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.open_db_button).performClick();
		assertEquals(FileExplorer.class.getName(), class_started(main));
	}

	@Test
	public void lastDatabaseReopensOrWarnsWithoutDeletingTheFile() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		TextView last_opened = (TextView) main.findViewById(R.id.last_opened_database_textview);
		// The base class's database file is expected to be shown as the last opened database as
		// soon as the screen starts.
		assertEquals(database_file.getPath(), last_opened.getText().toString());
		last_opened.performClick();
		assertEquals(DBTableList.class.getName(), class_started(main));

		File text_file = temporary_folder.newFile("notes.txt");
		FileWriter writer = new FileWriter(text_file);
		writer.write("these are notes, and no database file at all");
		writer.close();
		// Pointing the "filename" preference at a plain text file makes a fresh MainActivity list
		// that file; commit writes it before the restart reads it.
		context.getSharedPreferences("net.alvevik.sqlitestudio", 0).edit().putString("filename", text_file.getPath()).commit();
		main = start(MainActivity.class, null);
		main.findViewById(R.id.last_opened_database_textview).performClick();
		assertNull(next_started(main));
		assertEquals("It could be not a database file, or it is corrupt: " + text_file.getPath(), latest_toast());
		// 44 is the length of the text written above, so opening the non-database left its
		// contents untouched.
		assertEquals(44, text_file.length());
	}

	@Test
	public void aboutShowsTheVersionName() {
		MainActivity main = start(MainActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.about);
		// The About dialog's custom view is a ScrollView whose first child is the TextView holding
		// the message.
		ScrollView message = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) message.getChildAt(0)).getText().toString().endsWith("Version: 1.0"));
	}

	@Test
	public void shareOnFacebookSendsTheLinkOrAsksToInstall() {
		MainActivity main = start(MainActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.share_on_facebook);
		// With nothing registered for a text/plain ACTION_SEND, the menu item falls back to asking
		// the user to install the app.
		assertEquals(context.getString(R.string.please_install_facebook), latest_toast());

		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.applicationInfo = new ApplicationInfo();
		facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
		// Registering a fake share activity for a text/plain ACTION_SEND intent lets the second
		// click resolve to it and start it.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
		shadowOf(main).clickMenuItem(R.id.share_on_facebook);
		Intent shared = next_started(main);
		assertEquals("com.facebook.composer.ShareActivity", shared.getComponent().getClassName());
		assertEquals("market://details?id=net.alvevik.sqlitestudio", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void otherAppsOpensTheStorePageAtTheSamePosition() {
		MainActivity main = start(MainActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.other_apps);
		Intent other_apps_intent = next_started(main);
		OtherApps other_apps = start(OtherApps.class, other_apps_intent);
		ListView list = other_apps.getListView();
		String[] names = context.getResources().getStringArray(R.array.other_apps_adapter_view_array);
		assertEquals(names.length, list.getCount());
		tap(list, 0);
		Intent market = next_started(other_apps);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=" + context.getResources().getStringArray(R.array.other_apps_package_ids_array)[0]), market.getData());

		// With activity checking on, Robolectric makes startActivity throw for an intent that
		// nothing resolves, so the market link can no longer open.
		shadowOf(other_apps.getApplication()).checkActivities(true);
		tap(list, 0);
		assertNull(next_started(other_apps));
		// The test expects the toast shown after the failed launch to read exactly the ACTION_VIEW
		// action string.
		assertEquals(Intent.ACTION_VIEW, latest_toast());
	}

	@Test
	public void savedPageSizeIsWhatQueryViewerPagesBy() {
		run_sql("insert into people values('cid', 5)");
		MainActivity main = start(MainActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.application_settings);
		ApplicationSettings settings = start(ApplicationSettings.class, next_started(main));
		EditText rows_per_page = (EditText) settings.findViewById(R.id.query_viewer_rows_per_page_edittext);
		assertEquals("50", rows_per_page.getText().toString());
		rows_per_page.setText("2");
		settings.findViewById(R.id.save_application_settings_button).performClick();

		QueryViewer viewer = start(QueryViewer.class, new Intent().putExtra("queryString", "select rowid, * from people"));
		// The expected count of 1 + 2 is one extra child plus a page of 2 rows, which fixes the
		// page size just saved.
		assertEquals(1 + 2, ((TableLayout) viewer.findViewById(R.id.table_browser_layout)).getChildCount());

		// 99999999999 is beyond the int range, so the test expects an error toast and the stored
		// value of 2 left unchanged.
		rows_per_page.setText("99999999999");
		settings.findViewById(R.id.save_application_settings_button).performClick();
		assertEquals(context.getString(R.string.error_this_field_should_be_a_number), latest_toast());
		assertEquals(2, context.getSharedPreferences("net.alvevik.sqlitestudio", 0).getInt("query_viewer_rows_per_page", 0));

		rows_per_page.setText("");
		settings.findViewById(R.id.save_application_settings_button).performClick();
		// An empty field saves 50, the same value the field showed when the settings screen first
		// opened.
		assertEquals(50, context.getSharedPreferences("net.alvevik.sqlitestudio", 0).getInt("query_viewer_rows_per_page", 0));
	}
}
