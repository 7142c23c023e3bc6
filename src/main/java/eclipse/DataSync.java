/*
 * Keeps a local database in two-way sync with a server by posting JSON to endpoints built from
 * SERVER, the app name and SSL. Callers run init, log in, then register per-table SQL rules, which
 * also create a per-user bookkeeping row in the sync table holding last_sync and min_id.
 * syncTableData and syncInBackground run the get, put and delete steps on a worker thread; each
 * step builds rows from those rules and last_sync, posts them, and applies the server's reply
 * locally. The steps share static state: the SYNCING flag lets one step run at a time, and
 * LAST_SYNC and ExcludeId carry values from one step to the next. Records inserted locally get
 * negative ids from getMinId; the put step sends them, and the ids the server returns replace
 * them.
 */
package eclipse;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

public class DataSync {
    public static Hashtable GetRule = new Hashtable(); // K:<table_name> V:<rule_sql>
    /**
     * Same shape as GetRule: table name to a SQL WHERE fragment, here choosing which local rows
     * putTableData sends.
     */
    public static Hashtable PutRule = new Hashtable();
    /**
     * Table name to the WHERE fragment sent by delTableData; it also filters the ids read in
     * soft-delete mode.
     */
    public static Hashtable DelRule = new Hashtable();
    /**
     * Table name to the column holding a file path; uploadTableFile uploads files only for tables
     * that have an entry here.
     */
    public static Hashtable UploadField = new Hashtable();
    /**
     * Table name to a comma-separated list of child tables; updateTableId rewrites their
     * <table>_id column when the parent gets a server id.
     */
    public static Hashtable ChildTables = new Hashtable();

    /**
     * Tables listed here are always requested with INIT_DATETIME as last_sync, so the server is
     * asked for every matching row on each get, whatever time is stored.
     */
    public static ArrayList AlwaysGet = new ArrayList();
    /**
     * Tables listed here are put in full (rule plus exclusions) on every put, ignoring updated_at
     * and last_sync.
     */
    public static ArrayList AlwaysPut = new ArrayList();
    /**
     * Tables listed here are emptied before the first row of a get reply is written, then filled
     * by plain inserts with no lookup by id.
     */
    public static ArrayList TruncateFirst = new ArrayList();

    /**
     * Table name to an ArrayList of ids just received by a full get; the put step skips them so
     * they are not sent back, and syncTableData clears the map when it finishes.
     */
    public static Hashtable ExcludeId = new Hashtable();

    public static String VERSION = "20200613";
    /**
     * Starting last_sync for new sync rows and the fallback when none is stored. Times are
     * compared as strings in SQL and with compareTo, so the order holds only while every stamp
     * uses the same fixed-width format.
     */
    public static String INIT_DATETIME = "1970-01-01 00:00:00";
    /**
     * Device time taken at the start of the latest step; steps write it to last_sync and use it to
     * clamp updated_at.
     */
    public static String LAST_SYNC = "";

    public static String TEXT_SYNC = "正在連線同步資料中，請稍後";
    /**
     * Formatted with the 1-based file number and the total, e.g. the second of five files gives
     * (2/5).
     */
    public static String TEXT_UPLOAD = "正在上傳檔案(%d/%d)，請稍後";

    public static String SERVER = "";
    public static String LOGIN_URI = ""; // /<your_webapp>/public/datasync/login/
    public static String SYNC_GET_URI = ""; // /<your_webapp>/public/datasync/get/
    public static String SYNC_PUT_URI = ""; // /<your_webapp>/public/datasync/put/
    public static String SYNC_DELETE_URI = ""; // /<your_webapp>/public/datasync/delete/
    public static String SYNC_SCHEMA_URI = ""; // /<your_webapp>/public/datasync/schema/
    public static String SYNC_UPLOAD_URI = ""; // /<your_webapp>/public/datasync/upload/
    public static boolean SSL = false; // true => https://SERVER/xxx ; false => http://SERVER/xxx

    /**
     * Put unquoted into SQL filters, so every sync and sync_delete row is scoped to this user.
     */
    public static String SYNC_USER_ID = "0";
    /**
     * Appended verbatim after the URI by getURL, on every request.
     */
    public static String EXTRA_PARAMS = "";
    public static int SYNC_DELETE_TYPE = 2; // 0:direct delete 1:soft delete (deleted_at) 2:sync_delete table
    public static boolean SYNC_SCHEMA = false; // get new schema from server before syncing data
    /**
     * When true, server updated_at values later than LAST_SYNC are replaced by LAST_SYNC before
     * rows are stored.
     */
    public static boolean OVERWRITE_UPDATED_AT = true;
    /**
     * Chooses between sending only joined ids (true) and id plus deleted_at rows (false) in
     * delTableData.
     */
    public static boolean SIMPLE_DELETE = false;
    public static boolean IsLogin = false;

    /**
     * When true, each login and sync step returns at once (false or 0) without taking SYNCING or
     * touching the network.
     */
    public static boolean SUSPEND = false;
    /**
     * Taken inside a lock on DataSync.class by each of the four step methods and cleared in their
     * finally block; the volatile write lets a thread waiting in the loop see the release without
     * the lock.
     */
    public static volatile boolean SYNCING = false; // same time just only one datasync
    /**
     * Raw trimmed body of the last get, put or delete reply.
     */
    public static String Result;
    public static ArrayList ResultGet;
    public static ArrayList ResultPut;
    public static ArrayList ResultDel;

