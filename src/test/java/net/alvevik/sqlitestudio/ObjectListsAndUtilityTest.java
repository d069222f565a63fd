/*
 * Tests the views, triggers and indexes lists and the static helpers in UtilityClass, such as PDF
 * output, email, the store link, asset copying and form checks. The list tests create schema
 * objects with run_sql and then go through show_copy_and_drop. That helper opens the long-press
 * dialog, presses POSITIVE to show the statement, presses POSITIVE again to copy it to the
 * clipboard, and then drops the entry through NEGATIVE and a confirming POSITIVE. Results are
 * checked against sqlite_master.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The views, triggers and indexes lists, and UtilityClass's helpers. */
public class ObjectListsAndUtilityTest extends DatabaseTestBase {

	static ListView list_of(Activity activity) {
		// All three list screens use the same list view id as the table list.
		return (ListView) activity.findViewById(R.id.tablelist_listview);
	}

	static String shown_message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Shows and copies the statement of the entry at the position, then drops that entry. */
	<T extends Activity> void show_copy_and_drop(Class<T> list_class, int position, String statement) {
		T objects = start(list_class, null);
		// In the long-press dialog POSITIVE shows the statement. In the message dialog that
		// follows, POSITIVE copies it to the clipboard.
		long_press(list_of(objects), position);
		press(POSITIVE);
		assertEquals(statement, shown_message());
		press(POSITIVE);
		assertEquals(statement, ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		// A second long press is needed because the first dialog has closed. NEGATIVE opens the
		// drop confirmation and POSITIVE confirms it.
		long_press(list_of(objects), position);
		press(NEGATIVE);
		press(POSITIVE);
	}

	@Test
	public void viewsAreBrowsedShownCopiedAndDropped() {
		run_sql("create view elders as select name from people where age > 35");
		DBViewsList views = start(DBViewsList.class, null);
		assertEquals(Arrays.asList("elders"), views.views_list_names);
		tap(list_of(views), 0);
		QueryViewer viewer = start(QueryViewer.class, next_started(views));
		// Column 0 is used because the view is browsed without a rowid column. Only bob is over
		// 35.
		assertEquals("bob;", column_cells(viewer, 0));
		viewer.onBackPressed();
		assertEquals(DBViewsList.class.getName(), class_started(viewer));
		// A held touch on a view opens its dialog and starts no activity.
		hold_down(list_of(views), 0);
		assertNull(next_started(views));

		show_copy_and_drop(DBViewsList.class, 0, "CREATE VIEW elders as select name from people where age > 35");
		assertEquals("", query("select name from sqlite_master where type='view'"));
	}

	@Test
	public void triggersAreShownCopiedAndDropped() {
		run_sql("create trigger no_minors before insert on people when new.age < 18 begin select raise(abort, 'minor'); end");
		show_copy_and_drop(DBTriggersList.class, 0,
				"CREATE TRIGGER no_minors before insert on people when new.age < 18 begin select raise(abort, 'minor'); end");
		assertEquals("", query("select name from sqlite_master where type='trigger'"));
	}

	@Test
	public void indexesAreShownCopiedAndDroppedAndConstraintIndexesSaySo() {
		// The unique column creates sqlite_autoindex_tags_1, which has no SQL in sqlite_master. It
		// sorts after people_age, at position 1.
		run_sql("create table tags(tag text unique)", "create index people_age on people(age)");
		DBIndexesList indexes = start(DBIndexesList.class, null);
		assertEquals(Arrays.asList("people_age", "sqlite_autoindex_tags_1"), indexes.indexes_list_names);
		long_press(list_of(indexes), 1);
		press(POSITIVE);
		assertEquals(context.getString(R.string.sorry_this_index_has_no_sql_creation_query_to_show), shown_message());

		show_copy_and_drop(DBIndexesList.class, 0, "CREATE INDEX people_age on people(age)");
		// Only the explicit index was dropped, so the autoindex remains.
		assertEquals("sqlite_autoindex_tags_1", query("select name from sqlite_master where type='index'"));
	}

	@Test
	public void namesWithDotsOrSpacesAreShownBrowsedAndDroppedWhole() {
		run_sql("create view \"grown ups.v\" as select name from people where age > 35",
				"create trigger \"a.t\" after insert on people begin select 1; end",
				"create trigger \"b.t\" after delete on people begin select 1; end",
				"create index \"people.age\" on people(age)");
		DBViewsList views = start(DBViewsList.class, null);
		tap(list_of(views), 0);
		// A view name with a space and a dot must be browsed as one quoted name.
		assertEquals("bob;", column_cells(start(QueryViewer.class, next_started(views)), 0));
		show_copy_and_drop(DBViewsList.class, 0, "CREATE VIEW \"grown ups.v\" as select name from people where age > 35");
		assertEquals(Arrays.asList("a.t", "b.t"), start(DBTriggersList.class, null).triggers_list_names);
		show_copy_and_drop(DBTriggersList.class, 0, "CREATE TRIGGER \"a.t\" after insert on people begin select 1; end");
		show_copy_and_drop(DBIndexesList.class, 0, "CREATE INDEX \"people.age\" on people(age)");
		// Every object other than a table is gone except b.t, so each drop removed only the object
		// it was given.
		assertEquals("b.t", query("select name from sqlite_master where type!='table'"));
	}

	@Test
	public void receiptBecomesAPdfWithAuthorAndTitle() throws Exception {
		String pdf_path = new File(temporary_folder.getRoot(), "receipt.pdf").getPath();
		// The arguments are the author, the title, the HTML body and the output path. The test
		// reads the metadata and the page text back with iText.
		UtilityClass.convert_receipt_to_pdf("Ann", "Receipt 7", "<div><p>Total: 12.50</p></div>", pdf_path);
		PdfReader reader = new PdfReader(pdf_path);
		assertEquals("Ann", reader.getInfo().get("Author"));
		assertEquals("Receipt 7", reader.getInfo().get("Title"));
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Total: 12.50"));
	}

	@Test
	public void emailResultsAsksThenOffersAChooser() {
		MainActivity main = start(MainActivity.class, null);
		// An empty body gives a toast with the "edit" string and shows no dialog.
		UtilityClass.email_results(main, "", "ann@example.com");
		assertEquals(context.getString(R.string.edit), latest_toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The HTML tags are stripped, so the email text is "3 rows". The chooser wraps the email
		// intent.
		UtilityClass.email_results(main, "<b>3 rows</b>", "ann@example.com");
		press(POSITIVE);
		Intent chooser = next_started(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(context.getString(R.string.email_subject_query), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("3 rows", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertArrayEquals(new String[] {"ann@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void paidVersionOpensTheStorePageOfTheGivenPackage() {
		MainActivity main = start(MainActivity.class, null);
		// The resource string is used as the package id in the market URI.
		UtilityClass.get_paid_version(main, R.string.app_name);
		press(POSITIVE);
		Intent market = next_started(main);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=" + context.getString(R.string.app_name)), market.getData());

		// With checkActivities on, Robolectric raises ActivityNotFoundException when no activity
		// handles the intent. The helper then starts nothing and shows a toast whose text equals
		// Intent.ACTION_VIEW.
		shadowOf(main.getApplication()).checkActivities(true);
		UtilityClass.get_paid_version(main, R.string.app_name);
		press(POSITIVE);
		assertNull(next_started(main));
		assertEquals(Intent.ACTION_VIEW, latest_toast());
	}

	/**
	 * Reads until read returns -1 and closes the stream.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void copyAssetsCopiesTheFontByteForByte() throws Exception {
		UtilityClass.copyAssets(context);
		byte[] copied = read(new FileInputStream(new File(context.getFilesDir(), "arial.ttf")));
		// Checking the size guards against two empty arrays passing as equal.
		assertTrue(copied.length > 1024);
		assertArrayEquals(read(context.getAssets().open("arial.ttf")), copied);
	}

	@Test
	public void formChecksNameTheFirstMissingFieldAndEmailsAreToldApart() {
		// UpdateRowId is started directly for rowid 1. table_column_vs_edittext_view_id maps each
		// column name to the id of its edit text.
		UpdateRowId form = start(UpdateRowId.class, new Intent().putExtra("table_to_update", "people").putExtra("rowid_to_update", 1));
		int[] view_ids = {form.table_column_vs_edittext_view_id.get("name"), form.table_column_vs_edittext_view_id.get("age")};
		// The string ids match the view ids one to one and give the name used in the error
		// message.
		int[] string_ids = {R.string.field_name, R.string.table_name};
		assertTrue(UtilityClass.isFormCompleted(form, view_ids, string_ids));
		((EditText) form.findViewById(view_ids[1])).setText("  ");
		assertFalse(UtilityClass.isFormCompleted(form, view_ids, string_ids));
		assertEquals(context.getString(R.string.error_missing_str) + context.getString(R.string.table_name), latest_toast());

		// The single-field overload follows the same rule for one view and one name.
		assertTrue(UtilityClass.isFormCompleted(form, view_ids[0], R.string.field_name));
		((EditText) form.findViewById(view_ids[0])).setText("");
		assertFalse(UtilityClass.isFormCompleted(form, view_ids[0], R.string.field_name));
		assertEquals(context.getString(R.string.error_missing_str) + context.getString(R.string.field_name), latest_toast());

		assertTrue(UtilityClass.isValidEmail("ann@example.com"));
		assertFalse(UtilityClass.isValidEmail("ann@"));
		// null is not a valid address.
		assertFalse(UtilityClass.isValidEmail(null));
	}
}
