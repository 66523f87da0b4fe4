/*
 * Checks that CompositorRepository reads database files left in the two older schema versions
 * without losing lists, tracks or the break track, and that loadTrackLists orders lists by the
 * sort method stored in default shared preferences. writeOldDatabase builds the SQLite file from
 * the app's own migration classes plus raw inserts, and it has to run before the repository is
 * constructed so that the repository meets the old file on opening. loadTracks turns the
 * repository's callback-based track loading into a blocking call through the shared field loaded.
 */
package ch.eldeza.intervalmusiccompositor.database;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static ch.eldeza.intervalmusiccompositor.Fixtures.audioFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.database.migration.BreakTrackMigration;
import ch.eldeza.intervalmusiccompositor.database.migration.InitialSchemaMigration;
import ch.eldeza.intervalmusiccompositor.settings.TrackListSortMethod;
import ch.eldeza.intervalmusiccompositor.utils.ErrorIgnoringCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositorRepositoryTest {

    /**
     * Set by the callback in loadTracks and never cleared, so a second loadTracks call in the same
     * test would return the first result at once.
     */
    private List<? extends Track> loaded;

    /**
     * A database file as an older version of the app left it: one list with tracks a and b.
     */
    private void writeOldDatabase(int version) {
        // The repository built afterwards has to find the old data here, as the assertions on "Old
        // list" depend on it.
        File file = app().getDatabasePath("IntervalMusicCompositor.db");
        // openOrCreateDatabase needs an existing parent folder, which a fresh app may not have
        // yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        new InitialSchemaMigration().createTables(db);
        // Version 1 gets only the initial tables; version 2 also gets the break-track schema, so
        // that the IS_BREAK_TRACK column written below exists.
        if (version == 2) {
            new BreakTrackMigration().upgrade(db);
        }
        ContentValues list = new ContentValues();
        // A fixed id lets the version 2 test fetch the list directly with getTrackList(7).
        list.put("_id", 7);
        list.put("DATE_CREATED", "2020-01-01 10:00:00.000");
        list.put("TITLE", "Old list");
        list.put("IS_DEFAULT", 0);
        db.insert("trackList", null, list);
        // The third row in version 2 is flagged as the break track; it is expected to be left out
        // of getTrackCount (2) and returned at index 2.
        String[] names = version == 2 ? new String[] {"a", "b", "break"} : new String[] {"a", "b"};
        for (int i = 0; i < names.length; i++) {
            ContentValues track = new ContentValues();
            track.put("TRACK_LIST_ID", 7);
            // Order starts at 1: a=1, b=2, break=3.
            track.put("TRACK_ORDER", i + 1);
            track.put("URI", audioFile(names[i], 60000).toString());
            track.put("UUID", "uuid-" + names[i]);
            if (version == 2) {
                track.put("IS_BREAK_TRACK", names[i].equals("break") ? 1 : 0);
            }
            db.insert("track", null, track);
        }
        // Stamps the stored schema version; left at 0, the file would not read as version 1 or 2,
        // and the repository's upgrade from that version would not be the one tested.
        db.setVersion(version);
        db.close();
    }

    private List<? extends Track> loadTracks(CompositorRepository repository, TrackList list) {
        repository.loadTracks(list, new ErrorIgnoringCallback<List<? extends Track>>() {
            @Override
            public void onResult(List<? extends Track> result) {
                loaded = result;
            }
        });
        // Blocks until the callback has stored a non-null result.
        AppHost.waitFor(() -> loaded != null);
        return loaded;
    }

    @Test
    public void upgradeFromVersionOneKeepsListsAndTracks() {
        writeOldDatabase(1);
        CompositorRepository repository = new CompositorRepository(app());

        TrackList list = repository.loadTrackLists().get(0);
        assertEquals("Old list", list.getTitle());
        assertEquals(2, list.getTrackCount());
        assertFalse(list.hasBreakTrack());
        List<? extends Track> tracks = loadTracks(repository, list);
        assertEquals(2, tracks.size());
        assertEquals("uuid-a", tracks.get(0).getUuid());
        // No title column was written, so the repository has to derive "b" from the track's file.
        assertEquals("b", tracks.get(1).getTitle());
    }

    @Test
    public void upgradeFromVersionTwoKeepsTheBreakTrack() {
        writeOldDatabase(2);
        CompositorRepository repository = new CompositorRepository(app());

        TrackList list = repository.getTrackList(7);
        assertEquals(2, list.getTrackCount());
        assertTrue(list.hasBreakTrack());
        List<? extends Track> tracks = loadTracks(repository, list);
        assertFalse(tracks.get(1) instanceof TrackCopy);
        assertTrue(tracks.get(2) instanceof TrackCopy);
        assertEquals("break", tracks.get(2).getTitle());
    }

    private List<String> titles(CompositorRepository repository, TrackListSortMethod method) {
        // commit rather than apply, so the value is stored before loadTrackLists reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("trackListSortMethod", method.name()).commit();
        List<String> titles = new ArrayList<>();
        for (TrackList list : repository.loadTrackLists()) {
            titles.add(list.getTitle());
        }
        return titles;
    }

    @Test
    public void trackListsComeInTheOrderOfTheSortMethod() throws Exception {
        CompositorRepository repository = new CompositorRepository(app());
        for (String title : new String[] {"beta", "Alpha", "gamma"}) {
            repository.createTrackList(title, null);
            // Lets each creation finish before the next, so the three lists get a definite
            // creation order.
            AppHost.settle();
        }
        // "My tracks" is never created here, so a fresh repository already holds it, and it is the
        // oldest list.
        assertEquals(List.of("My tracks", "beta", "Alpha", "gamma"), titles(repository, TrackListSortMethod.CREATION_DATE));
        // The order ignores case: "Alpha", "beta", "gamma", "My tracks"; a case-sensitive order
        // would put "Alpha" and "My tracks" before "beta".
        assertEquals(List.of("Alpha", "beta", "gamma", "My tracks"), titles(repository, TrackListSortMethod.ALPHABETICALLY));

        // The last sort set was ALPHABETICALLY, so index 0 is "Alpha"; loading its tracks marks it
        // as used, and LAST_USED then puts it first, with the others following newest created
        // first.
        loadTracks(repository, repository.loadTrackLists().get(0));
        assertEquals(List.of("Alpha", "gamma", "beta", "My tracks"), titles(repository, TrackListSortMethod.LAST_USED));
    }
}
