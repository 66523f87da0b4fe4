/*
 * Creates the version-1 trackList and track tables; tracks point to their list through
 * TRACK_LIST_ID without a foreign-key constraint, so deleting a list must remove its tracks
 * separately.
 */
package ch.eldeza.intervalmusiccompositor.database.migration;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class InitialSchemaMigration {

	public void createTables(SQLiteDatabase db) {
		Log.d(InitialSchemaMigration.class.getSimpleName(), "Initializing DB to version 1");
		db.execSQL(
			"CREATE TABLE trackList (_id INTEGER PRIMARY KEY, DATE_CREATED TEXT, DATE_MODIFIED TEXT, TITLE TEXT, IS_DEFAULT INTEGER);"
		);
		db.execSQL(
			"CREATE TABLE track (_id INTEGER PRIMARY KEY, TRACK_LIST_ID INTEGER, TRACK_ORDER INTEGER, DATE_CREATED TEXT, DATE_MODIFIED TEXT, URI TEXT, UUID TEXT);"
		);
	}
}