    /**
     * Progress dialog shown by syncTableData; null when loading is off, and every use checks for
     * null.
     */
    public static ProgressDialog dlg;

    /**
     * Creates the sync and sync_delete tables if they are missing, then sets the server and URIs.
     * It must run before any add*Rule call, since those read and insert into sync.
     */
    public static void init(String host, String app) {
        ArrayList tables = DB.getAllTable();
        boolean has_init_table = false;
        if (!tables.contains("sync")) {
            DB.exec("CREATE TABLE [sync]( [id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, [user_id] INTEGER DEFAULT 0,[table] TEXT DEFAULT NULL, [min_id] INTEGER DEFAULT 0, [last_sync] TEXT DEFAULT NULL);");
            has_init_table = true;
        }
        if (!tables.contains("sync_delete")) {
            DB.exec("CREATE TABLE [sync_delete]([id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,[user_id] INTEGER DEFAULT 0,[table] TEXT DEFAULT NULL,[delete_id] INTEGER DEFAULT NULL,[deleted_at] TEXT DEFAULT NULL);");
            has_init_table = true;
        }
        // The schema is reparsed only when a table was created, so DB knows the new tables.
        if (has_init_table) {
            DB.parseSchema(); // set internal schema
        }

        SERVER = host;
        setURI(app);
    }

    /**
     * Builds every endpoint under one app path; for app "shop" the get URI is
     * "/shop/public/datasync/get/".
     */
    public static void setURI(String app) {
        LOGIN_URI = String.format("/%s/public/datasync/login/", app);
        SYNC_GET_URI = String.format("/%s/public/datasync/get/", app);
        SYNC_PUT_URI = String.format("/%s/public/datasync/put/", app);
        SYNC_DELETE_URI = String.format("/%s/public/datasync/delete/", app);
        SYNC_SCHEMA_URI = String.format("/%s/public/datasync/schema/", app);
        SYNC_UPLOAD_URI = String.format("/%s/public/datasync/upload/", app);
    }

    /**
     * Prefixes the credential with its scheme and a space; only the scheme is logged, not the
     * credential.
     */
    public static void setAuthorization(String auth_type, String str) { // auth_type = Bearer , Basic ...
        Util.AUTHORIZATION = auth_type + " " + str;
        Util.log("Authorization: " + auth_type);
    }

    public static void setAuthorizationJWT(String token) {
        setAuthorization("Bearer", token);
    }

