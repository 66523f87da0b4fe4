package ch.eldeza.intervalmusiccompositor;



import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackFactory;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's side of the tests: audio files as a device would decode them, and what an earlier
 * run of the app left saved.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static Application app() {
        return AppHost.app();
    }

    public static Uri uri(String name) {
        return Uri.parse("content://media/external/audio/" + name);
    }

    /**
     * An audio file with a title tag and the given duration, readable by the retriever and the
     * player; the app's raw sounds are decodable too.
     */
    public static Uri audioFile(String name, long durationMs) {
        for (int sound : new int[] {R.raw.silence, R.raw.beep_low, R.raw.beep_high}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Uri uri = uri(name);
        DataSource source = DataSource.toDataSource(app(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, name);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        return uri;
    }

    public static Track track(String name, long durationMs) throws Exception {
        return new TrackFactory(app()).loadTrack(audioFile(name, durationMs), "uuid-" + name);
    }

    /**
     * Intervals as an earlier run saved them.
     */
    public static void saveIntervals(long soundMs, long breakMs, long iterations, PlayOrder order, TrackListSortMode mode) {
        app().getSharedPreferences("intervalMusicCompositorPreferences", Context.MODE_PRIVATE).edit()
                .putLong("soundDurationMs", soundMs)
                .putLong("breakDurationMs", breakMs)
                .putLong("iterations", iterations)
                .putString("enumerationMode", order.name())
                .putString("trackListSortMode", mode.name())
                .commit();
    }

    /**
     * Tracks an earlier run added to the default list.
     */
    public static void saveTracks(Track... tracks) {
        CompositorRepository repository = new CompositorRepository(app());
        TrackList defaultList = repository.getTrackList(1);
        for (Track track : tracks) {
            repository.addTrack(defaultList, track);
        }
        AppHost.settle();
    }

    /**
     * The players that are playing now, by the file they play.
     */
    public static List<ShadowMediaPlayer> playing(List<ShadowMediaPlayer> players, Uri uri) {
        List<ShadowMediaPlayer> result = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED
                    && DataSource.toDataSource(app(), uri).equals(player.getDataSource())) {
                result.add(player);
            }
        }
        return result;
    }

}
