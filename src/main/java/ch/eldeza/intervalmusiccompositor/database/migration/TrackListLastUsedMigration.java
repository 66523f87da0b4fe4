/*
 * Adds DATE_LAST_USED to trackList and fills it from DATE_CREATED, so lists that existed before
 * the upgrade have a value for the last-used sort.
 */
package ch.eldeza.intervalmusiccompositor.database.migration;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TrackListLastUsedMigration {

	public void upgrade(SQLiteDatabase db) {
		Log.d(TrackListLastUsedMigration.class.getSimpleName(), "Upgrading DB: 2 -> 3");
		addLastUsedColumn(db);
		initLastUsedDates(db);
	}

	private void addLastUsedColumn(SQLiteDatabase db) {
		db.execSQL(
			"ALTER TABLE trackList ADD COLUMN DATE_LAST_USED TEXT;"
		);
	}

	private void initLastUsedDates(SQLiteDatabase db) {
		db.execSQL("UPDATE trackList SET DATE_LAST_USED = DATE_CREATED;");
	}
}
