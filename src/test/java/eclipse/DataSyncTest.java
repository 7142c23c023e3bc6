/*
 * Robolectric tests of DataSync against a ServerStandIn started for each test, with DB opened on
 * other.db. setUp clears every static rule table and flag on DataSync. It also creates a table
 * with its own name and registers it with an empty rule. Tests seed server rows over HTTP, drive
 * DataSync, then compare the local table with server.state().
 */
package eclipse;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import net.talraren.homeangel.AppTests;
import net.talraren.homeangel.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static eclipse.DBTest.h;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	private ServerStandIn server;
	/**
	 * The nanoTime suffix gives each test its own table name, both locally and on the server.
	 */
	private String t;

	@Before
	public void setUp() {
		server = ServerStandIn.start();
		AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(a);
		DB.init(a, "other.db");
		Util.AUTHORIZATION = "";
		for (Hashtable x : new Hashtable[] {DataSync.GetRule, DataSync.PutRule, DataSync.DelRule, DataSync.UploadField, DataSync.ChildTables, DataSync.ExcludeId}) x.clear();
		DataSync.AlwaysGet.clear();
		DataSync.AlwaysPut.clear();
		DataSync.TruncateFirst.clear();
		// Most tests use delete type 2; deletesByEachDeleteType switches between 0, 1 and 2.
		DataSync.SYNC_DELETE_TYPE = 2;
		DataSync.SIMPLE_DELETE = DataSync.SUSPEND = DataSync.SYNC_SCHEMA = DataSync.SSL = false;
		DataSync.SYNC_USER_ID = "0";
		DataSync.EXTRA_PARAMS = "";
		DataSync.init(server.httpHost(), "dsapp");
		t = "ds" + System.nanoTime();
		DB.exec("CREATE TABLE [" + t + "] ([id] INTEGER PRIMARY KEY, [name] TEXT, [photo] TEXT, [updated_at] TEXT, [deleted_at] TEXT)");
		DB.parseSchema();
		DataSync.addRule(t, "");
	}

	@After
	public void tearDown() {
		Util.AUTHORIZATION = "";
		DB.close();
	}

	private void seed(String table, String row) {
		// The server reply must carry new_id.
		assertTrue(Util.httpPost("http://" + server.httpHost() + "/_standin/row", "{\"store\":\"datasync\",\"table\":\"" + table + "\",\"row\":" + row + "}").contains("new_id"));
	}

	private JSONObject serverRow(String table, String id) throws Exception {
		JSONArray rows = server.state().getJSONObject("datasync").getJSONArray(table);
		// Ids are compared as strings; a row that is not found gives null.
		for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i);
		return null;
	}

	@Test
	public void logsInAndSyncsBothWays() throws Exception {
		assertTrue(DB.getAllTable().containsAll(Arrays.asList("sync", "sync_delete")));
		seed(t, "{\"id\":7,\"name\":\"srv\"}");
		// Before login, getTableData refuses and returns -1.
		assertEquals(-1, DataSync.getTableData(false, t));
		assertTrue(DataSync.login("demo", "demo"));
		// The token must have three dot-separated segments after Bearer.
		assertTrue(Util.AUTHORIZATION.matches("Bearer [^.]+\\.[^.]+\\.[^.]+"));
		DB.exec("CREATE TABLE [" + t + "_item] ([id] INTEGER PRIMARY KEY, [" + t + "_id] INTEGER, [updated_at] TEXT)");
		DB.parseSchema();
		DataSync.addChildTables(t, t + "_item");
		assertEquals(-1, DataSync.insertRecord(t, h("name", "loc")));
		DB.insertRecord(t + "_item", h("id", "1", t + "_id", "-1"));
		final boolean[] done = {false};
		// The handler callback marks the sync finished; waitFor polls until then.
		DataSync.syncTableData(1, false, new Handler(Looper.getMainLooper(), m -> done[0] = true));
		AppTests.waitFor(() -> done[0]);
		assertEquals("srv", DB.getRecord(t, "id", "7").get("name"));
		String id = DB.getOne("SELECT id FROM [" + t + "] WHERE name='loc'");
		// The server already holds id 7, so the pushed row gets a larger id.
		assertTrue(Util.parseInt(id) > 7);
		assertEquals(id, DB.getOne("SELECT " + t + "_id FROM [" + t + "_item]"));
		assertEquals("loc", serverRow(t, id).getString("name"));
		assertNotEquals(DataSync.INIT_DATETIME, DataSync.getLastSync(t));
	}

	@Test
	public void loginRefusesWrongPasswordAndTakesMd5() {
		// A refused login leaves AUTHORIZATION empty, and the MD5 of the password is accepted too.
		assertFalse(DataSync.login("demo", "wrong"));
		assertEquals("", Util.AUTHORIZATION);
		assertTrue(DataSync.login("demo", Util.md5("demo")));
		assertTrue(Util.AUTHORIZATION.startsWith("Bearer "));
	}

	@Test
	public void localWriteHelpers() {
		DataSync.addRule(t, "1=1");
		assertEquals("1", DB.getOne("SELECT COUNT(*) FROM sync WHERE [table]='" + t + "'"));
		assertEquals(-1, DataSync.insertRecord(t, h("name", "a")));
		assertEquals(-2, DataSync.insertRecord(t, h("name", "b")));
		DB.exec("UPDATE [" + t + "] SET updated_at='2000-01-01 00:00:00'");
		assertEquals(1, DataSync.updateRecord(t, h("id", "-2", "name", "c")));
		// updateRecord stamped a new updated_at over the year-2000 value.
		assertTrue(DB.getOne("SELECT updated_at FROM [" + t + "] WHERE name='c'").compareTo("2001") > 0);
		assertEquals(1, DataSync.deleteRecord(t, -2));
		assertEquals(1, DataSync.deleteRecord(t, -1));
		// Deleting rows with local negative ids leaves no sync_delete entries.
		assertEquals(0, DB.getRecordCount(t) + DB.getRecordCount("sync_delete"));
	}

	@Test
	public void deletesByEachDeleteType() throws Exception {
		assertTrue(DataSync.login("demo", "demo"));
		for (int i = 1; i <= 4; i++) seed(t, "{\"id\":" + i + ",\"name\":\"n" + i + "\"}");
		assertEquals(4, DataSync.getTableData(false, t));
		DataSync.SYNC_DELETE_TYPE = 0;
		assertEquals(1, DataSync.deleteRecord(t, "1"));
		DataSync.SYNC_DELETE_TYPE = 1;
		assertEquals(1, DataSync.deleteRecord(t, "2"));
		// Type 1 marks deleted_at locally, and delTableData then pushes that one row.
		assertNotEquals("", DB.getRecord(t, "id", "2").get("deleted_at"));
		assertEquals(1, DataSync.delTableData(false, t));
		DataSync.SYNC_DELETE_TYPE = 2;
		assertEquals(1, DataSync.deleteRecord(t, 3));
		// Type 2 queues the id in sync_delete.
		assertEquals("3", DB.getOne("SELECT delete_id FROM sync_delete"));
		seed(t, "{\"id\":4,\"deleted_at\":\"" + Util.getNow() + "\"}");
		assertEquals(1, DataSync.delTableData(false, t));
		assertEquals("", serverRow(t, "1").getString("deleted_at"));
		assertNotEquals("", serverRow(t, "2").getString("deleted_at"));
		assertNotEquals("", serverRow(t, "3").getString("deleted_at"));
		assertEquals(0, DB.getRecordCount(t));
	}

	@Test
	public void editAfterBackgroundGetAndDeleteFromTableWithoutDeletedAt() throws Exception {
		assertTrue(DataSync.login("demo", "demo"));
		String u = t + "h";
		DB.exec("CREATE TABLE [" + u + "] ([id] INTEGER PRIMARY KEY, [name] TEXT, [updated_at] TEXT)");
		DB.parseSchema();
		DataSync.addRule(u, "");
		seed(u, "{\"id\":1,\"name\":\"a\"}");
		seed(u, "{\"id\":2,\"name\":\"b\"}");
		assertEquals(2, DataSync.getTableData(true, u));
		// The far-future updated_at makes this row newer than the last sync, so the put sends it.
		DB.updateRecord(u, h("id", "2", "name", "c", "updated_at", "2999-01-01 00:00:00"));
		assertEquals(1, DataSync.putTableData(true, u));
		assertEquals("c", serverRow(u, "2").getString("name"));
		// Reset so the following delete and push start from the initial sync time, on a table with
		// no deleted_at column.
		DataSync.updateLastSync(u, DataSync.INIT_DATETIME);
		assertEquals(1, DataSync.deleteRecord(u, "1"));
		assertEquals(1, DataSync.delTableData(false, u));
		assertNotEquals("", serverRow(u, "1").getString("deleted_at"));
	}

	@Test
	public void schemaCreatesAndAltersTables() throws Exception {
		assertTrue(DataSync.login("demo", "demo"));
		seed(t + "s", "{\"id\":1,\"size\":\"3\"}");
		seed(t, "{\"id\":1,\"color\":\"red\"}");
		assertTrue(DataSync.syncTableSchema() >= 2);
		assertTrue(DB.getAllField(t + "s").containsAll(Arrays.asList("id", "size", "updated_at", "deleted_at")));
		assertTrue(DB.containsField(t, "color"));
		assertTrue(DB.containsField(t, "photo"));
	}

	@Test
	public void uploadsTheFileFieldAfterPut() throws Exception {
		assertTrue(DataSync.login("demo", "demo"));
		DataSync.addUploadField(t, "photo");
		File f = new File(Util.getExternalCachePath("pics/" + t + ".jpg"));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1, 2, 3, 4, 5});
		DataSync.insertRecord(t, h("name", "p", "photo", "pics/" + t + ".jpg"));
		DataSync.insertRecord(t, h("name", "q", "photo", "pics/" + t + "-none.jpg"));
		DataSync.insertRecord(t, h("name", "r", "photo", "http://x/" + t + ".jpg"));
		DataSync.insertRecord(t, h("name", "s"));
		assertEquals(4, DataSync.putTableData(true, t));
		ArrayList names = new ArrayList();
		JSONArray up = server.state().getJSONArray("uploads");
		for (int i = 0; i < up.length(); i++) if (up.getJSONObject(i).getString("name").contains(t)) names.add(up.getJSONObject(i).getString("name") + ":" + up.getJSONObject(i).getInt("size"));
		assertEquals(Arrays.asList("dsapp/pics/" + t + ".jpg:5"), names);
	}

	@Test
	public void fullSyncSavesItsStartOnlyWhenEveryStepWorks() throws Exception {
		final int[] done = {0};
		Handler cb = new Handler(Looper.getMainLooper(), m -> ++done[0] > 0);
		DataSync.syncTableData(1, false, cb); // not logged in: get and delete are refused
		AppTests.waitFor(() -> done[0] == 1);
		assertEquals(DataSync.INIT_DATETIME, DataSync.getLastSync(t));
		assertTrue(DataSync.login("demo", "demo"));
		DataSync.SYNCING = true; // holds the first step
		DataSync.LAST_SYNC = "";
		DataSync.syncTableData(1, false, cb);
		// LAST_SYNC turns non-empty while the first step is held, so the sync records its start
		// before running its steps.
		AppTests.waitFor(() -> !DataSync.LAST_SYNC.isEmpty());
		// The 1.1 s sleeps place mid strictly after that start and before the end, even at
		// whole-second precision.
		Util.sleep(1100);
		String mid = Util.getNow2();
		Util.sleep(1100);
		DataSync.SYNCING = false;
		AppTests.waitFor(() -> done[0] == 2);
		assertNotEquals(DataSync.INIT_DATETIME, DataSync.getLastSync(t));
		DB.insertRecord(t, h("id", "9", "name", "mid", "updated_at", mid)); // an edit made while the sync ran
		// The row edited at mid is still pushed, because the saved last sync is the start, not the
		// end.
		assertEquals(1, DataSync.putTableData(false, t));
	}
}
