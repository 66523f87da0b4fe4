/*
 * Adds the IS_BREAK_TRACK column to the track table and marks every existing track as a regular
 * one.
 */
package ch.eldeza.intervalmusiccompositor.database.migration;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BreakTrackMigration {

	public void upgrade(SQLiteDatabase db) {
		Log.d(BreakTrackMigration.class.getSimpleName(), "Upgrading DB: 1 -> 2");
		addBreakTrackColumn(db);
		// The added column starts as NULL, which matches neither IS_BREAK_TRACK = 0 nor = 1 in
		// later queries.
		resetBreakTrackFlags(db);
	}

	private void addBreakTrackColumn(SQLiteDatabase db) {
		db.execSQL(
			"ALTER TABLE track ADD COLUMN IS_BREAK_TRACK INTEGER;"
		);
	}

	private void resetBreakTrackFlags(SQLiteDatabase db) {
		db.execSQL("UPDATE track SET IS_BREAK_TRACK = 0;");
	}
}
