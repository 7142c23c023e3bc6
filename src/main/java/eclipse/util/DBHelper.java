/*
 * Opens a SQLite database through SQLiteOpenHelper and runs any SQL text handed to getData.
 * getData returns the query's cursor together with a one-column status cursor. The schema hooks do
 * nothing, so any tables must already exist or be created through getData itself.
 */
package eclipse.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Database name used by the one-argument constructor; version 1 is used by both short
	 * constructors.
	 */
	private static final String _DB_DATABASE_NAME = "Database.db";
	private static final int _DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, _DB_DATABASE_NAME, null, _DB_VERSION);
	}

	public DBHelper(Context context, String db_name) {
		super(context, db_name, null, _DB_VERSION);
	}

	public DBHelper(Context context, String databaseName,
                    SQLiteDatabase.CursorFactory factory, int version) {
		super(context, databaseName, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delegates to onCreate, which is empty, so a version bump leaves the existing schema
		// unchanged.
		onCreate(db);
	}

	/**
	 * Always returns a two-element list. Slot 0 holds the query cursor, moved to its first row,
	 * only when the query returned at least one row; otherwise it is null. Slot 1 holds a
	 * MatrixCursor whose one column, "mesage", has a single row: either "Success" or the exception
	 * message. For example, a query returning 3 rows gives [cursor at row 0, {"Success"}], and a
	 * failing statement gives [null, {its message}].
	 */
	public ArrayList<Cursor> getData(String Query) {
		SQLiteDatabase sqlDB = this.getWritableDatabase();
		String[] columns = new String[]{"mesage"};
		ArrayList<Cursor> ArrayOfCursor = new ArrayList<Cursor>(2);
		MatrixCursor Cursor2 = new MatrixCursor(columns);

		// Both slots are filled with null first, so the later set(0, …) and set(1, …) calls have
		// an index to replace; on an empty list they would throw IndexOutOfBoundsException.
		ArrayOfCursor.add(null);// Cursor1
		ArrayOfCursor.add(null);// Cursor2.

		try {
			// No bind arguments are passed, so the query text runs exactly as given.
			Cursor Cursor1 = sqlDB.rawQuery(Query, null);
			String result = "Success";
			Cursor2.addRow(new Object[]{"" + result});

			ArrayOfCursor.set(1, Cursor2);

			if (Cursor1 != null) {
				if (Cursor1.getCount() > 0) {
					ArrayOfCursor.set(0, Cursor1);
					Cursor1.moveToFirst();
				} else {
					Cursor1.close();
				}
			}
		} catch (SQLException sqlEx) {
			Log.d("printing exception", sqlEx.getMessage());
			Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
			ArrayOfCursor.set(1, Cursor2);
		} catch (Exception ex) {
			Log.d("printing exception", ex.getMessage());
			Cursor2.addRow(new Object[]{"" + ex.getMessage()});
			ArrayOfCursor.set(1, Cursor2);
		}
		return ArrayOfCursor;
	}
}
