/*
 * Persists the app's state in two stores. A private SharedPreferences file holds the interval
 * settings, the active track list id, the purchase state and a UI flag. TrackDatabaseHelper holds
 * the track lists and their tracks. Preference access and the getTrackList and loadTrackLists
 * queries run on the caller's thread. Database changes and track loading run as AsyncJob
 * instances, with results delivered through ResultCallback on the main thread. AsyncTask.execute
 * queues these jobs on one serial executor, so they run one at a time in submission order.
 * loadIntervals also registers an observer, so later interval changes are saved without further
 * calls.
 */
package ch.eldeza.intervalmusiccompositor.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackFactory;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.intervals.NamedInterval;
import ch.eldeza.intervalmusiccompositor.settings.TrackListSortMethod;
import ch.eldeza.intervalmusiccompositor.upgrade.PurchaseState;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;
import ch.eldeza.intervalmusiccompositor.utils.ResultCallback;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class CompositorRepository {

    private final Context context;

    private TrackDatabaseHelper database;
    private SharedPreferences preferences;
    private TrackFactory trackLoader;

    public CompositorRepository(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Every notification from the settings writes all five interval values back to preferences.
     */
    private void observeIntervals(final IntervalSettings intervals) {
        intervals.addOrReplaceObserver(new NamedInterval(CompositorRepository.class.getSimpleName()) {
            @Override
            public void update(Observable observable, Object o) {
                saveIntervals(intervals);
            }
        });
    }

    /**
     * The constructor calls this, so every field is set before any other method runs.
     */
    private void initialize() {
        preferences = context.getSharedPreferences("intervalMusicCompositorPreferences", Context.MODE_PRIVATE);
        database = new TrackDatabaseHelper(context);
        trackLoader = new TrackFactory(context);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. These
     * keys must match the ones loadIntervals reads.
     */
    private void saveIntervals(IntervalSettings intervals) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("soundDurationMs", intervals.getSoundDuration());
        preferencesEditor.putLong("breakDurationMs", intervals.getBreakDuration());
        preferencesEditor.putLong("iterations", intervals.getIterations());
        // Enums are stored by name() and read back with valueOf, so renaming a constant breaks
        // loading of saved values.
        preferencesEditor.putString("enumerationMode", intervals.getEnumerationMode().name());
        preferencesEditor.putString("trackListSortMode", intervals.getSortMode().name());
        preferencesEditor.apply();
    }

    public void addTrack(final TrackList trackList, final Track track) {
        // This job has no callback, so the caller gets no completion signal. Ordering against
        // later jobs comes only from the serial executor.
        new AsyncJob<Void>("addTrack") {
            @Override
            Void runJob() {
                database.addTrack(trackList.getId(), track.getUri().toString(), track.getUuid());
                return null;
            }
        }.execute();
    }

    public void createTrackList(final String title, ResultCallback<TrackList> callback) {
        new AsyncJob<TrackList>("createNewTrackList", callback) {
            @Override
            TrackList runJob() {
                // createTrackList returns the new row id, and the row is read back so the callback
                // gets a complete TrackList.
                long trackListId = database.createTrackList(title);
                return database.getTrackList(trackListId);
            }
        }.execute();
    }

    public void deleteTrackList(final TrackList trackList, ResultCallback<Void> callback) {
        new AsyncJob<Void>("deleteTrackList", callback) {
            @Override
            Void runJob() {
                database.deleteTrackList(trackList.getId());
                return null;
            }
        }.execute();
    }

    /**
     * The key exists only after saveApplicationMode has run at least once.
     */
    public boolean hasApplicationMode() {
        return preferences.contains("applicationModeV2");
    }

    /**
     * Preferences are used only if the sound duration was ever saved; otherwise
     * IntervalSettings.DEFAULT is returned. Missing keys fall back to a break of 0, 4096
     * iterations, RANDOM order and SORT mode.
     */
    public IntervalSettings loadIntervals() {
        IntervalSettings intervals = IntervalSettings.DEFAULT;
        if (preferences.contains("soundDurationMs")) {
            long soundDuration = preferences.getLong("soundDurationMs", 0);
            long breakDuration = preferences.getLong("breakDurationMs", 0);
            long iterations = preferences.getLong("iterations", 4096);

            // valueOf throws on an unknown stored name, and that exception is not caught here.
            PlayOrder playOrder =
                    PlayOrder.valueOf(preferences.getString("enumerationMode", PlayOrder.RANDOM.name()));
            TrackListSortMode sortMode =
                    TrackListSortMode.valueOf(preferences.getString("trackListSortMode", TrackListSortMode.SORT.name()));
            intervals = new IntervalSettings(soundDuration, breakDuration, iterations, playOrder, sortMode);
        }

        // The observer is attached to whichever instance is returned, including the shared DEFAULT
        // one.
        observeIntervals(intervals);

        return intervals;
    }

    public long getTrackListId() {
        // Returns 1 when no list has been chosen yet.
        return preferences.getLong("trackListId", 1L);
    }

    /**
     * Missing keys give BASIC with a null token. Any failure in valueOf, such as an unknown stored
     * name, returns BASIC_STATE and discards the token.
     */
    public PurchaseState loadApplicationMode() {
        String applicationModeName = preferences.getString("applicationModeV2", UpgradeTier.BASIC.name());
        String token = preferences.getString("orderId", null);

        try {
            UpgradeTier applicationMode = UpgradeTier.valueOf(applicationModeName);
            return new PurchaseState(applicationMode, token);
        } catch (Throwable t) {
            return PurchaseState.BASIC_STATE;
        }
    }

    public boolean getShowedTrackListDeleteInstruction() {
        return preferences.getBoolean("showedTrackListDeleteInstruction", false);
    }

    public TrackList getTrackList(long trackListId) {
        return database.getTrackList(trackListId);
    }

    /**
     * The sort method is read from the current settings on each call, and the query runs on the
     * caller's thread.
     */
    public List<TrackList> loadTrackLists() {
        SettingsReader settingsReader = new SettingsReader(context);
        TrackListSortMethod sortMethod = settingsReader.getTrackSortMethod();

        return database.getTrackLists(sortMethod);
    }

    public void loadTracks(final TrackList trackList, ResultCallback<List<? extends Track>> callback) {
        new AsyncJob<List<? extends Track>>("loadTracks", callback) {
            @Override
            List<Track> runJob() {
                database.touchTrackList(trackList.getId());

                List<TrackDatabaseHelper.TrackRow> savedTracks = database.getTracks(trackList.getId());

                List<Track> tracks = new ArrayList<>();
                for (TrackDatabaseHelper.TrackRow savedTrack : savedTracks) {
                    Uri path = Uri.parse(savedTrack.uri);
                    String uuid = savedTrack.uuid;
                    boolean isBreak = savedTrack.isBreakTrack;

                    // A track that fails to load is logged and skipped. For example, five saved
                    // rows with one unreadable URI give a list of four tracks.
                    try {
                        Track track = trackLoader.loadTrack(path, uuid);
                        // Rows flagged as break tracks come back wrapped in TrackCopy, the same
                        // type that setBreakTrack takes.
                        if (isBreak) {
                            track = new TrackCopy(track);
                        }
                        tracks.add(track);
                    } catch (Exception e) {
                        Log.e(CompositorRepository.class.getSimpleName(), "Not able to load track " + path.toString() +
                                " due to: " + e.getClass().getSimpleName() + ", reason: " + e.getMessage());
                    }
                }

                return tracks;
            }
        }.execute();
    }

    public void removeBreakTrack(final TrackList trackList) {
        new AsyncJob<Void>("removeBreakTrack") {
            @Override
            Void runJob() {
                // All break-track rows of the list are deleted, not just one.
                database.deleteBreakTracks(trackList.getId());
                return null;
            }
        }.execute();
    }

    public void removeTrack(final TrackList trackList, final Track track) {
        new AsyncJob<Void>("removeTrack") {
            @Override
            Void runJob() {
                database.deleteTrack(trackList.getId(), track.getUuid());
                return null;
            }
        }.execute();
    }

    public void setBreakTrack(final TrackList trackList, final TrackCopy track) {
        new AsyncJob<Void>("setBreakTrack") {
            @Override
            Void runJob() {
                database.addBreakTrack(trackList.getId(), track.getUri().toString(), track.getUuid());
                return null;
            }
        }.execute();
    }

    public void setTrackListId(long trackListId) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("trackListId", trackListId);
        preferencesEditor.apply();
    }

    public void saveApplicationMode(PurchaseState purchaseState) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("applicationModeV2", purchaseState.getMode().name());
        // A null token stores null, which SharedPreferences treats as removing the key, so
        // loadApplicationMode then reads the null default.
        preferencesEditor.putString("orderId", purchaseState.getToken());
        preferencesEditor.apply();
    }

    public void setShowedTrackListDeleteInstruction(boolean showedTrackListDeleteInstruction) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("showedTrackListDeleteInstruction", showedTrackListDeleteInstruction);
        preferencesEditor.apply();
    }

    public void updateTrackListTitle(final TrackList trackList, final String newTitle,
                                     ResultCallback<TrackList> callback) {
        new AsyncJob<TrackList>("updateTrackListTitle", callback) {
            @Override
            TrackList runJob() {
                // The list is renamed and then read back, so the callback gets the stored title.
                database.renameTrackList(trackList.getId(), newTitle);
                return database.getTrackList(trackList.getId());
            }
        }.execute();
    }

    public void updateTracks(final TrackList trackList, final List<Track> tracks) {
        new AsyncJob<Void>("updateTracks") {
            @Override
            Void runJob() {
                // The list is read when the job runs, so any change the caller makes to it before
                // then is what gets saved.
                database.replaceTracks(trackList.getId(), tracks);
                return null;
            }
        }.execute();
    }
}
