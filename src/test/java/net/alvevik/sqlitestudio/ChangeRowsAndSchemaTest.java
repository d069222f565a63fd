package net.alvevik.sqlitestudio;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropping, renaming and creating tables and indexes, and changing rows. */
public class ChangeRowsAndSchemaTest extends DatabaseTestBase {

	/**
	 * Leaves the long-press dialog open so the caller can press one of its buttons.
	 */
	DBTableList long_press_table(int position) {
		DBTableList tables = start(DBTableList.class, null);
		long_press((ListView) tables.findViewById(R.id.tablelist_listview), position);
		return tables;
	}

	@Test
	public void dropATableAfterConfirming() {
		run_sql("create table alpha(x)");
		// The list is sorted, so position 1 is people. NEGATIVE opens the drop confirmation,
		// POSITIVE confirms it, and only alpha remains.
		long_press_table(1);
		press(NEGATIVE);
		press(POSITIVE);
		assertEquals("alpha", query("select name from sqlite_master where type='table' and name!='android_metadata'"));
		assertEquals(Arrays.asList("alpha"), start(DBTableList.class, null).tablelist_names);

		// A name with a dot sorts after alpha and must be dropped as one quoted name, not split
		// into two parts at the dot.
		run_sql("create table \"old.alpha\"(x)");
		assertEquals(Arrays.asList("alpha", "old.alpha"), start(DBTableList.class, null).tablelist_names);
		long_press_table(1);
		press(NEGATIVE);
		press(POSITIVE);
		assertEquals("alpha", query("select name from sqlite_master where type='table' and name!='android_metadata'"));
	}

