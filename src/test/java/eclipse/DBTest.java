/*
 * Robolectric tests of the DB helpers against a table named order, a SQL keyword, hence the
 * bracket quoting. setUp gives each test a fresh activity, initialises Util and DB, resets the
 * static CSV settings, creates the table and calls parseSchema; tearDown resets and closes. The
 * tests pin down the returns: counts or ids for single writes, booleans for array and list forms,
 * and "" for NULL columns and failed reads.
 */
package eclipse;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private AppCompatActivity a;

	/**
	 * Pairs alternating arguments: h("a","1","b","2") gives {a=1, b=2}. An odd count throws at
	 * kv[i + 1], and Hashtable rejects null keys and values.
	 */
	static Hashtable h(String... kv) {
		Hashtable r = new Hashtable();
		for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
		return r;
	}

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(a);
		DB.init(a);
		// Static settings shared by all tests; they are reset here because
		// exportsAndImportsSqlAndCsv changes them.
		DB.CSV_SEP = ",";
		DB.CSV_IGNORE_UNKNOWN = false;
		DB.CSV_NL2BR = false;
		assertTrue(DB.exec("CREATE TABLE [order] ([id] INTEGER PRIMARY KEY AUTOINCREMENT, [name] TEXT, [qty] INTEGER, [note] TEXT)"));
		// Run after each CREATE TABLE in these tests.
		DB.parseSchema();
	}

	@After
	public void tearDown() {
		DB.CSV_SEP = ",";
		DB.CSV_IGNORE_UNKNOWN = false;
		DB.close();
	}

	@Test
	public void storesAndReadsRowsOfTableNamedOrder() throws Exception {
		assertTrue(a.getDatabasePath("Database.db").exists());
		assertEquals(Arrays.asList("id", "name", "qty", "note"), DB.getAllField("order"));
		// The unknown keys extra and 12 do not stop the insert, which returns the new id 1.
		assertEquals(1, DB.insertRecord("order", h("name", "tea", "qty", "2", "extra", "x", "12", "y")));
		assertEquals(2, DB.insertRecord("order", new JSONObject("{\"name\":\"cake\",\"qty\":3}")));
		assertEquals(2, DB.getRecordCount("order"));
		// Aggregates come back as strings: 2 + 3 gives "5".
		assertEquals("5", DB.getOne("SELECT SUM(qty) FROM [order]"));
		assertEquals("cake", DB.getRecord("order", "id", "2").get("name"));
		assertTrue(DB.checkExists("order", "name", "tea"));
		assertEquals(1, DB.updateRecord("order", h("id", "1", "qty", "7")));
		assertEquals(1, DB.updateRecord("order", new JSONObject("{\"id\":2,\"note\":\"n\"}")));
		assertEquals(2, DB.replaceRecord("order", h("id", "2", "name", "pie")));
		ArrayList all = DB.query("SELECT * FROM [order] ORDER BY id");
		// NULL columns read back as "".
		assertEquals(h("id", "1", "name", "tea", "qty", "7", "note", ""), all.get(0));
		assertEquals(h("id", "2", "name", "pie", "qty", "", "note", ""), DB.getAll("SELECT * FROM [order]").get(1));
		assertEquals(1, DB.deleteRecord("order", h("id", "1")));
		assertEquals(1, DB.deleteRecord("order", new JSONObject("{\"id\":2}")));
		assertEquals(0, DB.getRecordCount("order"));
	}

	@Test
	public void writeFormsAndTheirRules() throws Exception {
		// Updating a missing id changes nothing, and with the upsert flag a row without id is
		// refused too.
		assertEquals(0, DB.updateRecord("order", h("id", "9", "name", "no")));
		assertEquals(0, DB.updateRecord("order", h("name", "no id"), true));
		assertEquals(0, DB.getRecordCount("order"));
		// With the flag, the missing id 9 is inserted with that id, and 9 is returned.
		assertEquals(9, DB.updateRecord("order", h("id", "9", "name", "auto"), true));
		assertFalse(DB.insertRecord("order", new JSONArray("[{\"name\":\"j1\"},\"bad\",{\"name\":\"j2\"}]")));
		assertTrue(DB.replaceRecord("order", new JSONArray("[{\"id\":9,\"name\":\"r9\"}]")));
		// Rows are now 9 r9, 10 j1 and 11 j2, so id 11 updates j2's qty to 4 and id 12 is
		// inserted.
		assertTrue(DB.updateRecord("order", new JSONArray("[{\"id\":11,\"qty\":4},{\"id\":12,\"name\":\"new\"}]"), true));
		assertEquals(Arrays.asList("r9", "j1", "j2", "new"), DB.getCol("SELECT name FROM [order] ORDER BY id"));
		assertEquals("4", DB.getRecord("order", "name", "j2", "qty").get("qty"));
		assertEquals(1, DB.getRecordCount("order", "qty=4"));
		assertEquals("j1", DB.getRecord("order", h("id", "10")).get("name"));
		assertTrue(DB.checkExists("order", h("name", "new", "id", "12")));
		// Every key must match, and row 12 is not id 11.
		assertFalse(DB.checkExists("order", h("name", "new", "id", "11")));
		assertEquals(1, DB.deleteRecord("order", 12));
		assertTrue(DB.deleteRecord("order", new JSONArray("[{\"id\":9}]")));
		assertEquals(Arrays.asList("10", "11"), DB.getCol("SELECT id FROM [order] ORDER BY id"));
	}

	@Test
	public void readAndExecErrorPaths() {
		DB.insertRecord("order", h("name", "", "qty", "1"));
		// An empty value finds nothing even though a row with name "" exists.
		assertFalse(DB.checkExists("order", "name", ""));
		assertEquals("", DB.getOne("SELECT name FROM [order] WHERE id=99"));
		// A missing row and invalid SQL both give "".
		assertEquals("", DB.getOne("SELECT nothing FROM nowhere"));
		assertNull(DB.getRecord("order", "id", "99"));
		assertEquals(0, DB.getRecordCount("nowhere"));
		assertTrue(DB.query("SELECT * FROM nowhere").isEmpty());
		assertFalse(DB.exec("INSERT INTO nowhere VALUES(1)"));
		// The list form returns true despite the invalid and blank statements, and both valid
		// inserts around them run.
		assertTrue(DB.exec(new ArrayList(Arrays.asList("INSERT INTO [order](name) VALUES('b1')", "BAD SQL", " ", "INSERT INTO [order](name) VALUES('b2')"))));
		assertEquals(Arrays.asList("", "b1", "b2"), DB.getCol("SELECT name FROM [order] ORDER BY id"));
		// The first column is the key and the second the value; NULL qty maps to "".
		assertEquals(h("", "1", "b1", "", "b2", ""), DB.getMap("SELECT name, qty FROM [order]"));
	}

	@Test
	public void exportsAndImportsSqlAndCsv() {
		DB.insertRecord("order", h("name", "a,b", "qty", "2"));
		DB.insertRecord("order", h("name", "c", "qty", "3", "note", "n"));
		ArrayList csv = DB.exportCSV("order", new ArrayList(Arrays.asList("id")), true);
		assertEquals(Arrays.asList("name,qty,note", "a-b,2,", "c,3,n"), csv);
		ArrayList sql = DB.exportSQL("order", new ArrayList());
		// Every value is quoted and every name bracketed, and the empty exclude list keeps id.
		assertEquals("INSERT INTO [order]([id],[name],[qty],[note]) VALUES('2','c','3','n')", sql.get(1));
		DB.exec("DELETE FROM [order]");
		assertTrue(DB.exec(sql));
		assertEquals(Arrays.asList("a,b", "c"), DB.getCol("SELECT name FROM [order] ORDER BY id"));
		DB.exec("DELETE FROM [order]");

		// An unknown header column fails the import while CSV_IGNORE_UNKNOWN is false.
		assertFalse(DB.importCSV("order", new ArrayList(Arrays.asList("name,qty,bogus", "x,1,zz"))));
		DB.CSV_IGNORE_UNKNOWN = true;
		assertTrue(DB.importCSV("order", new ArrayList(Arrays.asList("name,qty,bogus", "x,1,zz", "", "y"))));
		DB.CSV_SEP = "|";
		// Header order may differ from the table's, here with | as the separator.
		assertTrue(DB.importCSV("order", new ArrayList(Arrays.asList("note|name", "p|q"))));
		assertFalse(DB.importCSV("order", new ArrayList(Arrays.asList(" ", "z"))));
		DB.init(a);
		// After init, the export still uses the | separator set before it; rows are x, y and then
		// q with note p.
		assertEquals(Arrays.asList("x|1|", "y||", "q||p"), DB.exportCSV("order", new ArrayList(Arrays.asList("id")), false));
		assertEquals("1", DB.getOne("SELECT COUNT(*) FROM [order] WHERE name='y' AND qty IS NULL"));
	}
}
