/*
 * Launches the main screen over a saved list of three tracks and a break track, then calls the
 * track lists' adapters through TracksView.ItemChangeListener, as the swipe and drag handler does.
 * Each test checks that PlayerController and the stored list change together, reading the stored
 * order back through CompositorRepository. setUp stores intervals, tracks and the break track and
 * settles before launching, so the activity loads all of them. savedTitles reloads list 1 and
 * drops TrackCopy entries, so only regular tracks are compared.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveIntervals;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveTracks;
import static ch.eldeza.intervalmusiccompositor.Fixtures.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerController;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.utils.ErrorIgnoringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Removing and moving tracks on the main screen, as the list's swipe and drag handler reports
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackEditingTest {

    /**
     * Built when the test instance is constructed, before setUp runs, and used both to prepare the
     * data and to read it back.
     */
    private final CompositorRepository repository = new CompositorRepository(app());

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Cleared at the start of each savedTitles call so the wait below ends only on a fresh result.
     */
    private List<String> saved;

    @Before
    public void setUp() throws Exception {
        // Manual sort mode is what lets a moved order such as b, short, a stay as placed until the
        // sort button is pressed.
        saveIntervals(30000, 10000, 4, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        // "short" at 39999 ms is the track the strike-through test expects at position 2; "a" and
        // "b" at 120000 ms are expected to play in full.
        saveTracks(track("a", 120000), track("b", 120000), track("short", 39999));
        // List 1 is the list that every read below uses; the break track is stored as a TrackCopy.
        repository.setBreakTrack(repository.getTrackList(1), new TrackCopy(track("break", 60000)));
        // Lets the break track be stored before the activity loads the list.
        AppHost.settle();
        controller = AppHost.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the launched activity so each test starts with its own.
        controller.pause().stop().destroy();
    }

    private static List<String> titles(List<? extends Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) {
            // Break tracks load as TrackCopy, so skipping copies leaves only the regular tracks.
            if (!(track instanceof TrackCopy)) {
                titles.add(track.getTitle());
            }
        }
        return titles;
    }

    private List<String> savedTitles() {
        saved = null;
        TrackList list = repository.getTrackList(1);
        repository.loadTracks(list, new ErrorIgnoringCallback<List<? extends Track>>() {
            @Override
            public void onResult(List<? extends Track> result) {
                saved = titles(result);
            }
        });
        AppHost.waitFor(() -> saved != null);
        return saved;
    }

    private TracksView.ItemChangeListener handler(int recyclerId) {
        // The list's adapter itself implements the listener, so the test calls it just as the
        // touch handler would.
        return (TracksView.ItemChangeListener) ((RecyclerView) activity.findViewById(recyclerId)).getAdapter();
    }

    @Test
    public void tracksTooShortForTheSoundPartAreStruckThrough() {
        View root = activity.getWindow().getDecorView();
        // A 1600 px tall layout gives all three rows view holders; for a row that is not laid out,
        // findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView tracks = activity.findViewById(R.id.tracks);

        assertEquals(0, strikeThrough(tracks, 0));
        // Position 2 is "short", the only track expected to be struck through.
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, strikeThrough(tracks, 2));
    }

    private static int strikeThrough(RecyclerView tracks, int position) {
        TextView title = tracks.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title);
        // Masks out all other paint flags, giving 0 when the title is not struck through.
        return title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG;
    }

    @Test
    public void movedTrackTakesItsNewPlaceInThePlayerAndTheList() {
        // Moving index 0 to index 2 takes "a" to the end: a, b, short becomes b, short, a.
        handler(R.id.tracks).onItemMoved(0, 2);
        AppHost.settle();

        assertEquals(List.of("b", "short", "a"), titles(PlayerController.getInstance().getTracks()));
        assertEquals(List.of("b", "short", "a"), savedTitles());
    }

    @Test
    public void removedTracksLeaveThePlayerAndTheList() {
        // Removes "b" from the regular tracks and the only entry from the separate break-track
        // list.
        handler(R.id.tracks).onItemRemoved(1);
        handler(R.id.breakTracks).onItemRemoved(0);
        AppHost.settle();

        assertEquals(List.of("a", "short"), titles(PlayerController.getInstance().getTracks()));
        assertEquals(List.of("a", "short"), savedTitles());
        assertNull(PlayerController.getInstance().getBreakTrack());
        assertFalse(repository.getTrackList(1).hasBreakTrack());
    }

    @Test
    public void sortButtonOrdersTheTracksByTitle() {
        // Moves first so the list is out of order; on the set-up order a, b, short the click would
        // prove nothing.
        handler(R.id.tracks).onItemMoved(0, 2);
        AppHost.settle();

        activity.findViewById(R.id.sortTrackListButton).performClick();
        AppHost.settle();

        assertEquals(List.of("a", "b", "short"), titles(PlayerController.getInstance().getTracks()));
        assertEquals(List.of("a", "b", "short"), savedTitles());
        // The list still shows three rows after sorting, so no track was dropped or doubled.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.tracks)).getAdapter().getItemCount());
    }
}
