/*
 * Wraps one process-wide SQLite connection behind static helpers that run statements, read results
 * as strings, and insert, update, delete, export and import rows. init opens the database through
 * DBHelper, then parseSchema fills a shared cache of column names and types that getContentValues,
 * containsField and importCSV consult, so init must run before any other call. Reads return
 * Hashtable rows keyed by column name, lists of strings or a single string. Many methods catch and
 * print exceptions and signal failure through an empty result, false or -1 instead of throwing.
 */
package eclipse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import eclipse.util.DBHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DB {
	/**
	 * The single shared connection every static method uses; it is null until init runs and again
	 * after close.
	 */
	private static SQLiteDatabase db;
	private static DBHelper helper;
	/**
	 * Maps each lowercased table name to the list of its lowercased column names; filled by
	 * parseSchema and used to filter keys in getContentValues and to check headers in importCSV.
	 */
	private static Hashtable _fields = new Hashtable();
	private static Hashtable _types = new Hashtable();
	public static boolean DEBUG = false;
	/**
	 * Separator for exportCSV and importCSV; fields are never quoted, so values containing it are
	 * rewritten on export.
	 */
	public static String CSV_SEP = ",";
	/**
	 * When true, exportCSV turns newlines into <br> and importCSV turns them back, keeping each
	 * record on one line.
	 */
	public static boolean CSV_NL2BR = false;
	/**
	 * When true, importCSV drops header columns that are not in the cached schema, along with the
	 * value at the same position in every line.
	 */
	public static boolean CSV_IGNORE_UNKNOWN = false;
	/**
	 * Kept so that init() without arguments can reopen the same database.
	 */
	private static Context _context = null;

	/**
	 * Any earlier connection and helper are closed first, so calling init twice does not leave the
	 * old handle open; the schema cache is then rebuilt from the new database.
	 */
	public static void init(Context context) {
		_context = context;
		if (db != null) db.close();
		if (helper != null) helper.close();
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
		parseSchema();
	}

	/**
	 * Same as init(Context) but opens the database named db_name through DBHelper.
	 */
	public static void init(Context context, String db_name) {
		_context = context;
		if (db != null) db.close();
		if (helper != null) helper.close();
		helper = new DBHelper(context, db_name);
		db = helper.getWritableDatabase();
		parseSchema();
	}

	/**
	 * Does nothing if no context was ever given.
	 */
	public static void init() {
		if (_context != null) init(_context);
	}

	/**
	 * Afterwards db is null: exec and the read methods catch the resulting error and return false
	 * or empty results, while methods without a try block, such as deleteRecord, throw.
	 */
	public static void close() {
		if (db != null) {
			db.close();
			db = null;
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * Runs one statement with bound arguments and reports success as a boolean; errors are
	 * printed, not thrown.
	 */
	public static boolean exec(String SQL, Object[] args){
		boolean ret = false;
		try {
			if (DEBUG) Util.log(SQL);
			db.execSQL(SQL, args);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean exec(String SQL) {
		return exec(SQL, new Object[] {});
	}

	/**
	 * Runs the list inside one transaction, trimming each entry and skipping blank ones. Because
	 * exec(String) catches its own errors, a failing statement neither stops the loop nor prevents
	 * the commit, so the result is true unless the transaction calls themselves fail.
	 */
	public static boolean exec(ArrayList SQLs) {
		boolean ret = false;
		try {
			db.beginTransaction();
			for (int i=0;i<SQLs.size();i++) {
				String SQL = ((String)SQLs.get(i)).trim();
				if (SQL.isEmpty()) continue;
				if (DEBUG) Util.log(SQL);
				exec(SQL);
			}
			db.setTransactionSuccessful();
			ret = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
		return ret;
	}

	/**
	 * Integers and floats are formatted through Java, blobs are read as UTF-8 text, and text and
	 * NULL go through getString. NULL therefore yields null.
	 */
	public static String getCursorValue(Cursor cursor, int i) {
		String ret = "";
		int type = cursor.getType(i);
		switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
              	ret = String.valueOf(cursor.getLong(i));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
            	ret = String.valueOf(cursor.getDouble(i));
                break;
            case Cursor.FIELD_TYPE_STRING:
            	ret = cursor.getString(i);
                break;
            case Cursor.FIELD_TYPE_BLOB:
            	ret = new String(cursor.getBlob(i), StandardCharsets.UTF_8);
                break;
            case Cursor.FIELD_TYPE_NULL:
            default:
            	ret = cursor.getString(i);
                break;
          }
		return ret;
	}

	/**
	 * Reads every row into a Hashtable keyed by column name, converting values through
	 * getCursorValue. Columns sharing a name collapse into one key holding the last one read. No
	 * rows or a failing statement give an empty list.
	 */
	public static ArrayList query(String SQL) {
		ArrayList rets = new ArrayList();
		Cursor cursor = null;
		try {
			if (DEBUG) Util.log(SQL);
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Hashtable row = new Hashtable();
					int cols = cursor.getColumnCount();
					for (int i=0;i<cols;i++) {
						String key = cursor.getColumnName(i);
						String value = getCursorValue(cursor, i);
						// Hashtable rejects null values, so NULL is stored as "".
						if (value == null) value = "";
						row.put(key, value);
					}
					rets.add(row);
				}while (cursor.moveToNext());
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return rets;
	}

	/**
	 * Alias of query.
	 */
	public static ArrayList getAll(String SQL) {
		return query(SQL);
	}

	/**
	 * Collects only the first column of each row; unlike query, a NULL stays null in the list.
	 */
	public static ArrayList getCol(String SQL) {
		ArrayList rets = new ArrayList();
		Cursor cursor = null;
		try {
			if (DEBUG) Util.log(SQL);
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					rets.add(getCursorValue(cursor, 0));
				}while (cursor.moveToNext());
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return rets;
	}

	public static Hashtable getMap(String SQL) {
		Hashtable rets = new Hashtable();
		Cursor cursor = null;
		try {
			if (DEBUG) Util.log(SQL);
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Column 0 is the key and column 1 the value. When keys repeat, the later row
					// wins. NULL is stored as "", as in query, because Hashtable rejects null.
					String key = cursor.getString(0);
					String value = getCursorValue(cursor, 1);
					if (key == null) key = "";
					if (value == null) value = "";
					rets.put(key, value);
				}while (cursor.moveToNext());
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return rets;
	}

	/**
	 * Returns the first column of the first row. It gives "" when there is no row or the statement
	 * fails, and null when that value is NULL, so callers check both.
	 */
	public static String getOne(String SQL) {
		String ret = "";
		Cursor cursor = null;
		try {
			if (DEBUG) Util.log(SQL);
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = getCursorValue(cursor, 0);
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return ret;
	}

	/**
	 * Renders value with String.valueOf and wraps it as an SQL string literal with inner quotes
	 * doubled: O'Brien becomes 'O''Brien', and a null value becomes the literal 'null'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * The count is parsed from getOne's text, with 0 passed as the default for Util.parseInt.
	 */
	public static long getRecordCount(String table_name) {
		String SQL = String.format("SELECT COUNT(*) FROM [%s]", table_name);
		return Util.parseInt(getOne(SQL), 0);
	}

	/**
	 * cond is inserted as raw SQL after WHERE, so the caller quotes any values in it.
	 */
	public static long getRecordCount(String table_name, String cond) {
		String SQL = String.format("SELECT COUNT(*) FROM [%s] WHERE %s", table_name, cond);
		return Util.parseInt(getOne(SQL), 0);
	}

	/**
	 * Returns only the first row, or null when the query gives none or fails.
	 */
	public static Hashtable getRecord(String SQL) {
		ArrayList rets = getAll(SQL);
		if (rets.size() > 0) {
			return (Hashtable)rets.get(0);
		}
		return null;
	}

	/**
	 * Builds a condition from every entry of rec: keys go in as written, values are quoted, and
	 * the pairs are joined by s between spaces. For example {name=Kim, age=3} with AND gives
	 * name='Kim' AND age='3', in Hashtable key order. Each value is cast to String, so other types
	 * throw.
	 */
	public static String getRecordCond(Hashtable rec, String s) {
		ArrayList conds = new ArrayList();
		ArrayList keys = new ArrayList(rec.keySet());
		for (int i=0;i<keys.size();i++) {
			String key = (String)keys.get(i);
			String value = (String)rec.get(key);
			conds.add(String.format("%s=%s", key, quote(value)));
		}
		return Util.join(conds, " " + s + " ");
	}

	public static Hashtable getRecord(String table_name, String cond) {
		String SQL = String.format("SELECT * FROM [%s] WHERE %s", table_name, cond);
		return getRecord(SQL);
	}

	public static Hashtable getRecord(String table_name, String key ,String value) {
		String SQL = String.format("SELECT * FROM [%s] WHERE [%s]=%s", table_name, key, quote(value));
		return getRecord(SQL);
	}

	/**
	 * field is placed as written, so it may list several columns or an expression.
	 */
	public static Hashtable getRecord(String table_name, String key ,String value, String field) {
		String SQL = String.format("SELECT %s FROM [%s] WHERE [%s]=%s", field, table_name, key, quote(value));
		return getRecord(SQL);
	}

	public static Hashtable getRecord(String table_name, Hashtable conds) {
		String cond = getRecordCond(conds, "AND");
		return getRecord(table_name, cond);
	}

	/**
	 * Creates a sample COMPANY table; if it already exists, exec prints the error and returns
	 * false.
	 */
	public static void test() {
		exec("CREATE TABLE COMPANY("
	       +  "ID INTEGER PRIMARY KEY, "
	       +  "NAME TEXT NOT NULL, "
	       +  "AGE INT NOT NULL,"
	       +  "ADDRESS CHAR(50),"
	       + "SALARY REAL"
	       + ");");
		
	}

	/**
	 * Table names from sqlite_master, lowercased so they match the keys of the schema cache.
	 */
	public static ArrayList getAllTable() {
		ArrayList tables = getCol("SELECT name FROM sqlite_master WHERE type='table'");
		for (int i=0;i<tables.size();i++) {
			tables.set(i, tables.get(i).toString().toLowerCase());
		}
		return tables;
	}

	/**
	 * Returns a copy, so callers may change it freely; an unknown table gives an empty list.
	 */
	public static ArrayList getAllField(String table) {
		ArrayList rets = (ArrayList)_fields.get(table.toLowerCase());
		if (rets == null) {
			return new ArrayList();
		}
		return new ArrayList(rets);
	}

	/**
	 * Unlike getAllField, returns the cached list itself when the table is known, so changing it
	 * changes the cache.
	 */
	public static ArrayList getTableFields(String table_name) {
		ArrayList rets = (ArrayList)_fields.get(table_name.toLowerCase());
		if (rets == null) {
			return new ArrayList();
		}
		return rets;
	}

	/**
	 * The table name is used as given, while parseSchema stores it lowercased, so it must be
	 * passed in lowercase; an unknown field gives null rather than "".
	 */
	public static String getTableFieldType(String table_name, String field_name) {
		String ret = "";
		Hashtable m = (Hashtable) _types.get(table_name);
		if (m != null) {
			ret = (String)m.get(field_name);
		}
		return ret;
	}

	/**
	 * Compares the field exactly against lowercased names, so a mixed-case field is not found.
	 */
	public static boolean containsField(String table, String field) {
		ArrayList fields = getAllField(table);
		return fields.contains(field);
	}

	public static boolean hasField(String table, String field) {
		return containsField(table, field);
	}

	public static void parseSchema() {
		_fields = new Hashtable();
		ArrayList tables = getAllTable();
		for (int i=0;i<tables.size();i++) {
			String table = tables.get(i).toString();
			String SQL = "PRAGMA table_info([" + table + "]);";
			ArrayList fields = new ArrayList();
			ArrayList rows = getAll(SQL);
			Hashtable typemap = new Hashtable();
			for (int j=0;j<rows.size();j++) {
				Hashtable row = (Hashtable)rows.get(j);
				String name = row.get("name").toString().toLowerCase();
				String type = row.get("type").toString();
				fields.add(name);
				typemap.put(name, type);
			}
			System.out.println(table + ":" + fields.toString());
			_fields.put(table, fields);
			_types.put(table, typemap);
		}
	}

	public static void deleteTable(String table) {
		exec("DELETE FROM " + table);
	}

	/**
	 * Clears the rows and also the table's SQLITE_SEQUENCE entry, so an AUTOINCREMENT key starts
	 * over. If the database has no SQLITE_SEQUENCE table, the second statement fails, which exec
	 * reports only as false.
	 */
	public static void truncateTable(String table) {
		exec("DELETE FROM " + table);
		exec("DELETE FROM SQLITE_SEQUENCE WHERE name=?", new Object[] {table});
	}

	public static void dropTable(String table) {
		exec("DROP TABLE " + table);
	}

	/**
	 * Turns rec into ContentValues for insert, replace or update. Each key is lowercased, stripped
	 * of brackets and written back inside brackets. Keys Util.isNumeric accepts are dropped, as is
	 * the exact key id when noid is set. If the table is in the cache, keys naming no column are
	 * dropped; if not, for example because the table is given in another case, every key passes.
	 * Null becomes "". Example: {[Name]=Kim, extra=1} for columns id and name gives {[name]=Kim}.
	 */
	public static ContentValues getContentValues(Hashtable rec, String table, boolean noid) {
		ContentValues cv = new ContentValues();
		ArrayList fields = (ArrayList)_fields.get(table);
		for (Object object : rec.keySet()) {
			String field = (String)object;
			Object value = rec.get(field);
			String field_name = field.toLowerCase().replace("[", "").replace("]", "");
			if (Util.isNumeric(field)) continue;
			if (noid && field.equals("id")) continue;
			if (fields != null) {
				if (fields.indexOf(field) == -1 && fields.indexOf(field_name) == -1) continue;
			}
			if (value == null) {
				cv.put("[" + field_name + "]", "");
			}
			else {
				cv.put("[" + field_name + "]", value.toString());
			}
		}
		return cv;
	}

	/**
	 * Like getRecord(table, key, value) but without brackets around the table and key, so both go
	 * in as raw SQL text.
	 */
	public static Hashtable selectRecord(String _tableName, String key, String value)
	{
		String _query = String.format("SELECT * FROM %1$s WHERE %2$s = %3$s",
				_tableName,
				key,quote(value));
		ArrayList rets = getAll(_query);
		if (rets.size() > 0 ) {
			return (Hashtable)(rets.get(0));
		}
		return null;
	}

	/**
	 * Returns the new rowid, or -1 when db.insert fails or throws.
	 */
	public static long insertRecord(String table, ContentValues cv) {
		long ret = -1;
		try {
			if (DEBUG) Util.log("insertRecord:" + table + " values:" + cv.toString());
			ret = db.insert("[" + table + "]", null, cv);
			if (DEBUG) Util.log("ret:" + String.valueOf(ret));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * With no_auto_id the id key is left out, so the insert does not set id itself.
	 */
	public static long insertRecord(String table, Hashtable rec, boolean no_auto_id) {
		ContentValues cv = getContentValues(rec, table, no_auto_id);
		return insertRecord(table, cv);
	}

	public static long insertRecord(String table, Hashtable rec) {
		// 지정된 filed 만 처리한다.
		ContentValues cv = getContentValues(rec, table, false);
		return insertRecord(table, cv);
	}

	/**
	 * Util.toHashtable converts the JSON object first; the same column filtering then applies.
	 */
	public static long insertRecord(String table, JSONObject rec) {
		return insertRecord(table, Util.toHashtable(rec));
	}

	/**
	 * Inserts each object separately, without a transaction, continuing past failures; the result
	 * is true only if every element was an object and every insert gave a rowid. A null array
	 * gives false.
	 */
	public static boolean insertRecord(String table, JSONArray recs) {
		if (recs == null) return false;
		boolean ret = true;
		for (int i=0;i<recs.length();i++) {
			try {
				long id = insertRecord(table, recs.getJSONObject(i));
				if (id == -1) ret = false;
			}
			catch(Exception e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * db.replace runs INSERT OR REPLACE, so a row clashing on a unique or primary key is removed
	 * and the new one inserted; the result is the rowid or -1.
	 */
	public static long replaceRecord(String table, ContentValues cv) {
		long ret = -1;
		try {
			if (DEBUG) Util.log("replaceRecord:" + table + " values:" + cv.toString());
			ret = db.replace("[" + table + "]", null, cv);
			if (DEBUG) Util.log("ret:" + String.valueOf(ret));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static long replaceRecord(String table, Hashtable rec, boolean no_auto_id) {
		ContentValues cv = getContentValues(rec, table, no_auto_id);
		return replaceRecord(table, cv);
	}

	public static long replaceRecord(String table, Hashtable rec) {
		ContentValues cv = getContentValues(rec, table, false);
		return replaceRecord(table, cv);
	}

	public static long replaceRecord(String table, JSONObject rec) {
		return replaceRecord(table, Util.toHashtable(rec));
	}

	public static boolean replaceRecord(String table, JSONArray recs) {
		if (recs == null) return false;
		boolean ret = true;
		for (int i=0;i<recs.length();i++) {
			try {
				long id = replaceRecord(table, recs.getJSONObject(i));
				if (id == -1) ret = false;
			}
			catch(Exception e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Updates the rows whose column field equals the value rec gives for it, looked up under the
	 * normalized key [field], so field must be lowercase and without brackets. A missing key is
	 * logged and gives 0. The result is the number of rows changed; when that is 0 and auto_insert
	 * is set, the record is inserted and the new rowid or -1 is returned instead.
	 */
	public static long updateRecord(String table, Hashtable rec, String field, boolean auto_insert) {
		long ret = 0;
		ContentValues cv = getContentValues(rec, table, false);
		String id = (String)cv.get("[" + field + "]");
		if (id == null) {
			Util.log("updateRecord:" + table + " " + field + " == null");
			return 0;
		}
		
		String[] whereArgs = {id};
		if (DEBUG) Util.log("updateRecord:" + table + " values:" + cv.toString());
		// With db null the count stays 0, and with auto_insert the insert attempt then returns -1.
		if (db != null) ret = db.update("[" + table + "]", cv, field + "=?", whereArgs);
		if (DEBUG) Util.log("ret:" + String.valueOf(ret));
		if (ret == 0 && auto_insert) {
			ret = insertRecord(table, rec);
			if (DEBUG) Util.log("auto insert ret:" + String.valueOf(ret));
		}
		return ret;
	}

	/**
	 * Counts the records whose update, or automatic insert, returned a positive number; a failed
	 * insert gives -1 and is not counted.
	 */
	public static int updateRecord(String table, ArrayList recs, String field, boolean auto_insert) {
		int ret = 0;
		for (int i=0;i<recs.size();i++) {
			Hashtable rec = (Hashtable)recs.get(i);
			if (updateRecord(table, rec, field, auto_insert) > 0) ret++;
		}
		return ret;
	}

	public static long updateRecord(String table, Hashtable rec, boolean auto_insert) {
		return updateRecord(table, rec, "id", auto_insert);
	}

	public static long updateRecord(String table, JSONObject rec, boolean auto_insert) {
		return updateRecord(table, Util.toHashtable(rec), auto_insert);
	}

	/**
	 * Only a non-object element turns the result false; the outcome of each update is not checked.
	 */
	public static boolean updateRecord(String table, JSONArray recs, boolean auto_insert) {
		boolean ret = true;
		for (int i=0;i<recs.length();i++) {
			try {
				JSONObject rec = recs.getJSONObject(i);
				updateRecord(table, rec, auto_insert);
			}
			catch(Exception e) {
				ret = false;
			}
		}
		return ret;
	}

	public static long updateRecord(String table, Hashtable rec) {
		return updateRecord(table, rec, false);
	}

	public static long updateRecord(String table, JSONObject rec) {
		return updateRecord(table, rec, false);
	}

	public static boolean updateRecord(String table, JSONArray recs) {
		return updateRecord(table, recs, false);
	}

	/**
	 * Sets a single column of the row with the given id; key is normalized and filtered like any
	 * other record key.
	 */
	public static long updateRecord(String table, String id, String key, String value) {
		Hashtable rec = new Hashtable();
		rec.put("id", id);
		rec.put(key, value);
		return updateRecord(table, rec);
	}

	/**
	 * Writes id into the caller's rec, so the map stays changed after the call.
	 */
	public static long updateRecord(String table,Hashtable rec, String id) {
		long ret = 0;
		rec.put("id", id);
		ret = updateRecord(table, rec);
		return ret;
	}

	/**
	 * Returns the number of rows removed; with no try block, a closed database throws here.
	 */
	public static long deleteRecord(String table, long id) {
		String[] whereArgs = {String.valueOf(id)};
		if (DEBUG) Util.log("deleteRecord:" + table + " id:" + String.valueOf(id));
		long ret = db.delete("[" + table + "]", "id=?", whereArgs);
		if (DEBUG) Util.log("ret:" + String.valueOf(ret));
		return ret;
	}

	/**
	 * Takes the id from the normalized record; a record with no id key makes cv.get return null
	 * and the toString call throw.
	 */
	public static long deleteRecord(String table, Hashtable rec) {
		ContentValues cv = getContentValues(rec, table, false);
		String id = cv.get("[id]").toString();
		String[] whereArgs = {id};
		if (DEBUG) Util.log("deleteRecord:" + table + " values:" + cv.toString());
		long ret = db.delete("[" + table + "]", "id=?", whereArgs);
		if (DEBUG) Util.log("ret:" + String.valueOf(ret));
		return ret;
	}

	public static long deleteRecord(String table, JSONObject rec) {
		return deleteRecord(table, Util.toHashtable(rec));
	}

	public static boolean deleteRecord(String table, JSONArray recs) {
		if (recs.length() > 0) {
			try {
				deleteRecord(table, recs.getJSONObject(0));
				return true;
			}
			catch(Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the first matching row has a non-empty value in column key; a statement error also
	 * makes getOne return "", which reads as false.
	 */
	public static boolean checkExists(String table, String key ,String value) {
		String SQL = String.format("SELECT  %1$s FROM  [%2$s] WHERE %3$s=%4$s", key, table, key, quote(value));
		Util.log(SQL);
		String ret = getOne(SQL);
		return (ret != null && !ret.equals(""));
	}

	/**
	 * Every entry of rec must match, since the pairs are joined with AND.
	 */
	public static boolean checkExists(String table, Hashtable rec) {
		String cond = getRecordCond(rec, "AND");
		return checkExists(table, cond);
	}

	/**
	 * Selects the id column, so the table needs one; otherwise the statement fails and the answer
	 * is false.
	 */
	public static boolean checkExists(String table, String cond) {
		String SQL = String.format("SELECT id FROM  [%s] WHERE %s", table, cond);
		Util.log(SQL);
		String ret = getOne(SQL);
		return (ret != null && !ret.equals(""));
	}

	/**
	 * The value is cast to String; a missing key gives null, which quote turns into the literal
	 * 'null'.
	 */
	public static boolean checkRecord(String table, Hashtable rec, String key) {
		String value = (String)rec.get(key);
		return checkExists(table, key, value);
	}

	public static boolean checkRecord(String table, JSONObject rec, String key) {
		return checkRecord(table, Util.toHashtable(rec), key);
	}

	/**
	 * Reads the AUTOINCREMENT counter kept in SQLITE_SEQUENCE, the largest key handed out, not
	 * necessarily one still present; a table without an entry gives "".
	 */
	public static String getLastInsertId(String table_name) {
		return getOne("SELECT seq FROM SQLITE_SEQUENCE WHERE name=" + quote(table_name));
	}

	/**
	 * Formats every row through DatabaseUtils; the cursor is closed even if formatting throws.
	 */
	public static String dump(String table_name) {
		Cursor c = db.query(table_name, null, null, null, null, null, null);
		try {
			return DatabaseUtils.dumpCursorToString(c);
		}
		finally {
			c.close();
		}
	}

	/**
	 * Builds one INSERT statement per row, leaving out columns whose name appears exactly in
	 * exclude_fields. NULL is read as "" and every value is quoted, so numbers come back as text
	 * literals and NULLs as empty strings. An empty table or a failing query gives an empty list.
	 */
	public static ArrayList exportSQL(String table, ArrayList exclude_fields) {
		ArrayList rets = new ArrayList();
		ArrayList fields = new ArrayList();
		String SQL = String.format("SELECT * FROM [%s]", table);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				boolean skip_field = false;
				cursor.moveToFirst();
				do {
					ArrayList values = new ArrayList();
					int cols = cursor.getColumnCount();
					for (int i = 0; i < cols; i++) {
						String key = cursor.getColumnName(i);
						String value = cursor.getString(i);
						if (exclude_fields.indexOf(key) != -1) continue;
						if (value == null) value = "";
						// The column list is collected only while reading the first row and then
						// reused, since every row has the same columns.
						if (!skip_field) {
							fields.add("[" + key + "]");
						}
						values.add(quote(value));
					}
					String insert_SQL = String.format("INSERT INTO [%s](%s) VALUES(%s)", 
							                          table,
							                          Util.join(fields),
							                          Util.join(values));
					rets.add(insert_SQL);
					skip_field = true;
				}while (cursor.moveToNext());
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return rets;
	}

	/**
	 * Writes one separator-joined line per row, optionally preceded by a header line. Values are
	 * not quoted: any CSV_SEP inside a value becomes "-", so with "," the value a,b is written as
	 * a-b. An empty table gives no lines at all, not even the header.
	 */
	public static ArrayList exportCSV(String table, ArrayList exclude_fields, boolean header) {
		ArrayList rets = new ArrayList();
		ArrayList fields = new ArrayList();
		String SQL = String.format("SELECT * FROM [%s]", table);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SQL, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					ArrayList values = new ArrayList();
					int cols = cursor.getColumnCount();
					for (int i = 0; i < cols; i++) {
						String key = cursor.getColumnName(i);
						String value = cursor.getString(i);
						if (exclude_fields.indexOf(key) != -1) continue;
						if (value == null) value = "";
						if (CSV_NL2BR) value = value.replace("\n", "<br>");
						if (value.contains(CSV_SEP)) value = value.replace(CSV_SEP, "-");
						// header is true only for the first row, so column names are gathered once
						// and the flag is cleared after the header line is added.
						if (header) {
							fields.add(key);
						}
						values.add(value);
					}
					if (header) {
						rets.add(Util.join(fields, CSV_SEP));
						header = false;
					}
					rets.add(Util.join(values, CSV_SEP));
				}while (cursor.moveToNext());
				cursor.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return rets;
	}

	/**
	 * Reads lines[0] as column names and inserts every later non-blank line through one compiled
	 * statement inside one transaction, binding each value as text. A line whose insert fails is
	 * printed and skipped while the rest still commit. Other errors, such as an empty list or a
	 * line longer than the header when CSV_IGNORE_UNKNOWN is on, end the transaction without
	 * marking it successful and return false.
	 */
	public static boolean importCSV(String table, ArrayList lines) {
		boolean ret = false;
		String sep = CSV_SEP;
		boolean invalid_sep = sep.equals("|");
		SQLiteStatement stmt = null;
		// the separator is used as a regular expression when splitting
		if (invalid_sep) sep = "\\|";
		try {
			String header_line = ((String)lines.get(0)).trim();
			if (header_line.isEmpty()) return false;
			ArrayList header = Util.toArrayList(header_line, sep);
			ArrayList exclude_fields = new ArrayList();
			ArrayList fields = new ArrayList();
			// Header names are compared exactly with the cached lowercase column names, so only
			// lowercase headers are kept; exclude_fields holds one flag per header position so
			// every later line drops the same positions.
			if (CSV_IGNORE_UNKNOWN) {
				ArrayList table_fields = getAllField(table);
				for (int i = 0; i<header.size(); i++) {
					String field = (String) header.get(i);
					if (table_fields.contains(field)) {
						exclude_fields.add(false);
						fields.add(field);
					}
					else {
						exclude_fields.add(true);
					}
				}
			}
			else {
				fields.addAll(header);
			}
			ArrayList questions = new ArrayList();
			for (int i = 0; i < fields.size(); i++) {
				questions.add("?");
			}
			String quest_fields = Util.join(questions);
			String insert_SQL = String.format("INSERT INTO [%s](%s) VALUES(%s)", 
                    table,
                    Util.join(fields),
                    quest_fields);
			db.beginTransaction();
			stmt = db.compileStatement(insert_SQL);
			for (int i = 1; i < lines.size(); i++) {
				String line = ((String)lines.get(i)).trim();
				if (line.isEmpty()) continue;
				if (CSV_NL2BR) line = line.replace("<br>", "\n");
				ArrayList values = Util.toArrayList(line, sep);
				ArrayList stmt_values = new ArrayList();
				if (CSV_IGNORE_UNKNOWN) {
					for (int j = 0; j < values.size(); j++) {
						if (!(boolean) exclude_fields.get(j)) {
							String value = (String) values.get(j);
							stmt_values.add(value);
						}
					}
				}
				else {
					stmt_values.addAll(values);
				}
				
				// Clearing first means a line with fewer values than columns leaves the remaining
				// parameters NULL instead of the previous line's values.
				stmt.clearBindings();
				for (int j=0;j<stmt_values.size();j++) {
					stmt.bindString(j + 1, (String)(stmt_values.get(j)));
				}
				try {
					stmt.execute();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			ret = true;
		}
		catch(Exception e) {
			ret = false;
			if (db.inTransaction()) db.endTransaction();
			e.printStackTrace();
		}
		finally {
			if (stmt != null) stmt.close();
		}
		return ret;
	}
}
