/*
 * Drives the file explorer, the table list, the query viewer and the SQL editor the way a user
 * would, by tapping list rows and clicking buttons, and then checks which activity each action
 * starts, which toasts appear and what rows are in the test database. Screens are chained by hand:
 * the intent that next_started takes from one activity is passed to start to build the next one,
 * so a whole path is tested without a real back stack. Some tests change the "filename" or
 * rows-per-page preferences before starting a screen, because the screens read them when they are
 * set up.
 */
package net.alvevik.sqlitestudio;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files, the table list, the query viewer and the SQL editor. */
public class BrowseAndQueryTest extends DatabaseTestBase {

	/** Taps the folders from the root down to the given one, as a user would. */
	static void open_folder(FileExplorer explorer, File folder) {
		// The recursion runs before the tap, so the folders are tapped from the top down. It stops
		// at a folder whose parent is "/", which is tapped from the root listing. For /tmp/x, the
		// call recurses on /tmp, taps /tmp and then taps /tmp/x. Each tap needs the previous one
		// to have refreshed list_of_files, or indexOf returns -1.
		if (!folder.getParent().equals("/")) open_folder(explorer, folder.getParentFile());
		ListView list = (ListView) explorer.findViewById(R.id.file_listview);
		tap(list, explorer.list_of_files.indexOf(folder.getPath()));
	}

	FileExplorer explorer_in_temporary_folder() throws Exception {
		FileExplorer explorer = start(FileExplorer.class, null);
		// The path is made canonical because list_of_files is searched by exact string, and a path
		// that goes through a symlink would not match.
		open_folder(explorer, temporary_folder.getRoot().getCanonicalFile());
		return explorer;
	}

	@Test
	public void browseFoldersFromTheRoot() throws Exception {
		FileExplorer explorer = start(FileExplorer.class, null);
		// The root listing starts with the external storage directory.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), explorer.list_of_files.get(0));
		assertTrue(explorer.list_of_files.contains("/tmp"));

		File root = temporary_folder.getRoot().getCanonicalFile();
		temporary_folder.newFolder("sub");
		explorer = explorer_in_temporary_folder();
		assertEquals(root.getPath(), explorer.current_directory);
		// The listing of a folder starts with its parent path and then lists its entries. test.db
		// is there because store_database_file created it.
		assertEquals(Arrays.asList(root.getParent(), root + "/sub", root + "/test.db"), explorer.list_of_files);

		// The activity is only built here, not set up, so f can be assigned before onCreate runs.
		// With f naming a path that does not exist, the list ends up holding only the external
		// storage entry.
		ActivityController<FileExplorer> unlistable = Robolectric.buildActivity(FileExplorer.class);
		unlistable.get().f = new File(root, "missing");
		assertEquals(Arrays.asList(Environment.getExternalStorageDirectory().getPath()), unlistable.setup().get().list_of_files);
	}

	@Test
	public void openADatabaseFileButNotATextFile() throws Exception {
		File text_file = temporary_folder.newFile("notes.txt");
		FileWriter writer = new FileWriter(text_file);
		writer.write("no database here at all, only words");
		writer.close();
		// The preferences are cleared so that the "filename" check at the end proves the tap
		// stored the value, rather than finding the one written in setup.
		context.getSharedPreferences("net.alvevik.sqlitestudio", 0).edit().clear().commit();
		FileExplorer explorer = explorer_in_temporary_folder();
		ListView list = (ListView) explorer.findViewById(R.id.file_listview);

		tap(list, explorer.list_of_files.indexOf(text_file.getCanonicalPath()));
		// The text file is refused with the corrupt-file toast, no activity starts, and the file
		// keeps its contents.
		assertTrue(latest_toast().startsWith(context.getString(R.string.it_could_be_not_a_database_file_or_it_is_corrupt)));
		assertNull(class_started(explorer));
		assertTrue(text_file.length() > 0);

		tap(list, explorer.list_of_files.indexOf(database_file.getCanonicalPath()));
		assertEquals(DBTableList.class.getName(), class_started(explorer));
		// Opening a database stores its canonical path under "filename".
		assertEquals(database_file.getCanonicalPath(), context.getSharedPreferences("net.alvevik.sqlitestudio", 0).getString("filename", ""));
	}

	@Test
	public void createADatabaseFileInTheCurrentFolder() throws Exception {
		// newFolder returns the sub folder, so its canonical parent is the temporary root.
		File root = temporary_folder.newFolder("sub").getCanonicalFile().getParentFile();
		FileExplorer explorer = explorer_in_temporary_folder();
		EditText name = (EditText) explorer.findViewById(R.id.filename_edittext);
		android.view.View create = explorer.findViewById(R.id.use_file_path_btn);
		// The create button stays disabled while the name box is empty.
		assertFalse(create.isEnabled());

		name.setText("bad name!");
		create.performClick();
		assertEquals("The file name contains invalid characters: " + root + "/bad name!", latest_toast());
		name.setText("sub");
		create.performClick();
		assertEquals("A folder of that name exists: " + root + "/sub", latest_toast());
		// /proc is used as a folder the test cannot write to, so the create fails with "Permission
		// denied". The folder is set back to root before the valid name is tried.
		explorer.current_directory = "/proc";
		name.setText("mine.db");
		create.performClick();
		assertEquals("Permission denied: /proc/mine.db", latest_toast());
		assertNull(class_started(explorer));
		explorer.current_directory = root.getPath();

		name.setText("new_1.db");
		// Typing a name enables the button.
		assertTrue(create.isEnabled());
		create.performClick();
		File created = new File(temporary_folder.getRoot(), "new_1.db");
		assertTrue(created.exists());
		assertEquals(created.getCanonicalPath(), context.getSharedPreferences("net.alvevik.sqlitestudio", 0).getString("filename", ""));
		assertEquals(DBTableList.class.getName(), class_started(explorer));
	}