    /**
     * Sends user, password hash and type to the login endpoint. Only the jwt type can succeed: the
     * reply counts as a token when it has exactly two dots, and any other type returns false after
     * the request.
     */
    public static boolean login(String user, String pwd, String type) {
        if (SUSPEND) return false;

        String url = getURL(LOGIN_URI);
        Hashtable data = new Hashtable();
        data.put("user", user);
        if (pwd.length() == 32) { // Already md5
            data.put("password", pwd);
        } else {
            data.put("password", Util.md5(pwd));
        }
        data.put("type", type);
        Util.log(url);
        String result = Util.getURL(url, data);
        if (result != null && !result.isEmpty()) {
            if (type.equals("jwt")) {
                // Dot count is the length lost by removing dots; for "a.b.c", 5 - 3 = 2, so it is
                // taken as a token.
                if ((result.length() - result.replace(".", "").length()) == 2) { // fetch 'token'  via jwt
                    setAuthorizationJWT(result);
                    IsLogin = true;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean login(String user, String pwd) {
        return login(user, pwd, "jwt");
    }

    /**
     * Scheme from SSL, then SERVER, the URI and EXTRA_PARAMS, joined with no separators, so SERVER
     * must not end in a slash and the URIs start with one.
     */
    public static String getURL(String uri) {
        String r = SSL?"https://":"http://";
        return String.format("%s%s%s%s", r,SERVER,uri,EXTRA_PARAMS);
    }

    /**
     * Creates the bookkeeping row for one table with last_sync at INIT_DATETIME, so the first sync
     * covers all rows; min_id starts at the column default of 0. The [table] key is bracketed
     * because table is an SQL keyword.
     */
    public static void addSyncRecord(String table) {
        Hashtable r = new Hashtable();
        r.put("user_id", SYNC_USER_ID);
        r.put("[table]", table);
        r.put("last_sync", INIT_DATETIME);
        DB.insertRecord("sync", r);
    }

    /**
     * Records a hard-deleted id with the current time; delTableData in mode 2 later sends it when
     * that time is past the table's last_sync.
     */
    public static void addSyncDeleteRecord(String table, String id) {
        Hashtable r = new Hashtable();
        r.put("user_id", SYNC_USER_ID);
        r.put("[table]", table);
        r.put("delete_id", id);
        r.put("deleted_at", Util.getNow2());
        DB.insertRecord("sync_delete", r);
    }

    /**
     * An empty rule becomes "1=1" so the "WHERE rule AND ..." queries stay valid. A second call
     * replaces the rule, and the sync row is created only once per user and table.
     */
    public static void addGetRule(String table, String rule) {
        if (rule.isEmpty()) rule = "1=1";
        GetRule.put(table, rule);
        if (!DB.checkExists("sync", String.format("user_id=%s AND [table]='%s'", SYNC_USER_ID, table))) {
            addSyncRecord(table);
        }
    }

    public static void addPutRule(String table, String rule) {
        if (rule.isEmpty()) rule = "1=1";
        PutRule.put(table, rule);
        if (!DB.checkExists("sync", String.format("user_id=%s AND [table]='%s'", SYNC_USER_ID, table))) {
            addSyncRecord(table);
        }
    }

    public static void addDelRule(String table, String rule) {
        if (rule.isEmpty()) rule = "1=1";
        DelRule.put(table, rule);
        if (!DB.checkExists("sync", String.format("user_id=%s AND [table]='%s'", SYNC_USER_ID, table))) {
            addSyncRecord(table);
        }
    }

    /**
     * Any mode other than get, put, del or delete is ignored.
     */
    public static void addRule(String mode, String table, String rule) {
        if ("get".equals(mode))  addGetRule(table, rule);
        else if ("put".equals(mode)) addPutRule(table, rule);
        else if ("del".equals(mode) || "delete".equals(mode)) addDelRule(table, rule);
    }

    public static void addRule(String table, String rule) { // three modes same rule
        addGetRule(table, rule);
        addPutRule(table, rule);
        addDelRule(table, rule);
    }

    public static void addUploadField(String table, String field) { // field holding the file path to upload after put
        UploadField.put(table, field);
    }

    // child tables (comma separated) whose <own_table>_id column follows the new id after put
    // e.g. 'app_table_data',"app_table_data_image,app_table_data_prcie"
    public static void addChildTables(String own_table, String child_tables) {
        ChildTables.put(own_table, child_tables);
    }

    /**
     * Stores last_sync for one table of the current user; a table with no sync row is left
     * unchanged.
     */
    public static void updateLastSync(String table, String last_sync) {
        DB.exec(String.format("UPDATE sync SET last_sync='%s' WHERE user_id=%s AND [table]='%s'", last_sync, SYNC_USER_ID, table));
    }

    /**
     * A null or empty time falls back to the current time, then each listed table is updated in
     * turn.
     */
    public static void updateLastSyncArray(ArrayList tables, String last_sync) {
        if (last_sync == null || last_sync.isEmpty())
            last_sync = Util.getNow2();
        for (int i = 0; i < tables.size(); i++) {
            String table = (String) tables.get(i);
            updateLastSync(table, last_sync);
        }
    }

    /**
     * Same fallback as updateLastSyncArray, but updates every sync row of the current user in one
     * statement.
     */
    public static void updateLastSyncAll(String last_sync) {
        if (last_sync == null || last_sync.isEmpty())
            last_sync = Util.getNow2();
        DB.exec(String.format("UPDATE sync SET last_sync='%s' WHERE user_id=%s", last_sync, SYNC_USER_ID));
    }

    /**
     * Returns the stored time for this user and table; callers treat null as INIT_DATETIME.
     */
    public static String getLastSync(String table) {
        return DB.getOne(String.format("SELECT last_sync FROM sync WHERE user_id=%s AND [table]='%s'", SYNC_USER_ID, table));
    }

    /**
     * Sends each get rule with its last_sync and writes the returned rows locally. It returns the
     * number of rows written, 0 when suspended, and -1 when no rules exist, the reply is empty or
     * not JSON, or parsing fails. is_auto decides whether it stores last_sync itself or leaves
     * that to syncTableData and fills ExcludeId instead.
     */
    public static int getTableData(boolean is_auto, String filter_table) { // get server data to smartphone
        if (SUSPEND) return 0;
        synchronized (DataSync.class) { // wait for and take the flag in one step
            while (SYNCING) {
                Util.sleep(100);
            }
            SYNCING = true;
        }
        try {
            if (GetRule.size() == 0) return -1;
            // Taken before the request, so local edits made while it runs get a later updated_at
            // and are still newer than last_sync.
            LAST_SYNC = Util.getNow2(); // this time is on smartphone

            String url;
            ArrayList rule_array = new ArrayList();
            ArrayList rule_table = new ArrayList();
            for (Object key : GetRule.keySet()) {
                String table = (String) key;
                String rule = (String) GetRule.get(key);

                // An empty filter keeps every table; otherwise only the named one is requested.
                if (!filter_table.isEmpty() && !table.equals(filter_table)) {
                    continue;
                }
                // Tables without updated_at are skipped, since both the clamping below and put
                // selection depend on that column.
                if (!DB.containsField(table, "updated_at")) {
                    Util.log(String.format("TABLE: %s NO 'updated_at' COLUMN", table));
                    continue;
                }
                rule_table.add(table);
                String last_sync = getLastSync(table);
                if (last_sync == null) {
                    last_sync = INIT_DATETIME;
                }
                if (AlwaysGet.contains(table)) {
                    last_sync = INIT_DATETIME;
                }
                Hashtable x = new Hashtable();
                x.put("table", table);
                x.put("rule", rule);
                x.put("last_sync", last_sync);
                rule_array.add(x);
            }
            // Request body is a JSON array of {table, rule, last_sync}; with every table filtered
            // out it is an empty array.
            JSONArray j = Util.toJSONArray(rule_array);
            String data = j.toString();
            url = getURL(SYNC_GET_URI);
            Util.log(url);
            String ret = Util.httpPost(url, data).trim();
            Util.log(ret);
            Result = ret;
            int rows = 0;
            // Reached when the trimmed reply is empty.
            if (ret == null || ret.equals("")) {
                return -1;
            } else if (Util.isJSONValid(ret)) {
                ArrayList truncated = new ArrayList();
                try {
                    j = Util.toJSONArray(ret);
                    ArrayList a = Util.toArrayList(j);
                    ResultGet = a;
                    for (int i = 0; i < a.size(); i++) {
                        Hashtable x = (Hashtable) a.get(i);
                        String table = (String) x.get("table");
                        // Each reply entry carries a table name and its rows, each row a map from
                        // column to string.
                        ArrayList rs = (ArrayList) x.get("rows");
                        ArrayList ids = new ArrayList();
                        for (int k = 0; k < rs.size(); k++) {
                            Hashtable r = (Hashtable) rs.get(k);
                            String id = (String) r.get("id");
                            // Rows without an id are neither written nor counted.
                            if (id == null) continue;
                            if (!id.isEmpty()) ids.add(id);

                            if (OVERWRITE_UPDATED_AT) {
                                String update_at = (String) r.get("updated_at");
                                // String comparison of same-format stamps; for a server value of
                                // 10:05 and a LAST_SYNC of 10:00 the row is stored with 10:00, so
                                // once last_sync is set to LAST_SYNC the test updated_at >
                                // last_sync fails and the row is not put back.
                                if (update_at.compareTo(LAST_SYNC) > 0) { // overwrite server time newer than smartphone time
                                    Util.log(String.format("OVERWRITE %s with %s", update_at, LAST_SYNC));
                                    r.put("updated_at", LAST_SYNC);
                                }
                            }
                            // Truncation happens once per table per call and only when the reply
                            // has at least one row for it, so an empty reply keeps the old rows.
                            if (TruncateFirst.contains(table) && !truncated.contains(table)) {
                                truncated.add(table);
                                DB.truncateTable(table);
                            }
                            if (TruncateFirst.contains(table)) {
                                DB.insertRecord(table, r, false);
                                rows++;
                                continue;
                            }
                            // Upsert by id: insert when no local row has it, else update it with
                            // the server values.
                            Hashtable record = DB.getRecord(table, "id", id);
                            if (record == null) {
                                Util.log(r);
                                DB.insertRecord(table, r, false);
                            } else {
                                DB.updateRecord(table, r);
                            }
                            rows++;
                        }
                        if (ids.size() > 0 && !is_auto) ExcludeId.put(table, ids); // exclude from the next put of this full sync
                    }
                    // update last sync
                    if (a.size() > 0 && is_auto) {
                        // In auto mode last_sync is stored only when the reply had entries, using
                        // the time taken before the request.
                        updateLastSyncArray(rule_table, LAST_SYNC);
                    }
                    return rows;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when the reply is not valid JSON or applying it threw.
            return -1;
        } finally {
            // release flag
            SYNCING = false;
        }
    }

    /**
     * Sends local rows that are new or changed since last_sync, then applies the server's id
     * mapping and uploads files. It returns the number of rows sent, 0 when suspended or nothing
     * to send, and -1 when no rules exist or the reply is missing, invalid or fails to apply.
     */
    public static int putTableData(boolean is_auto, String filter_table) { // smartphone provide server
        if (SUSPEND) return 0;
        synchronized (DataSync.class) { // wait for and take the flag in one step
            while (SYNCING) {
                Util.sleep(100);
            }
            SYNCING = true;
        }
        try {
            if (PutRule.size() == 0) return -1;
            LAST_SYNC = Util.getNow2(); // this time is on smartphone
            String url;
            ArrayList rule_array = new ArrayList();
            ArrayList rule_table = new ArrayList();
            int records = 0;
            for (Object key : PutRule.keySet()) {
                String table = (String) key;
                String rule = (String) PutRule.get(key);
                if (!filter_table.isEmpty() && !table.equals(filter_table)) {
                    continue;
                }
                if (!DB.containsField(table, "updated_at")) {
                    Util.log(String.format("TABLE: %s NO 'updated_at' COLUMN", table));
                    continue;
                }
                rule_table.add(table);
                String last_sync = getLastSync(table);
                if (last_sync == null) {
                    last_sync = INIT_DATETIME;
                }

                // With no exclusions the list is "0", which keeps "id NOT IN (...)" valid.
                String exclude_ids = "0";
                if (ExcludeId.containsKey(table)) {
                    exclude_ids = Util.join((ArrayList) ExcludeId.get(table));
                }

                ArrayList rows;
                if (AlwaysPut.contains(table)) {
                    rows = DB.getAll(String.format("SELECT * FROM [%s] WHERE %s AND id NOT IN (%s) ORDER BY id DESC", table, rule, exclude_ids));
                } else if (rule.contains("id IN")) {
                    rows = DB.getAll(String.format("SELECT * FROM [%s] WHERE %s AND id NOT IN (%s) ORDER BY id DESC", table, rule, exclude_ids));
                } else {
                    // Changed rows are those with updated_at after last_sync; a negative id marks
                    // a row the server has not seen yet.
                    rows = DB.getAll(String.format("SELECT * FROM [%s] WHERE %s AND (updated_at > '%s' OR id < 0)  AND id NOT IN (%s) ORDER BY id DESC", table, rule, last_sync, exclude_ids));
                }
                records += rows.size();

                Hashtable x = new Hashtable();
                x.put("table", table);
                x.put("rows", rows);
                rule_array.add(x);
            }
            // Nothing is posted when no row matched; in auto mode the tables still get the new
            // last_sync.
            if (records == 0) {
                Util.log("No Put Records");
                if (is_auto) updateLastSyncArray(rule_table, LAST_SYNC);
                return 0;
            }

            JSONArray j = Util.toJSONArray(rule_array);
            String data = j.toString();
            url = getURL(SYNC_PUT_URI);
            Util.log(url);
            Util.log(data);
            String ret = Util.httpPost(url, data).trim();
            Util.log(ret);
            Result = ret;
            // The trimmed reply must be non-empty JSON before any local change is made.
            if (ret == null || ret.equals("") || !Util.isJSONValid(ret)) {
                return -1;
            }
            try {
                j = Util.toJSONArray(ret);
                ArrayList a = Util.toArrayList(j);
                // The reply is a list of {table, old_id, new_id}. Ids are rewritten before files
                // are uploaded, because uploadTableFile reads each row by its new_id.
                ResultPut = a;
                // after put update table ids and upload files
                updateTableId(a);
                if (is_auto) updateLastSyncArray(rule_table, LAST_SYNC);
                if (UploadField.size() > 0) uploadTableFile(a);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // Counts rows sent, not rows the server accepted.
            return records;
        } finally {
            SYNCING = false;
        }
    }

    /**
     * Reports local deletions since last_sync and applies the deletions the server returns. It
     * returns 1 on success, 0 when suspended, and -1 when no rules exist or the reply is missing,
     * invalid or fails to apply.
     */
    public static int delTableData(boolean is_auto, String filter_table) {
        if (SUSPEND) return 0;
        synchronized (DataSync.class) { // wait for and take the flag in one step
            while (SYNCING) {
                Util.sleep(100);
            }
            SYNCING = true;
        }
        try {
            if (DelRule.size() == 0) return -1;
            LAST_SYNC = Util.getNow2();
            String url;
            ArrayList rule_array = new ArrayList();
            ArrayList rule_table = new ArrayList();
            for (Object key : DelRule.keySet()) {
                String table = (String) key;
                String rule = (String) DelRule.get(key);
                if (!filter_table.isEmpty() && !table.equals(filter_table)) {
                    continue;
                }
                rule_table.add(table);
                String last_sync = getLastSync(table);
                if (last_sync == null) {
                    last_sync = INIT_DATETIME;
                }
                Hashtable x = new Hashtable();

                // Sends ids joined into one string under "id"; mode 1 reads soft-deleted rows of
                // the table, mode 2 reads sync_delete for this user and table.
                if (SIMPLE_DELETE) { // delete by ids
                    if (SYNC_DELETE_TYPE == 1) {
                        ArrayList ids = DB.getCol(String.format("SELECT id FROM [%s] WHERE %s AND deleted_at > '%s' ", table, rule, last_sync));
                        x.put("id", Util.join(ids));
                    } else if (SYNC_DELETE_TYPE == 2) {
                        ArrayList ids = DB.getCol(String.format("SELECT delete_id  FROM sync_delete WHERE user_id=%s AND [table]='%s' AND deleted_at > '%s' ", SYNC_USER_ID, table, last_sync));
                        x.put("id", Util.join(ids));
                    }
                } else { // delete by rows
                    // Sends "rows" of {id, deleted_at}; they are added only if the source table
                    // has deleted_at.
                    if (SYNC_DELETE_TYPE == 1) { // soft delete
                        if (DB.containsField(table, "deleted_at")) {
                            ArrayList rows = DB.getAll(String.format("SELECT id,deleted_at FROM [%s] WHERE %s AND deleted_at > '%s' ", table, rule, last_sync));
                            JSONArray j = Util.toJSONArray(rows);
                            x.put("rows", j);
                        }
                    } else if (SYNC_DELETE_TYPE == 2) {
                        if (DB.containsField("sync_delete", "deleted_at")) {
                            ArrayList rows = DB.getAll(String.format("SELECT delete_id AS id,deleted_at FROM sync_delete WHERE user_id=%s AND [table]='%s' AND deleted_at > '%s' ", SYNC_USER_ID, table, last_sync));
                            JSONArray j = Util.toJSONArray(rows);
                            x.put("rows", j);
                        }
                    }
                }
                // Every entry carries table, rule and last_sync; in delete mode 0 it carries
                // nothing else.
                x.put("table", table);
                x.put("rule", rule);
                x.put("last_sync", last_sync);
                rule_array.add(x);
            }

            JSONArray j = Util.toJSONArray(rule_array);
            String data = j.toString();

            url = getURL(SYNC_DELETE_URI);
            Util.log(url);
            Util.log(data);
            String ret = Util.httpPost(url, data).trim();
            Util.log(ret);
            Result = ret;
            if (ret == null || ret.equals("") || !Util.isJSONValid(ret)) {
                return -1;
            }
            try {
                j = Util.toJSONArray(ret);
                ArrayList a = Util.toArrayList(j);
                ResultDel = a;
                // Applied before last_sync is stored, so a failure here keeps the old time and the
                // same deletions are read again next time.
                deleteTableId(a);
                if (is_auto) updateLastSyncArray(rule_table, LAST_SYNC);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // Any valid reply counts as success, however many rows it removed.
            return 1;
        } finally {
            SYNCING = false;
        }
    }

    /**
     * Posts each local table's name and joined field list, then runs the SQL the server returns.
     * It returns the number of reply entries, 0 when suspended, or -1 when the reply cannot be
     * parsed or a statement throws.
     */
    public static int syncTableSchema() {
        if (SUSPEND) return 0;
        synchronized (DataSync.class) { // wait for and take the flag in one step
            while (SYNCING) {
                Util.sleep(100);
            }
            SYNCING = true;
        }
        try {
            ArrayList j = new ArrayList();
            ArrayList table_array = DB.getAllTable();
            for (int i = 0; i < table_array.size(); i++) {
                String table = (String) table_array.get(i);
                Hashtable x = new Hashtable();
                x.put("table", table);
                x.put("fields", Util.join(DB.getTableFields(table)));
                j.add(x);
            }
            JSONArray arr = Util.toJSONArray(j);
            String data = arr.toString();

            String url = getURL(SYNC_SCHEMA_URI);
            Util.log(url);
            String ret = Util.httpPost(url, data).trim();
            Util.log(ret);
            try {
                arr = Util.toJSONArray(ret);
                ArrayList r = Util.toArrayList(arr);
                boolean ok = false;
                for (int i = 0; i < r.size(); i++) {
                    Hashtable x = (Hashtable) r.get(i);
                    String table = (String) x.get("table");
                    String type = (String) x.get("type");
                    String sql = (String) x.get("sql");
                    // The SQL runs whatever the type; the type only decides whether the schema is
                    // reparsed.
                    if (type.equals("create")) ok = true;
                    else if (type.equals("alter")) ok = true;
                    // Each entry's sql may hold several statements split on semicolons, run one by
                    // one in order.
                    ArrayList sql_array = Util.toArrayList(sql, ";");
                    for (int k = 0; k < sql_array.size(); k++) {
                        DB.exec((String) sql_array.get(k));
                    }
                }
                // Reparsed once after all statements, and only when a create or alter came back.
                if (ok) DB.parseSchema();
                return r.size();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } finally {
            SYNCING = false;
        }
    }

    /**
     * Rewrites local ids to server ids and carries them into child tables. For table order with
     * old -3 and new 57 it queues "UPDATE [order] SET id=57 WHERE id=-3", and for child order_item
     * "UPDATE [order_item] SET order_id=57 WHERE order_id=-3".
     */
    public static void updateTableId(ArrayList a) { // update smartphone table ,likely when put
        ArrayList exec_array = new ArrayList();
        for (int i = 0; i < a.size(); i++) {
            Hashtable x = (Hashtable) a.get(i);
            String table = (String) x.get("table");
            String old_id = (String) x.get("old_id");
            String new_id = (String) x.get("new_id");
            // Entries where the server kept the id need no statement.
            if (!old_id.equals(new_id)) {
                exec_array.add(String.format("UPDATE [%s] SET id=%s WHERE id=%s", table, new_id, old_id));
                String v = (String) ChildTables.get(table);
                if (v != null) {
                    ArrayList child_tables = Util.toArrayList(v);
                    for (int k = 0; k < child_tables.size(); k++) {
                        String child_table = (String) child_tables.get(k);
                        // The foreign key column is always the parent name plus "_id".
                        String child_table_id = table + "_id";
                        exec_array.add(String.format("UPDATE [%s] SET %s=%s WHERE %s=%s", child_table, child_table_id, new_id, child_table_id, old_id));
                    }
                }
            }
        }
        // All statements go to DB together after the loop, in the order queued.
        DB.exec(exec_array);
    }

    /**
     * Maps "<table>_<old_id>" to new_id, e.g. "order_-3" to "57", for callers that need to look up
     * a new id.
     */
    public static Hashtable getUpdateTableId(ArrayList a) {
        Hashtable r = new Hashtable();
        for (int i = 0; i < a.size(); i++) {
            Hashtable x = (Hashtable) a.get(i);
            String table = (String) x.get("table");
            String old_id = (String) x.get("old_id");
            String new_id = (String) x.get("new_id");
            r.put(String.format("%s_%s", table, old_id), new_id);
        }
        return  r;
    }

    /**
     * Uploads the file named in each put row's UploadField column and returns how many uploads the
     * server answered with "1". It runs on the calling thread, one file at a time, posting
     * progress text to the dialog on the main thread.
     */
    public static int uploadTableFile(ArrayList a) { // forward file when put
        int rows = 0;
        String url = getURL(SYNC_UPLOAD_URI);
        final ArrayList upload_array = new ArrayList();
        for (int i = 0; i < a.size(); i++) {
            Hashtable x = (Hashtable) a.get(i);
            String table = (String) x.get("table");
            String old_id = (String) x.get("old_id");
            String new_id = (String) x.get("new_id");
            if (UploadField.containsKey(table)) {
                String field = (String) UploadField.get(table);
                String files = DB.getOne(String.format("SELECT [%s] FROM [%s] WHERE id=%s", field, table, new_id));
                // Only values with a dot that are not http or https URLs are treated as local
                // files.
                if (files != null && files.contains(".") && !files.startsWith("http://") && !files.startsWith("https://")) {
                    if (!files.startsWith("/")) {
                        // A path without a leading slash is resolved through
                        // Util.getExternalCachePath.
                        files = Util.getExternalCachePath(files);
                    }
                    Util.log(files);
                    if (Util.fileExists(files)) {
                        Util.log(files + " FOUND");
                        upload_array.add(files);
                    } else {
                        Util.log(files + " NOT FOUND");
                    }
                }

            }
        }
        // files
        for (int i = 0; i < upload_array.size(); i++) {
            // Built per iteration into a final local so the posted task shows this file's number.
            final String msg = String.format(TEXT_UPLOAD, i + 1, upload_array.size());
            // set msg
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked because the dialog is absent when loading is off.
                    if (dlg != null) {
                        dlg.setMessage(msg);
                    }
                }
            });

            String path = (String) upload_array.get(i);
            // The cache dir prefix is removed so the server receives the relative path, while the
            // full path is still used to read the file.
            path = path.replace(Util.getExternalCacheDir() + "/", "");
            Util.log("data path:" + path);
            Hashtable x = new Hashtable();
            x.put("path", path);
            Util.log(url);
            String ret = Util.uploadFile2(url, (String) upload_array.get(i), x).trim();
            Util.log("ret:" + ret);
            // Only a trimmed reply of exactly "1" counts as an upload.
            if (ret.equals("1")) rows++;
        }
        return rows;
    }

    /**
     * Applies the server's delete reply: entries with rows set deleted_at locally in mode 1,
     * entries with an id list delete those rows outright. Entries with rows in other modes queue
     * nothing.
     */
    public static void deleteTableId(ArrayList a) {
        ArrayList exec_array = new ArrayList();
        for (int i = 0; i < a.size(); i++) {
            Hashtable x = (Hashtable) a.get(i);
            String table = (String) x.get("table");
            String old_id = (String) x.get("id");
            Object rows = x.get("rows");
            ArrayList rows_array = new ArrayList();
            if (rows != null) {
                // rows may come back as a JSONArray or already as an ArrayList, depending on how
                // the reply was parsed.
                if (rows instanceof JSONArray) {
                    rows_array = Util.toArrayList((JSONArray) rows);
                } else if (rows instanceof ArrayList) {
                    rows_array = (ArrayList) rows;
                }
                for (int k = 0; k < rows_array.size(); k++) {
                    Hashtable r = (Hashtable) rows_array.get(k);
                    String id = (String) r.get("id");
                    String deleted_at = (String) r.get("deleted_at");
                    if (SYNC_DELETE_TYPE == 1) {
                        exec_array.add(String.format("UPDATE [%s] SET deleted_at='%s' WHERE id=%s", table, deleted_at, id));
                    }
                }
            } else {
                // The id is a comma-joined list used as-is inside IN (...); null or empty queues
                // nothing.
                if (old_id != null) {
                    if (!old_id.isEmpty()) {
                        exec_array.add(String.format("DELETE FROM [%s] WHERE id IN (%s)", table, old_id));
                    }
                }
            }

        }
        DB.exec(exec_array);
    }

    /**
     * Runs a full sync on a new thread, optionally syncing the schema first. Type 1 does get, then
     * put, then delete; type 2 does put, then get, then delete. Steps run with is_auto false, so
     * last_sync is stored once at the end for every table.
     */
    public static void syncTableData(final int type, boolean loading, final Handler callback) {
        if (loading) {
            // Posted to the main thread because the dialog is UI; dlg is set when this task runs,
            // not before this method returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dlg = Util.showProgress("", TEXT_SYNC);
                    dlg.setCancelable(false);
                }
            });
        } else {
            // Cleared so uploadTableFile and dismissLoading skip a dialog left from an earlier
            // run.
            dlg = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SYNC_SCHEMA) {
                        syncTableSchema();
                    }
                    // sync table data follow type
                    String sync_start = LAST_SYNC = Util.getNow2(); // each step below resets LAST_SYNC to its own start
                    boolean ok = true; // a failed step (-1 with rules given) keeps last_sync, so its rows go again next time
                    if (type == 1) { // get > put
                        // A step counts as passed when it returns 0 or more, or when it has no
                        // rules, since it returns -1 in that case too.
                        ok &= getTableData(false, "") >= 0 || GetRule.isEmpty();
                        ok &= putTableData(false, "") >= 0 || PutRule.isEmpty();
                        ok &= delTableData(false, "") >= 0 || DelRule.isEmpty();
                    } else if (type == 2) { // put > get
                        ok &= putTableData(false, "") >= 0 || PutRule.isEmpty();
                        ok &= getTableData(false, "") >= 0 || GetRule.isEmpty();
                        ok &= delTableData(false, "") >= 0 || DelRule.isEmpty();
                    }

                    // Cleared before the callback, so the exclusions last only for this run.
                    ExcludeId.clear();
                    // The time taken before all steps is stored, so a row edited during the run is
                    // newer than last_sync and is sent next time.
                    if (ok) updateLastSyncAll(sync_start);
                    // Called on success and on failure, so the dialog is removed either way.
                    dismissLoading();

                    if (callback != null) {
                        // Message 0 means the run ended without an exception, even when a step
                        // failed and last_sync was left unchanged.
                        callback.sendEmptyMessage(0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ExcludeId.clear();
                    dismissLoading();
                    // Message -1 means a step threw.
                    if (callback != null) callback.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    // posted, so it runs after the posted task above that shows the dialog
    private static void dismissLoading() {
        // Dismissal runs on the main thread; dlg is only read there, when this task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dlg != null) dlg.dismiss();
            }
        });
    }

    /**
     * Same as the three-argument form with no callback.
     */
    public static void syncTableData(final int type, boolean loading) {
        syncTableData(type, loading, null);
    }

    /**
     * Same as above with no progress dialog.
     */
    public static void syncTableData(final int type) {
        syncTableData(type, false);
    }

    /**
     * Runs one get or put on a new thread with is_auto true, so that step stores last_sync itself
     * and ExcludeId is not filled. A type other than get or put runs no step, and the step's
     * return value is not checked.
     */
    public static void syncInBackground(final String type, final String filter_table, final Handler callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sync table data follow type one table
                    if (type.equals("get")) getTableData(true, filter_table);
                    else if (type.equals("put")) putTableData(true, filter_table);

                    // Message 0 is posted after any step result, including -1.
                    if (callback != null) {
                        // reach ui thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.sendEmptyMessage(0);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Sent from the worker thread; the Handler delivers it on its own looper.
                    if (callback != null) callback.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    /**
     * Decrements this table's min_id and returns the new value, so successive calls give -1, -2,
     * -3. Without a sync row for the table nothing is updated.
     */
    public static String getMinId(String table) {
        DB.exec(String.format("UPDATE [sync] SET min_id=min_id-1 WHERE user_id=%s AND [table]='%s'", SYNC_USER_ID, table));
        return DB.getOne(String.format("SELECT min_id FROM [sync] WHERE user_id=%s AND [table]='%s'", SYNC_USER_ID, table));
    }

    /**
     * Inserts with a negative id and a fresh updated_at, so the next put sends the row and
     * updateTableId then swaps in the server id.
     */
    public static long insertRecord(String table, Hashtable data) {
        // negative id from min_id until the server assigns the real one
        data.put("id", getMinId(table));
        data.put("updated_at", Util.getNow2());
        return DB.insertRecord(table, data, false);
    }

    /**
     * Stamping updated_at with the current time makes the row newer than last_sync, so the next
     * put sends it.
     */
    public static long updateRecord(String table, Hashtable data) {
        // update updated_at
        data.put("updated_at", Util.getNow2());
        return DB.updateRecord(table, data);
    }

    /**
     * Deletes according to SYNC_DELETE_TYPE and returns DB's result. Mode 0 removes the row
     * without telling the server, mode 1 keeps it with deleted_at set, and mode 2 records the id
     * in sync_delete before removing the row.
     */
    public static long deleteRecord(String table, Hashtable data) {
        String id = (String)data.get("id");
        if (Util.parseInt(id)<0) { // local temporary id: delete directly
            return DB.deleteRecord(table,Util.parseInt(id));
        }

        if (SYNC_DELETE_TYPE==0) { // delete directly
            return DB.deleteRecord(table,Util.parseInt(id));
        } else if (SYNC_DELETE_TYPE==1) { // add deleted_at
            data.put("deleted_at", Util.getNow2());
            return DB.updateRecord(table,data);
        } else if (SYNC_DELETE_TYPE==2) { // add sync_delete
            addSyncDeleteRecord(table,id);
            return DB.deleteRecord(table,Util.parseInt(id));
        }
        // Any other SYNC_DELETE_TYPE leaves the row and returns 0.
        return 0;
    }

    /**
     * Wraps the id in a map so the map-based overload applies the same delete rules.
     */
    public static long deleteRecord(String table, String id) {
        Hashtable data = new Hashtable();
        data.put("id", id);
        return deleteRecord(table,data);
    }

    /**
     * Converts the id to a string and defers to the string overload.
     */
    public static long deleteRecord(String table, long id) {
        return deleteRecord(table, String.valueOf(id));
    }
}