	@Test
	public void aHeldTouchOnATableShowsItsDialogAndStartsNothing() {
		run_sql("create table apple(x)");
		DBTableList tables = start(DBTableList.class, null);
		// A real touch held past the timeout opens the dialog, and lifting the finger afterwards
		// must not also count as a tap that browses the table.
		hold_down((ListView) tables.findViewById(R.id.tablelist_listview), 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(next_started(tables));
	}

	@Test
	public void showTheStructureAndRenameTheTable() {
		DBTableList tables = long_press_table(0);
		// POSITIVE in the table dialog opens the structure editor for people, the only table.
		press(POSITIVE);
		TableStructureEditor editor = start(TableStructureEditor.class, next_started(tables));
		// The statement is shown as sqlite_master stores it; SQLite normalises the leading
		// keywords to "CREATE TABLE".
		assertEquals("CREATE TABLE people(name text, age integer)",
				((TextView) editor.findViewById(R.id.create_table_sql_query_textview)).getText().toString());
		((EditText) editor.findViewById(R.id.table_name_to_rename)).setText("persons");
		editor.findViewById(R.id.rename_table_button).performClick();
		// A successful rename returns to the table list, which then holds only the new name.
		assertEquals(DBTableList.class.getName(), class_started(editor));
		assertEquals(Arrays.asList("persons"), start(DBTableList.class, null).tablelist_names);
	}

	/** Adds a field row to the form and fills its name, type position, size and default. */
	static TableRow add_field(CreateTableForm form, String name, int type_position, String size, String default_value) {
		form.findViewById(R.id.add_new_field_button).performClick();
		// Idling lets the new row be added to the layout before the last child is read.
		idle();
		TableLayout fields = (TableLayout) form.findViewById(R.id.table_fields_tablelayout);
		// The field just added is the last row of the layout.
		TableRow row = (TableRow) fields.getChildAt(fields.getChildCount() - 1);
		((EditText) row.getChildAt(0)).setText(name);
		((Spinner) row.getChildAt(1)).setSelection(type_position);
		((EditText) row.getChildAt(2)).setText(size);
		((EditText) row.getChildAt(6)).setText(default_value);
		// Idling again lets any listeners on the edited views run before the caller uses the row.
		idle();
		return row;
	}

	@Test
	public void createATableFromTheForm() {
		CreateTableForm form = start(CreateTableForm.class, null);
		form.findViewById(R.id.create_new_table_button).performClick();
		// Creating a table without a name shows the missing-field error, joined to the field name
		// by a space.
		assertEquals(context.getString(R.string.error_missing_str) + " " + context.getString(R.string.table_name), latest_toast());

		((CheckBox) add_field(form, "id", 1, "", "").getChildAt(3)).performClick();
		TableRow title = add_field(form, "title", 4, "20", "");
		((CheckBox) title.getChildAt(4)).performClick();
		((CheckBox) title.getChildAt(5)).performClick();
		add_field(form, "score", 0, "5", "7");
		add_field(form, "removed", 1, "", "").getChildAt(7).performClick();
		((EditText) form.findViewById(R.id.table_name_edittext)).setText("books");
		form.findViewById(R.id.create_new_table_button).performClick();

		assertEquals("id INTEGER 0  1,title text (20) 1  0,score  0 7 0",
				query("select name||' '||type||' '||\"notnull\"||' '||ifnull(dflt_value,'')||' '||pk from pragma_table_info('books')"));
		// An INTEGER primary key creates no index of its own, so this autoindex must come from a
		// UNIQUE constraint that one of title's two ticked boxes adds.
		assertEquals("sqlite_autoindex_books_1", query("select name from sqlite_master where type='index'"));
		assertEquals(DBTableList.class.getName(), class_started(form));
	}

	@Test
	public void aFailedCreateLeavesNoFieldsBehindForTheNextTry() {
		CreateTableForm form = start(CreateTableForm.class, null);
		add_field(form, "draft", 1, "", "");
		((EditText) form.findViewById(R.id.table_name_edittext)).setText("select");
		// "select" is a keyword and fails as a table name, so no activity starts.
		form.findViewById(R.id.create_new_table_button).performClick();
		assertNull(class_started(form));
		add_field(form, "title", 4, "", "");
		((EditText) form.findViewById(R.id.table_name_edittext)).setText("notes");
		form.findViewById(R.id.create_new_table_button).performClick();
		// Only title appears, so the draft field from the failed attempt is not carried into the
		// second CREATE statement.
		assertEquals("title", query("select name from pragma_table_info('notes')"));
	}

	@Test
	public void createdColumnsKeepTheFormsOrder() {
		CreateTableForm form = start(CreateTableForm.class, null);
		// Six fields are added in this order, and the created columns must keep it.
		for (String name : new String[] {"sku", "title", "price", "qty", "photo", "note"}) add_field(form, name, 0, "", "");
		((EditText) form.findViewById(R.id.table_name_edittext)).setText("stock");
		form.findViewById(R.id.create_new_table_button).performClick();
		assertEquals("sku,title,price,qty,photo,note", query("select name from pragma_table_info('stock')"));
	}

	@Test
	public void createAnIndexOnTheToggledFieldsInTheirOrder() {
		DBTableList tables = long_press_table(0);
		// NEUTRAL in the table dialog opens the index form for people.
		press(NEUTRAL);
		CreateNewIndex index_form = start(CreateNewIndex.class, next_started(tables));
		((EditText) index_form.findViewById(R.id.new_index_name_edittext)).setText("people_idx");
		index_form.findViewById(R.id.create_new_index_button).performClick();
		// An index with no field toggled is refused with a toast.
		assertEquals(context.getString(R.string.please_select_at_least_one_field_to_index), latest_toast());

		TableLayout fields = (TableLayout) index_form.findViewById(R.id.list_of_table_feilds_tablelayout);
		// Field rows follow column order, so row 0 is name and row 1 is age.
		TableRow name = (TableRow) fields.getChildAt(0), age = (TableRow) fields.getChildAt(1);
		((Spinner) age.getChildAt(1)).setSelection(2);
		((ToggleButton) age.getChildAt(0)).performClick();
		((ToggleButton) name.getChildAt(0)).performClick();
		index_form.findViewById(R.id.is_unique_index_checkbox).performClick();
		index_form.findViewById(R.id.create_new_index_button).performClick();
		assertEquals("CREATE UNIQUE INDEX people_idx on \"people\"( age DESC,  name  )",
				query("select sql from sqlite_master where name='people_idx'"));
	}

	/**
	 * Fills the edit text in column 1 of the first values.length form rows and leaves any later
	 * rows as they are.
	 */
	static void fill(ViewGroup form_rows, String... values) {
		for (int i = 0; i < values.length; i++)
			((EditText) ((TableRow) form_rows.getChildAt(i)).getChildAt(1)).setText(values[i]);
	}

	/**
	 * Builds the browse intent directly and skips the table list. The name is put into the query
	 * unquoted, so it suits only simple names.
	 */
	QueryViewer browse(String table_name) {
		return start(QueryViewer.class, new Intent().putExtra("queryString", "select rowid, * from " + table_name)
				.putExtra("selected_table_name_to_be_browsed", table_name));
	}

	@Test
	public void insertARecordWithTheFormChecks() {
		QueryViewer viewer = browse("people");
		shadowOf(viewer).clickMenuItem(R.id.insert_new_record);
		InsertNewRecord insert = start(InsertNewRecord.class, next_started(viewer));
		ViewGroup rows = (ViewGroup) insert.findViewById(R.id.update_form_tablelayout);
		// An empty age gives the missing-field error, and "-." gives the not-a-number error. The
		// row count stays at 2, so neither attempt inserted anything.
		fill(rows, "cid's", "");
		insert.findViewById(R.id.update_rowid_button).performClick();
		assertEquals(context.getString(R.string.error_missing_str) + " age", latest_toast());
		fill(rows, "cid's", "-.");
		insert.findViewById(R.id.update_rowid_button).performClick();
		assertEquals(context.getString(R.string.error_this_field_should_be_a_number) + " age", latest_toast());
		assertEquals("2", query("select count(*) from people"));

		// "-1.5" passes the number check, and the apostrophe in the name is stored as it was
		// typed, in the new rowid 3.
		fill(rows, "cid's", "-1.5");
		insert.findViewById(R.id.update_rowid_button).performClick();
		assertEquals("cid's -1.5", query("select name||' '||age from people where rowid=3"));
	}

	/**
	 * Index 0 is the header row, so data row n is child n.
	 */
	TableRow data_row(QueryViewer viewer, int index) {
		return (TableRow) ((TableLayout) viewer.findViewById(R.id.table_browser_layout)).getChildAt(index);
	}

	@Test
	public void updateTheLongPressedRowByItsRowid() {
		QueryViewer viewer = browse("people");
		// Row 2 is bob. POSITIVE opens UpdateRowId, whose second form row must be pre-filled with
		// his age, 41.
		data_row(viewer, 2).performLongClick();
		press(POSITIVE);
		UpdateRowId update = start(UpdateRowId.class, next_started(viewer));
		ViewGroup rows = (ViewGroup) update.findViewById(R.id.update_form_tablelayout);
		assertEquals("41", ((EditText) ((TableRow) rows.getChildAt(1)).getChildAt(1)).getText().toString());
		fill(rows, "bob's", "x");
		update.findViewById(R.id.update_rowid_button).performClick();
		assertEquals(context.getString(R.string.error_this_field_should_be_a_number) + " age", latest_toast());
		fill(rows, "bob's", "42");
		update.findViewById(R.id.update_rowid_button).performClick();
		assertEquals("ann 30,bob's 42", query("select name||' '||age from people order by rowid"));

		// cid gets rowid 3 with a null age and shows as data row 3.
		run_sql("insert into people values('cid', null)");
		viewer = browse("people");
		data_row(viewer, 3).performLongClick();
		press(POSITIVE);
		Intent update_intent = next_started(viewer);
		update = start(UpdateRowId.class, update_intent);
		// An empty age is stored as NULL rather than as an empty string.
		fill((ViewGroup) update.findViewById(R.id.update_form_tablelayout), "cy", "");
		update.findViewById(R.id.update_rowid_button).performClick();
		assertEquals("cy null", query("select name||' '||ifnull(age, 'null') from people where rowid=3"));
		// The same intent starts a new form. "7" must be stored with integer type, not as text.
		update = start(UpdateRowId.class, update_intent);
		fill((ViewGroup) update.findViewById(R.id.update_form_tablelayout), "cy", "7");
		update.findViewById(R.id.update_rowid_button).performClick();
		assertEquals("integer 7", query("select typeof(age)||' '||age from people where rowid=3"));
	}

	@Test
	public void aTableNamedWithASpaceIsBrowsedChangedAndIndexed() {
		// "pet names" sorts after "people", so it sits at position 1 in the list.
		run_sql("create table \"pet names\"(name text)", "insert into \"pet names\" values('rex')");
		DBTableList tables = start(DBTableList.class, null);
		tap((ListView) tables.findViewById(R.id.tablelist_listview), 1);
		QueryViewer viewer = start(QueryViewer.class, next_started(tables));
		assertEquals("rex;", column_cells(viewer, 1));

		shadowOf(viewer).clickMenuItem(R.id.insert_new_record);
		InsertNewRecord insert = start(InsertNewRecord.class, next_started(viewer));
		fill((ViewGroup) insert.findViewById(R.id.update_form_tablelayout), "tom");
		insert.findViewById(R.id.update_rowid_button).performClick();
		// The viewer is not refreshed after the insert, so data row 1 is still rex. Deleting it
		// leaves only tom.
		data_row(viewer, 1).performLongClick();
		press(NEGATIVE);
		press(POSITIVE);
		assertEquals("tom", query("select name from \"pet names\""));

		// The index must be created on the table name with its space, so tbl_name reads "pet
		// names".
		tables = long_press_table(1);
		press(NEUTRAL);
		CreateNewIndex index_form = start(CreateNewIndex.class, next_started(tables));
		((EditText) index_form.findViewById(R.id.new_index_name_edittext)).setText("pet_idx");
		((ToggleButton) ((TableRow) ((TableLayout) index_form.findViewById(R.id.list_of_table_feilds_tablelayout)).getChildAt(0)).getChildAt(0)).performClick();
		index_form.findViewById(R.id.create_new_index_button).performClick();
		assertEquals("pet names", query("select tbl_name from sqlite_master where name='pet_idx'"));
	}

	@Test
	public void blobCellsShowAsHexAndAnUnchangedUpdateKeepsThem() {
		run_sql("create table attachments(file_name varchar(40), size_bytes integer, content blob)",
				"insert into attachments values('logo.png', 4, x'89504E47')");
		QueryViewer viewer = browse("attachments");
		// Column 3 is content, because rowid comes first. The blob is shown as upper-case hex.
		assertEquals("89504E47;", column_cells(viewer, 3));
		data_row(viewer, 1).performLongClick();
		press(POSITIVE);
		UpdateRowId update = start(UpdateRowId.class, next_started(viewer));
		// Saving without touching the form must not turn the blob into text, so its type and bytes
		// stay the same.
		update.findViewById(R.id.update_rowid_button).performClick();
		assertEquals("blob 89504E47", query("select typeof(content)||' '||hex(content) from attachments"));
	}

	@Test
	public void deleteTheLongPressedRowAfterConfirming() {
		QueryViewer viewer = browse("people");
		data_row(viewer, 1).performLongClick();
		press(NEGATIVE);
		// NEGATIVE opens a confirmation whose title names the rowid. POSITIVE then deletes ann,
		// leaving bob.
		assertEquals("Are you sure you want to delete rowid 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(POSITIVE);
		assertEquals("bob", query("select name from people"));
	}
}