	@Test
	public void tableListIsSortedAndItsMenuOpensEachScreen() {
		run_sql("create table alpha(x)");
		DBTableList tables = start(DBTableList.class, null);
		// The names come out sorted, and only the two tables created here are listed.
		assertEquals(Arrays.asList("alpha", "people"), tables.tablelist_names);
		int[] items = {R.id.sql_editor, R.id.create_new_table, R.id.list_all_views, R.id.list_all_triggers, R.id.list_all_indexes};
		Class<?>[] screens = {SQLEditor.class, CreateTableForm.class, DBViewsList.class, DBTriggersList.class, DBIndexesList.class};
		// The two arrays are parallel: menu item i must start screens[i]. class_started removes
		// the intent it reads, so each pass of the loop sees only the intent its own click
		// started.
		for (int i = 0; i < items.length; i++) {
			shadowOf(tables).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), class_started(tables));
		}

		// With no "filename" stored, the create-table menu item still opens the form.
		context.getSharedPreferences("net.alvevik.sqlitestudio", 0).edit().clear().commit();
		tables = start(DBTableList.class, null);
		shadowOf(tables).clickMenuItem(R.id.create_new_table);
		assertEquals(CreateTableForm.class.getName(), class_started(tables));
	}

	@Test
	public void browseATablePageByPage() {
		// With one row per page, page 0 shows ann, page 1 shows bob and page 2 is empty. The three
		// presses on previous then stop at page 0 rather than going negative.
		context.getSharedPreferences("net.alvevik.sqlitestudio", 0).edit().putInt("query_viewer_rows_per_page", 1).commit();
		DBTableList tables = start(DBTableList.class, null);
		tap((ListView) tables.findViewById(R.id.tablelist_listview), 0);
		Intent browse = next_started(tables);
		// Tapping a table browses it with rowid included and the table name in double quotes.
		assertEquals("select rowid, * from \"people\"", browse.getStringExtra("queryString"));

		QueryViewer viewer = start(QueryViewer.class, browse);
		// Child 0 of the table layout is the header row, and its first cell is "rowid".
		TableRow header = (TableRow) ((ViewGroup) viewer.findViewById(R.id.table_browser_layout)).getChildAt(0);
		assertEquals("rowid", ((TextView) header.getChildAt(0)).getText().toString());
		assertEquals("ann;", column_cells(viewer, 1));
		viewer.findViewById(R.id.next_50_button).performClick();
		assertEquals("bob;", column_cells(viewer, 1));
		viewer.findViewById(R.id.next_50_button).performClick();
		assertEquals("", column_cells(viewer, 1));
		viewer.findViewById(R.id.previous_50_button).performClick();
		viewer.findViewById(R.id.previous_50_button).performClick();
		viewer.findViewById(R.id.previous_50_button).performClick();
		assertEquals("ann;", column_cells(viewer, 1));
		assertEquals(0, viewer.page);

		// When "filename" points into a folder that does not exist, the viewer shows no rows and a
		// toast that names the folder. Pressing back still returns to the table list.
		context.getSharedPreferences("net.alvevik.sqlitestudio", 0).edit().putString("filename", "/missing/folder/test.db").commit();
		viewer = start(QueryViewer.class, browse);
		assertEquals(0, ((TableLayout) viewer.findViewById(R.id.table_browser_layout)).getChildCount());
		assertTrue(latest_toast().contains("/missing/folder"));
		viewer.onBackPressed();
		assertEquals(DBTableList.class.getName(), class_started(viewer));
	}

	@Test
	public void aSelectOverSeveralLinesOpensTheViewer() {
		SQLEditor editor = start(SQLEditor.class, null);
		((EditText) editor.findViewById(R.id.query_text_box_edittext)).setText("select name, age\nfrom people\nwhere age > 35");
		editor.findViewById(R.id.execute_query_button).performClick();
		assertEquals(QueryViewer.class.getName(), class_started(editor));
	}

	@Test
	public void sqlEditorRunsStatementsShowsErrorsAndSendsSelectsToTheViewer() {
		SQLEditor editor = start(SQLEditor.class, null);
		EditText query = (EditText) editor.findViewById(R.id.query_text_box_edittext);
		query.setText("insert into people values('cid', 9)");
		editor.findViewById(R.id.execute_query_button).performClick();
		// A non-select statement is run straight against the database file.
		assertEquals("ann,bob,cid", query("select name from people"));

		query.setText("insert into nowhere values(1)");
		editor.findViewById(R.id.execute_query_button).performClick();
		// The SQLite error text is shown in the result view instead of a toast.
		assertTrue(((TextView) editor.findViewById(R.id.query_execution_result_textview)).getText().toString().contains("no such table"));

		// Leading spaces and upper case still mark the statement as a select.
		query.setText("  SELECT name FROM people where age > 10");
		editor.findViewById(R.id.execute_query_button).performClick();
		Intent select = next_started(editor);
		assertEquals(QueryViewer.class.getName(), select.getComponent().getClassName());

		QueryViewer viewer = start(QueryViewer.class, select);
		// Three children means the header row plus ann and bob, since both are older than 10.
		assertEquals(3, ((TableLayout) viewer.findViewById(R.id.table_browser_layout)).getChildCount());
		viewer.onBackPressed();
		// Pressing back in the viewer starts SQLEditor with an intent that carries the query text,
		// and the editor puts that text back in its box.
		SQLEditor editor_again = start(SQLEditor.class, next_started(viewer));
		assertEquals("  SELECT name FROM people where age > 10",
				((EditText) editor_again.findViewById(R.id.query_text_box_edittext)).getText().toString());
	}
}
