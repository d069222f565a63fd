/*
 * Shared fixture and helpers for the Robolectric tests. Before each test a new test.db holding the
 * people table with ann (30) and bob (41) is written into a JUnit temporary folder. Database
 * helpers open and close the file on every call, so the test holds no connection while the app
 * works on the same file. The activity and dialog helpers idle the main looper after acting, so
 * posted work has run before the caller asserts. next_started and class_started remove the intent
 * they return, so each started intent can be read only once.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric on a database file of the test's own, stored under "filename"
 * as FileExplorer stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DatabaseTestBase {

	/**
	 * The rule gives every test an empty folder and deletes it afterwards, so no test sees another
	 * test's database.
	 */
	@Rule
	public TemporaryFolder temporary_folder = new TemporaryFolder();
	Context context;
	File database_file;

	@Before
	public void store_database_file() throws Exception {
		context = RuntimeEnvironment.getApplication();
		database_file = new File(temporary_folder.getRoot(), "test.db");
		// openOrCreateDatabase in run_sql creates the file, so it exists before its path is
		// stored.
		run_sql("create table people(name text, age integer)",
				"insert into people values('ann', 30)", "insert into people values('bob', 41)");
		context.getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE).edit()
				.putString("filename", database_file.getPath()).commit();
	}

	void run_sql(String... statements) {
		// The database is opened for this call only and closed at the end.
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(database_file, null);
		for (String statement : statements) database.execSQL(statement);
		database.close();
	}

	/** The first column of every row the query gives, joined by commas. */
	String query(String sql) {
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(database_file, null);
		Cursor cursor = database.rawQuery(sql, null);
		// If the query returns no rows, the result is the empty string.
		String rows = "";
		while (cursor.moveToNext()) rows += (rows.isEmpty() ? "" : ",") + cursor.getString(0);
		cursor.close();
		database.close();
		return rows;
	}

	static <T extends Activity> T start(Class<T> activity_class, Intent intent) {
		// setup takes the activity through create, start and resume, so its views and listeners
		// are ready.
		return Robolectric.buildActivity(activity_class, intent).setup().get();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as posted runnables and dialog button
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next_started(Activity activity) {
		// Takes the next intent from the shadow's queue and returns null when there is none.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String class_started(Activity activity) {
		Intent intent = next_started(activity);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The cells of one column in every data row of the viewer, each followed by ";". */
	static String column_cells(QueryViewer viewer, int column) {
		TableLayout table = (TableLayout) viewer.findViewById(R.id.table_browser_layout);
		String rows = "";
		// Starts at child 1 to skip the header row. With rows ann and bob, column 1 gives
		// "ann;bob;", and an empty page gives "".
		for (int i = 1; i < table.getChildCount(); i++)
			rows += ((TextView) ((TableRow) table.getChildAt(i)).getChildAt(column)).getText() + ";";
		return rows;
	}

	static String latest_toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses a button of the dialog shown last. */
	static AlertDialog press(int which_button) {
		// The latest dialog is cast to AlertDialog, so this must only be called while an
		// AlertDialog is the newest dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(which_button).performClick();
		idle();
		return dialog;
	}

	static void long_press(ListView list, int position) {
		// Gets a row view from the adapter and calls the long-click listener directly, so no
		// layout or touch handling is needed. The id passed is the position.
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		idle();
	}

	/** Holds a finger on a row of the laid out list past the long-press timeout, then lifts it. */
	static void hold_down(ListView list, int position) {
		// Measures and lays out the list at 480 by 800 so that getChildAt returns real rows with
		// positions. Only rows that fit on that screen can be held.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(position);
		float x = row.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
		long down_time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down_time, down_time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the looper clock on by twice the long-press timeout, so the pending long-press
		// callback runs while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		// The UP event reuses the down time, so it ends the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down_time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void tap(ListView list, int position) {
		// performItemClick calls the list's item click listener just as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Short names for the dialog button ids that press takes.
	 */
	static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
	static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
