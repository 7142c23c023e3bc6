/*
 * Syncs local DB tables with a server by posting JSON over HTTPS and applying the JSON reply. Each
 * registered table has a get, put and delete rule (a SQL condition) and a row in the sync table
 * holding its last_sync time; each step sends what changed after that time. syncTableData runs the
 * steps on a background thread, sharing LAST_SYNC and ExcludeId: ids pulled by getTableData are
 * left out of a following putTableData. Local inserts get negative ids until updateTableId swaps
 * in the server's ids, and deletes of rows with non-negative ids only stamp deleted_at.
 */
package net.talraren.homeangel;

import android.app.ProgressDialog;
import android.os.Handler;

import eclipse.DB;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class DataSync {

  public static String SERVER = "";
  public static String SYNC_SCHEMA_URI = "";
  public static String SYNC_GET_URI = "";
  public static String SYNC_PUT_URI = "";
  public static String SYNC_DEL_URI = "";
  public static String EXTRA_PARAMS = "";
  public static boolean SYNC_SCHEMA = false;
  /**
   * When true, getTableData stores any incoming updated_at later than LAST_SYNC as LAST_SYNC.
   */
  public static boolean OVERWRITE_UPDATED_AT = true;
  /**
   * Set by syncTableData when a run starts and written to every sync row when all steps succeed.
   */
  public static String LAST_SYNC = "";
  /**
   * Starting last_sync for new sync rows and for AlwaysSync tables, so their get asks for every
   * row changed since this time.
   */
  public static String INIT_DATETIME = "1970-01-01 00:00:00";
  public static Hashtable GetRule = new Hashtable();
  public static Hashtable PutRule = new Hashtable();
  public static Hashtable DelRule = new Hashtable();
  /**
   * Tables listed here are always fetched from INIT_DATETIME, ignoring their stored last_sync.
   */
  public static ArrayList AlwaysSync = new ArrayList();
  /**
   * Selects the delete payload: a plain id list per table when true, or id with deleted_at rows
   * when false.
   */
  public static boolean SIMPLE_DELETE = false;

  public static String getURL(String PREFIX) {
    return "https://" + SERVER + PREFIX + EXTRA_PARAMS;
  }

  public static void addSyncRecord(String table_name) {
    Hashtable h = new Hashtable();
    h.put("table_name", table_name);
    h.put("last_sync", INIT_DATETIME);
    DB.insertRecord("sync", h);
  }

  /**
   * An empty rule becomes "1=1" so it can be spliced into a WHERE clause; calling again replaces
   * the rule but never adds a second sync row.
   */
  public static void addGetRule(String table_name, String rule) {
    if (rule.isEmpty())
      rule = "1=1";
    GetRule.put(table_name, rule);
    if (!DB.checkExists("sync", String.format("table_name='%s'", table_name)))
      addSyncRecord(table_name);
  }

  public static void addPutRule(String table_name, String rule) {
    if (rule.isEmpty())
      rule = "1=1";
    PutRule.put(table_name, rule);
    if (!DB.checkExists("sync", String.format("table_name='%s'", table_name))) {
      addSyncRecord(table_name);
    }
  }

  public static void addDelRule(String table_name, String rule) {
    if (rule.isEmpty())
      rule = "1=1";
    DelRule.put(table_name, rule);
    if (!DB.checkExists("sync", String.format("table_name='%s'", table_name))) {
      addSyncRecord(table_name);
    }
  }

  /**
   * Registers one rule for all three steps.
   */
  static void addRule(String table_name, String rule) {
    addGetRule(table_name, rule);
    addPutRule(table_name, rule);
    addDelRule(table_name, rule);
  }

  public static void updateLastSync(String table_name, String last_sync) {
    String sql = String.format("UPDATE sync SET last_sync='%s' WHERE table_name='%s'", last_sync, table_name);
    DB.exec(sql);
  }

  public static void updateLastSync(String table_name) {
    updateLastSync(table_name, Util.getNow());
  }

  /**
   * All listed tables get the same timestamp, taken once before the loop.
   */
  public static void updateLastSync(ArrayList arr) {
    String last_sync = Util.getNow();
    for (int i = 0; i < arr.size(); i++) {
      String table_name = (String) arr.get(i);
      updateLastSync(table_name, last_sync);
    }
  }

  public static void updateLastSyncAll(String last_sync) {
    String sql = String.format("UPDATE sync SET last_sync='%s' ", last_sync);
    DB.exec(sql);
  }

  public static void updateLastSyncAll() {
    updateLastSyncAll(Util.getNow());
  }

  public static String getLastSync(String table_name) {
    return DB.getOne(String.format("SELECT last_sync FROM sync WHERE table_name='%s'", table_name));
  }

  /**
   * Returns false on an empty reply or on any exception while applying rows; tables lacking
   * updated_at are neither requested nor stamped.
   */
  public static boolean getTableData(boolean updateLastSync) {
    //Get table data from server by rule and last_sync, save to local db
    ArrayList arr = new ArrayList();
    ArrayList tables = new ArrayList();
    Set keys = GetRule.keySet();
    Iterator iterator = keys.iterator();
    while (iterator.hasNext()) {
      String table_name = (String) iterator.next();
      String rule = (String) GetRule.get(table_name);
      //no 'updated_at' field do not sync
      if (!DB.containsField(table_name, "updated_at")) {
        Util.log(String.format("TABLE: %s NO 'updated_at' column", table_name));
        continue;
      }
      tables.add(table_name);

      String last_sync = getLastSync(table_name);
      // A table with no sync row is asked for from INIT_DATETIME.
      if (last_sync == null) last_sync = INIT_DATETIME;
      if (AlwaysSync.contains(table_name)) last_sync = INIT_DATETIME;

      Hashtable h = new Hashtable();
      h.put("table", table_name);
      h.put("rule", rule);
      h.put("last_sync", last_sync);
      arr.add(h);
    }
    // The request is a JSON array of objects holding table, rule and last_sync.
    String d = Util.toJSONArray(arr).toString();
    String url = getURL(SYNC_GET_URI);
    Util.log(url);
    String s = Util.httpPost(url, d).trim();
    Util.log(s);
    if (s.equals("")) return false;

    try {
      JSONArray j = Util.toJSONArray(s);
      arr = Util.toArrayList(j);
      for (int i = 0; i < arr.size(); i++) {
        Hashtable h = (Hashtable) arr.get(i);
        String table_name = (String) h.get("table");
        ArrayList rows = (ArrayList) h.get("rows");
        ArrayList ids = new ArrayList();
        for (int k = 0; k < rows.size(); k++) {
          Hashtable row = (Hashtable) rows.get(k);
          String _id = (String) row.get("id");
          // Rows without an id are skipped; an empty id is still applied but not added to the
          // exclusion list.
          if (_id == null) continue;
          if (!_id.isEmpty()) ids.add(_id);
          // Overwrite updated_at with LAST_SYNC
          if (OVERWRITE_UPDATED_AT) {
            String updated_at = (String) row.get("updated_at");
            // This string comparison orders times correctly only while both use the fixed-width
            // layout of INIT_DATETIME.
            if (updated_at.compareTo(LAST_SYNC) > 0) {
              Util.log(String.format("OVERWRITE %s with %s", updated_at, LAST_SYNC));
              row.put("updated_at", LAST_SYNC);
            }
          }
          //Check if the record exists or not
          Hashtable record = DB.getRecord(table_name, "id", _id);
          // A row whose id is not found locally is inserted; otherwise the local row is updated in
          // place.
          if (record == null) {
            Util.log(row);
            DB.insertRecord(table_name, row, false);
          } else
            DB.updateRecord(table_name, row);
        }
        // Replaces any earlier exclusion list for the table.
        if (ids.size() > 0)
          ExcludeId.put(table_name, ids);
      }
      if (updateLastSync)
        updateLastSync(tables);

      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private static Hashtable ExcludeId = new Hashtable();

  /**
   * Uploads rows whose updated_at is after last_sync, then applies the id mapping the server
   * returns.
   */
  public static boolean putTableData(boolean updateLastSync) {
    //Upload local db to server by rule and last_sync
    ArrayList arr = new ArrayList();
    ArrayList tables = new ArrayList();
    int all_rows = 0;
    Set keys = PutRule.keySet();
    Iterator iterator = keys.iterator();
    while (iterator.hasNext()) {
      String table_name = (String) iterator.next();
      String rule = (String) PutRule.get(table_name);
      if (!DB.containsField(table_name, "updated_at")) {
        Util.log(String.format("TABLE: %s NO 'updated_at' column", table_name));
        continue;
      }
      tables.add(table_name);
      String last_sync = getLastSync(table_name);
      if (last_sync == null) last_sync = INIT_DATETIME;
      // "0" keeps the NOT IN list valid when nothing is excluded, e.g. for a table with rule "1=1"
      // the query ends "AND id NOT IN (0) ORDER BY id DESC".
      String id = "0";
      if (ExcludeId.containsKey(table_name))
        id = Util.join((ArrayList) ExcludeId.get(table_name));

      String sql = String.format("SELECT * FROM [%s] WHERE %s AND updated_at > '%s'  AND id NOT IN (%s) ORDER BY id DESC",
          table_name, rule, last_sync, id);
      ArrayList rows = DB.getAll(sql);
      all_rows += rows.size();

      Hashtable h = new Hashtable();
      h.put("table", table_name);
      h.put("rows", rows);
      arr.add(h);
    }
    // With nothing to upload, no request is made and the step counts as a success.
    if (all_rows == 0) {
      Util.log("No Put Records");
      if (updateLastSync)
        updateLastSync(tables);
      return true;
    }

    String d = Util.toJSONArray(arr).toString();
    String url = getURL(SYNC_PUT_URI);
    Util.log(url);
    Util.log(d);
    String s = Util.httpPost(url, d).trim();
    Util.log(s);
    if (s == null || s.equals("")) return false;

    try {
      JSONArray j = Util.toJSONArray(s);
      arr = Util.toArrayList(j);
      // Each reply item carries table, old_id and new_id.
      updateTableId(arr);
      if (updateLastSync)
        updateLastSync(tables);
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Sends rows whose deleted_at is after last_sync and applies the server's delete reply; tables
   * lacking deleted_at are skipped.
   */
  public static boolean delTableData(boolean updateLastSync) {

    ArrayList arr = new ArrayList();
    ArrayList tables = new ArrayList();

    Set keys = DelRule.keySet();
    Iterator iterator = keys.iterator();
    while (iterator.hasNext()) {
      String table_name = (String) iterator.next();
      String rule = (String) DelRule.get(table_name);
      if (!DB.containsField(table_name, "deleted_at")) {
        Util.log(String.format("TABLE: %s NO 'deleted_at' column", table_name));
        continue;
      }
      tables.add(table_name);

      String last_sync = getLastSync(table_name);
      if (last_sync == null) last_sync = INIT_DATETIME;
      Hashtable h = new Hashtable();

      // The simple form sends only joined ids; the other form sends id and deleted_at for each
      // row.
      if (SIMPLE_DELETE) {
        ArrayList a = DB.getCol(String.format("SELECT id FROM [%s] WHERE %s AND deleted_at > '%s' ", table_name, rule, last_sync));
        h.put("id", Util.join(a));
      } else {
        String sql = String.format("SELECT id,deleted_at FROM [%s] WHERE %s AND deleted_at > '%s' ", table_name, rule, last_sync);
        ArrayList rows = DB.getAll(sql);
        JSONArray jsonarr = Util.toJSONArray(rows);
        h.put("rows", jsonarr);
      }
      h.put("table", table_name);
      h.put("rule", rule);
      h.put("last_sync", last_sync);
      arr.add(h);

    }
    String d = Util.toJSONArray(arr).toString();
    String url = getURL(SYNC_DEL_URI);
    Util.log(url);
    Util.log(d);
    String s = Util.httpPost(url, d).trim();
    Util.log(s);
    // Only a non-empty reply that parses and applies without an exception gives true.
    if (s == null || s.equals("")) return false;

    try {
      JSONArray j = Util.toJSONArray(s);
      arr = Util.toArrayList(j);
      deleteTableId(arr);

      if (updateLastSync)
        updateLastSync(tables);
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Sends every local table's field list; each reply item names a table, a type and SQL to run.
   */
  public static boolean syncTableSchema() {
    //send table fields to server and run the SQL scripts it returns
    ArrayList arr = new ArrayList();
    ArrayList tables = DB.getAllTable();
    for (int i = 0; i < tables.size(); i++) {
      String table_name = (String) tables.get(i);
      Hashtable h = new Hashtable();
      h.put("table", table_name);
      ArrayList fields = DB.getTableFields(table_name);
      h.put("fields", Util.join(fields));
      arr.add(h);
    }
    String d = Util.toJSONArray(arr).toString();
    String url = getURL(SYNC_SCHEMA_URI);
    Util.log(url);
    String s = Util.httpPost(url, d).trim();
    Util.log(s);

    try {
      JSONArray j = Util.toJSONArray(s);
      ArrayList changes = Util.toArrayList(j);
      boolean schema_changed = false;
      for (int i = 0; i < changes.size(); i++) {
        Hashtable h = (Hashtable) changes.get(i);
        String table = (String) h.get("table");
        String type = (String) h.get("type");
        String sql = (String) h.get("sql");
        // Every returned script is run, but only create or alter types make the local schema be
        // parsed again.
        if (type.equals("create") || type.equals("alter")) schema_changed = true;
        // Scripts are split on ";" and run one statement at a time.
        ArrayList statements = Util.toArrayList(sql, ";");
        for (int k = 0; k < statements.size(); k++) {
          sql = (String) statements.get(k);
          DB.exec(sql);
        }
      }
      if (schema_changed) DB.parseSchema();
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Builds one UPDATE per reply item and runs them together, e.g. old_id "-3" and new_id "42" give
   * UPDATE [t] SET id=42 WHERE id=-3.
   */
  public static void updateTableId(ArrayList arr) {
    //update id from server
    ArrayList statements = new ArrayList();
    for (int i = 0; i < arr.size(); i++) {
      Hashtable h = (Hashtable) arr.get(i);
      String table_name = (String) h.get("table");
      String old_id = (String) h.get("old_id");
      String id = (String) h.get("new_id");
      String strSQL = String.format("UPDATE [%s] SET id=%s WHERE id=%s", table_name, id, old_id);
      statements.add(strSQL);
    }
    DB.exec(statements);
  }

  /**
   * An item with rows stamps each row's deleted_at; an item with only a non-empty id list deletes
   * those rows outright.
   */
  public static void deleteTableId(ArrayList arr) {
    //update deleted_at from server
    ArrayList statements = new ArrayList();
    for (int i = 0; i < arr.size(); i++) {
      Hashtable h = (Hashtable) arr.get(i);
      String table = (String) h.get("table");
      String id = (String) h.get("id");
      Object o = h.get("rows");
      ArrayList rows = new ArrayList();
      if (o != null) {
        if (o instanceof JSONArray) rows = Util.toArrayList((JSONArray) o);
        // The rows may arrive as a JSON array or already converted, so both forms are accepted.
        if (o instanceof ArrayList) rows = (ArrayList) o;
        for (int j = 0; j < rows.size(); j++) {
          Hashtable row = (Hashtable) rows.get(j);
          id = (String) row.get("id");
          String deleted_at = (String) row.get("deleted_at");
          String strSQL = String.format("UPDATE [%s] SET deleted_at='%s' WHERE id=%s", table, deleted_at, id);
          statements.add(strSQL);
        }
      } else if (id != null && !id.isEmpty()) {
        String strSQL = String.format("DELETE FROM [%s] WHERE id IN (%s)", table, id);
        statements.add(strSQL);
      }
    }
    DB.exec(statements);
  }

  /**
   * Type 1 runs get, put, delete; type 2 runs put, get, delete; any other type runs no step and
   * counts as success. The non-short-circuit & makes every step run even after one fails.
   */
  public static void syncTableData(final int type, boolean showptogress, final Handler handler) {
    final ProgressDialog dlg = showptogress ? Util.showProgress("", "正在連線同步資料中，請稍後") : null;
    if (dlg != null) dlg.setCancelable(false);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          // The schema result is ignored, so a failed schema sync does not stop the data steps.
          if (SYNC_SCHEMA) syncTableSchema();
          // Stamped before any step, so changes made while the run is in progress have later times
          // and are sent next time.
          LAST_SYNC = Util.getNow();

          boolean ok = true;
          switch (type) {
            case 1:
              ok = getTableData(false) & putTableData(false) & delTableData(false);
              break;
            case 2:
              ok = putTableData(false) & getTableData(false) & delTableData(false);
              break;
          }
          ExcludeId.clear(); //IMPORTANT: always clear ExcludeId after done
          if (ok) updateLastSyncAll(LAST_SYNC); //a failed step keeps last_sync, so its rows go again next time

          if (dlg != null) dlg.dismiss();
          // The handler gets an empty message with what 0 on both success and failure.
          if (handler != null) handler.sendEmptyMessage(0);
        } catch (Exception ex) {
          ex.printStackTrace();
          ExcludeId.clear();
          if (dlg != null) dlg.dismiss();
          if (handler != null) handler.sendEmptyMessage(0);
        }
      }
    };
    Thread t = new Thread(r);
    t.start();
  }

  public static void syncTableData(int type, boolean ShowProgress) {
    syncTableData(type, ShowProgress, null);
  }

  public static void syncTableData(int type) {
    syncTableData(type, false);
  }

  /**
   * Gives a new row an id one below the smallest id, or -1 when the smallest is not negative:
   * MIN(id) -4 gives -5, MIN(id) 12 gives -1, and an empty table gives -1.
   */
  public static long insertRecord(String table_name, Hashtable h) {
    String sql = String.format("SELECT MIN(id) FROM [%s]", table_name);
    String s = DB.getOne(sql);
    int _id = 0;
    if (s != null && !s.isEmpty()) {
      _id = Util.parseInt(s);
      if (_id > 0) _id = 0;
    }
    h.put("id", String.valueOf(_id - 1));
    h.put("updated_at", Util.getNow());
    return DB.insertRecord(table_name, h, false);
  }

  public static long updateRecord(String table_name, Hashtable h) {
    h.put("updated_at", Util.getNow());
    return DB.updateRecord(table_name, h);
  }

  /**
   * A negative id means the server has never seen the row, so it is removed locally; otherwise
   * deleted_at is stamped for delTableData to send.
   */
  public static long deleteRecord(String table_name, Hashtable h) {
    h.put("deleted_at", Util.getNow());
    String id = (String) h.get("id");
    if (Util.parseInt(id) < 0)
      return DB.deleteRecord(table_name, Util.parseInt(id));
    else
      return DB.updateRecord(table_name, h);
  }

  public static long deleteRecord(String table_name, String id) {
    Hashtable h = new Hashtable();
    h.put("id", id);
    return deleteRecord(table_name, h);
  }

  public static long deleteRecord(String table_name, long id) {
    return deleteRecord(table_name, String.valueOf(id));
  }
}
