/*
 * Stores track lists and their ordered tracks in an SQLite database and reads them back as
 * TrackList and TrackRow objects. Each data method opens its own database handle, works through
 * the private insert, update and delete helpers, and closes the handle before returning. Tracks
 * belong to a list through TRACK_LIST_ID and are ordered by TRACK_ORDER, which insertTrack sets to
 * one above the current highest. A break track is a track row with IS_BREAK_TRACK = 1 and is kept
 * apart from regular tracks in counts and replacements. Schema creation and upgrades go through
 * the three migration classes, and a new database also gets one default list.
 */
package ch.eldeza.intervalmusiccompositor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.database.migration.BreakTrackMigration;
import ch.eldeza.intervalmusiccompositor.database.migration.InitialSchemaMigration;
import ch.eldeza.intervalmusiccompositor.database.migration.TrackListLastUsedMigration;
import ch.eldeza.intervalmusiccompositor.settings.TrackListSortMethod;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access class for track lists and tracks.
 */
class TrackDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used only to look up the localized title of the default list when the database is first
	 * created.
	 */
	private final Context context;

	TrackDatabaseHelper(Context context) {
		// Version 3 matches the last migration; SQLiteOpenHelper calls onCreate for a new file or
		// onUpgrade when the stored version is lower, on the first getWritableDatabase or
		// getReadableDatabase call.
		super(context, "IntervalMusicCompositor.db", null, 3);
		this.context = context;
	}

	/**
	 * The break track is appended after every existing row of the list, break or not, because
	 * insertTrack numbers it from the highest order.
	 */
	public void addBreakTrack(long trackListId, String uri, String uuid) {
		SQLiteDatabase db = getWritableDatabase();
		insertTrack(db, trackListId, uri, uuid, true);
		db.close();
	}

	void addTrack(long trackListId, String uri, String uuid) {
		SQLiteDatabase db = getWritableDatabase();
		insertTrack(db, trackListId, uri, uuid, false);
		db.close();
	}

	long createTrackList(String title) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the row id from db.insert, which is -1 if the insert failed.
		long id = insertTrackList(db, title, false);
		db.close();
		return id;
	}

	void deleteTrackList(long trackListId) {
		// Tracks, break tracks included, are removed first through their own handle, since nothing
		// in the schema deletes them together with the list.
		clearTracks(trackListId);

		SQLiteDatabase db = getWritableDatabase();
		db.delete(
			"trackList",
			"_id = ?",
			new String[] { String.valueOf(trackListId)}
		);
		db.close();
	}

	List<TrackList> getTrackLists(TrackListSortMethod sortMethod) {
		List<TrackList> result = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();

		// Correlated subqueries count regular and break tracks for each list; the alias tl in the
		// table name is what lets them refer to tl._id.
		String selectCountTracks = "(SELECT COUNT(*) FROM track as t WHERE t.TRACK_LIST_ID = tl._id AND t.IS_BREAK_TRACK = 0) as 'trackCount'";
		String selectCountBreakTracks = "(SELECT COUNT(*) FROM track as t WHERE t.TRACK_LIST_ID = tl._id AND t.IS_BREAK_TRACK = 1) as 'breakTrackCount'";
		String[] columns = new String[] {
			"_id",
			"TITLE",
			"IS_DEFAULT",
			selectCountTracks,
			selectCountBreakTracks,
		};

		String sortOrder;
		// Any method other than LAST_USED and ALPHABETICALLY takes the default order; lists
		// created here get a null DATE_MODIFIED, which SQLite sorts first, so among them the
		// creation date decides.
		switch(sortMethod) {
			default:
				sortOrder = "DATE_MODIFIED ASC, DATE_CREATED ASC";
				break;
			case LAST_USED:
				sortOrder = "DATE_LAST_USED DESC";
				break;
			case ALPHABETICALLY:
				sortOrder = "TITLE COLLATE NOCASE ASC";
				break;
		}

		Cursor cursor = db.query("trackList as tl", columns, null, null, null, null, sortOrder);
		// On an empty result the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int idIndex = cursor.getColumnIndexOrThrow("_id");
			int titleIndex = cursor.getColumnIndexOrThrow("TITLE");
			int isDefaultIndex = cursor.getColumnIndexOrThrow("IS_DEFAULT");
			int trackCountIndex = cursor.getColumnIndexOrThrow("trackCount");
			int breakTrackCountIndex = cursor.getColumnIndexOrThrow("breakTrackCount");

			long id = cursor.getLong(idIndex);
			String title = cursor.getString(titleIndex);
			// intToBoolean treats only 1 as true, while hasBreakTrack accepts any positive count,
			// so a list with 2 break tracks still gives true.
			boolean isDefault = intToBoolean(cursor.getInt(isDefaultIndex));
			int trackCount = cursor.getInt(trackCountIndex);
			boolean hasBreakTrack = cursor.getInt(breakTrackCountIndex) > 0;

			result.add(new TrackList(id, title, isDefault, trackCount, hasBreakTrack));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return result;
	}

	TrackList getTrackList(long trackListId) {
		// Stays null when no list has the given id.
		TrackList result = null;
		SQLiteDatabase db = getReadableDatabase();

		String selectCountTracks = "(SELECT COUNT(*) FROM track as t WHERE t.TRACK_LIST_ID = tl._id AND t.IS_BREAK_TRACK = 0) as 'trackCount'";
		String selectCountBreakTracks = "(SELECT COUNT(*) FROM track as t WHERE t.TRACK_LIST_ID = tl._id AND t.IS_BREAK_TRACK = 1) as 'breakTrackCount'";
		String[] columns = new String[] {
			"_id",
			"TITLE",
			"IS_DEFAULT",
			selectCountTracks,
			selectCountBreakTracks,
		};

		String whereClause = "_id = ?";
		String[] whereArguments = new String[] {
			String.valueOf(trackListId),
		};
		Cursor cursor = db.query("trackList as tl", columns, whereClause, whereArguments, null, null, "DATE_CREATED ASC");
		if(cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndexOrThrow("_id");
			int titleIndex = cursor.getColumnIndexOrThrow("TITLE");
			int isDefaultIndex = cursor.getColumnIndexOrThrow("IS_DEFAULT");
			int trackCountIndex = cursor.getColumnIndexOrThrow("trackCount");
			int breakTrackCountIndex = cursor.getColumnIndexOrThrow("breakTrackCount");

			long id = cursor.getLong(idIndex);
			String title = cursor.getString(titleIndex);
			boolean isDefault = intToBoolean(cursor.getInt(isDefaultIndex));
			int trackCount = cursor.getInt(trackCountIndex);
			boolean hasBreakTrack = cursor.getInt(breakTrackCountIndex) > 0;
			result = new TrackList(id, title, isDefault, trackCount, hasBreakTrack);
		}
		cursor.close();
		db.close();
		return result;
	}

	List<TrackRow> getTracks(long trackListId) {
		List<TrackRow> result = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = new String[] {
			"URI",
			"UUID",
			"IS_BREAK_TRACK",
		};
		String whereClause = "TRACK_LIST_ID = ?";
		String[] whereArguments = new String[] {
			String.valueOf(trackListId),
		};

		Cursor cursor = db.query("track", columns, whereClause, whereArguments, null, null, "TRACK_ORDER ASC");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int uriIndex = cursor.getColumnIndexOrThrow("URI");
			int uuidIndex = cursor.getColumnIndexOrThrow("UUID");
			int isBreakTrackIndex = cursor.getColumnIndexOrThrow("IS_BREAK_TRACK");

			String uri = cursor.getString(uriIndex);
			String uuid = cursor.getString(uuidIndex);
			// Only 1 marks a break track; rows from before the break-track migration were set to 0
			// by it.
			boolean isBreakTrack = cursor.getInt(isBreakTrackIndex) == 1;

			result.add(new TrackRow(uri, uuid, isBreakTrack));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The version-1 tables are built and then both migrations run, so a new install reaches
		// the same version-3 schema as an upgraded one; the default list comes last because
		// insertTrackList writes DATE_LAST_USED, which exists only after
		// TrackListLastUsedMigration.
		new InitialSchemaMigration().createTables(db);
		new BreakTrackMigration().upgrade(db);
		new TrackListLastUsedMigration().upgrade(db);
		insertDefaultTrackList(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Migrations are applied one version step after the other.
		if(oldVersion == 1 && newVersion >= 2) {
			new BreakTrackMigration().upgrade(db);
			// Moving oldVersion to 2 lets the next step run in the same call, so an upgrade from 1
			// to 3 applies both migrations in order.
			oldVersion = 2;
		}
		if(oldVersion == 2 && newVersion == 3) {
			new TrackListLastUsedMigration().upgrade(db);
		}
	}

	private int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	public void deleteBreakTracks(long trackListId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("track",
			"TRACK_LIST_ID = ? AND IS_BREAK_TRACK = 1",
			new String[] { String.valueOf(trackListId)});
		db.close();
	}

	void deleteTrack(long trackListId, String uuid) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row of this list that has the UUID, so duplicates would go together.
		db.delete("track",
			"TRACK_LIST_ID = ? AND UUID = ?",
			new String[] { String.valueOf(trackListId), uuid }
		);
		db.close();
	}

	private void insertDefaultTrackList(SQLiteDatabase db) {
		insertTrackList(db, context.getResources().getString(R.string.track_list_default_list_title), true);
	}

	void renameTrackList(long trackListId, String newTitle) {
		SQLiteDatabase db = getWritableDatabase();
		updateTitle(db, trackListId, newTitle);
		db.close();
	}

	private boolean intToBoolean(int value) {
		return value == 1;
	}

	private void clearTracks(long trackListId) {
		SQLiteDatabase db = getWritableDatabase();
		deleteTracks(db, trackListId, true);
		db.close();
	}

	void touchTrackList(long trackListId) {
		SQLiteDatabase db = getWritableDatabase();
		// The new DATE_LAST_USED is the value the LAST_USED sort in getTrackLists orders by,
		// newest first.
		updateLastUsed(db, trackListId);
		db.close();
	}

	private void insertTrack(SQLiteDatabase db, long trackListId, String uri, String uuid, boolean isBreakTrack) {
		// Orders are never reused or packed: with rows at 1, 2 and 5 the next gets 6, and break
		// tracks count toward the highest since they are not filtered out.
		int lastOrder = getLastTrackOrder(db, trackListId);
		int newOrder = lastOrder + 1;
		ContentValues values = new ContentValues();
		values.put("TRACK_LIST_ID", trackListId);
		values.put("TRACK_ORDER", newOrder);
		values.put("URI", uri);
		values.put("UUID", uuid);
		values.put("IS_BREAK_TRACK", isBreakTrack ? 1 : 0);
		values.put("DATE_CREATED", DateFormats.currentDateTime());
		db.insert("track", null, values);
	}

	private void updateLastUsed(SQLiteDatabase db, long trackListId) {
		ContentValues values = new ContentValues();
		values.put("DATE_LAST_USED", DateFormats.currentDateTime());
		String whereClause = "_id = ?";
		String[] whereArguments = new String[] {
			String.valueOf(trackListId),
		};
		db.update("trackList", values, whereClause, whereArguments);
	}

	private void updateTitle(SQLiteDatabase db, long trackListId, String newTitle) {
		ContentValues values = new ContentValues();
		values.put("TITLE", newTitle);
		String whereClause = "_id = ?";
		String[] whereArguments = new String[] {
			String.valueOf(trackListId),
		};
		db.update("trackList", values, whereClause, whereArguments);
	}

	/**
	 * Replaces all non-break tracks with the new list of tracks.
	 */
	void replaceTracks(long trackListId, List<Track> tracks) {
		SQLiteDatabase db = getWritableDatabase();
		// If any step throws, the exception is logged and not rethrown; setTransactionSuccessful
		// is then skipped, so endTransaction rolls back the delete too and the old tracks remain.
		db.beginTransaction();
		try {
			// Break tracks stay, so new tracks are numbered after them: a break track at order 3
			// and two new tracks give orders 4 and 5.
			deleteTracks(db, trackListId, false);
			for(Track t : tracks) {
				insertTrack(db, trackListId, t.getUri().toString(), t.getUuid(), false);
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Unable to update tracks: " + e.getMessage());
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns the highest track order of the given list, or 0 if it has no tracks.
	 */
	private int getLastTrackOrder(SQLiteDatabase db, long trackListId) {
		String orderColumn = "TRACK_ORDER";
		String[] columns = new String[] {
			orderColumn,
		};
		String whereClause = "TRACK_LIST_ID = ?";
		String[] whereArguments = new String[] {
			String.valueOf(trackListId),
		};
		// Sorting descending and reading only the first row yields the maximum; with no tracks
		// lastOrder stays 0, so the first track gets order 1.
		Cursor cursor = db.query("track", columns, whereClause, whereArguments, null, null, orderColumn + " DESC");
		cursor.moveToFirst();
		int lastOrder = 0;
		if(!cursor.isAfterLast()) {
			int index = cursor.getColumnIndexOrThrow(orderColumn);
			lastOrder = cursor.getInt(index);
		}
		cursor.close();
		return lastOrder;
	}

	/**
	 * Holder for one track row as read by getTracks, with the break flag already turned into a
	 * boolean.
	 */
	static class TrackRow {
		final String uri;
		final String uuid;
		final boolean isBreakTrack;

		TrackRow(String uri, String uuid, boolean isBreakTrack) {
			this.uri = uri;
			this.uuid = uuid;
			this.isBreakTrack = isBreakTrack;
		}
	}

	private void deleteTracks(SQLiteDatabase db, long trackListId, boolean includingBreakTracks) {
		String whereClause = "TRACK_LIST_ID = ?";
		// Without break tracks the filter keeps rows flagged 1, which replaceTracks relies on;
		// clearTracks passes true to remove everything.
		if(!includingBreakTracks) {
			whereClause = whereClause + " AND IS_BREAK_TRACK = 0";
		}
		db.delete("track",
			whereClause,
			new String[] { String.valueOf(trackListId)});
	}

	private long insertTrackList(SQLiteDatabase db, String title, boolean isDefault) {
		ContentValues values = new ContentValues();
		values.put("DATE_CREATED", DateFormats.currentDateTime());
		// The cast selects the String overload of put so the column is stored as SQL NULL.
		values.put("DATE_MODIFIED", (String)null);
		values.put("TITLE", title);
		values.put("IS_DEFAULT", booleanToInt(isDefault));
		// A new list starts with its creation time as last use, the same value the migration gives
		// older lists.
		values.put("DATE_LAST_USED", DateFormats.currentDateTime());
		long id = db.insert("trackList", null, values);
		Log.d(TrackDatabaseHelper.class.getSimpleName(), "Created track list '" + title + "' with id: " + id);
		return id;
	}
}
