/*
 * Tests playback end to end: saved intervals and tracks, a launch through AppHost, then
 * PlayerCommands sent to the app's PlayerController, with the looper clock advanced to move
 * through sound and break parts. A create listener catches every MediaPlayer the app makes, and
 * what can be heard is judged by which shadows are STARTED, on which data source and at what
 * position. The state and player listeners keep the latest PlayerStatus and PlaybackState in
 * fields that the assertions read.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import static ch.eldeza.intervalmusiccompositor.Fixtures.playing;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveIntervals;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveTracks;
import static ch.eldeza.intervalmusiccompositor.Fixtures.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.Fixtures;
import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The player as the app joins it: MainActivity's PlayerController driving the bound MusicPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Copy-on-write, so a player that is created while a loop over the list is running does not
     * break that loop.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    private ActivityController<? extends Activity> app;
    private PlayerController controller;
    /**
     * Latest values pushed by the listeners that launch registers; null until their first
     * callback.
     */
    private MusicPlayer.PlayerStatus status;
    private PlaybackState state;

    @Before
    public void setUp() {
        // Registered before launch so that players the app creates while starting are caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        app.pause().stop().destroy();
    }

    private void launch() throws Exception {
        app = AppHost.launch();
        controller = PlayerController.getInstance();
        controller.addStateListener(s -> status = s);
        controller.addPlayerListener(new PlayerListener() {
            @Override
            public void onPlaylistReadyChanged(boolean playlistReady) {
            }

            @Override
            public void onPlayerStateChanged(PlaybackState playbackState) {
                state = playbackState;
            }
        });
        // Lets the notification refreshes that loading the list scheduled pass.
        advance(200);
    }

    private void command(PlayerCommand command) {
        // Goes straight to the controller; settle lets the service react before anything is
        // asserted.
        controller.executeCommand(command);
        AppHost.settle();
    }

    private void advance(long ms) {
        // idleFor moves the emulated clock, so timers due within ms fire without waiting for real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.settle();
    }

    private int playingAt(Track track) {
        List<ShadowMediaPlayer> found = playing(players, track.getUri());
        // Exactly one started player must play the file; none or several fail the assertion.
        assertEquals(1, found.size());
        return found.get(0).getCurrentPositionRaw();
    }

    /**
     * The emulated player runs on from its start while the looper idles, and screen frames move
     * the clock a little.
     */
    private static boolean startsAt(int expected, int position) {
        // The window is 5000 ms wide: expected 5000 accepts positions 5000 through 9999.
        return expected <= position && position < expected + 5000;
    }

    @Test
    public void runPlaysSoundThenBreakForEachIntervalAndStopsWithoutWarmUpInBasic() throws Exception {
        // The start delay is switched on, but BASIC must ignore it: playback starts at once, 5000
        // ms into the track.
        PreferenceManager.getDefaultSharedPreferences(Fixtures.app()).edit().putBoolean("startDelayActive", true).commit();
        saveIntervals(30000, 10000, 2, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        Track first = track("first", 120000);
        Track second = track("second", 120000);
        saveTracks(first, second);
        launch();

        command(PlayerCommand.PLAY_PAUSE);
        assertEquals(PlaybackState.PLAY, state);
        assertTrue(startsAt(5000, playingAt(first)));
        NotificationManager notifications = Fixtures.app().getSystemService(NotificationManager.class);
        assertEquals("first", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // After the 30000 ms sound part the break begins: interruptible, still on track 0, and the
        // first track stopped.
        advance(30000);
        assertTrue(status.interruptible);
        assertEquals(0, status.trackIndex);
        assertTrue(playing(players, first.getUri()).isEmpty());

        // After the 10000 ms break the second interval plays track 1 and is not interruptible.
        advance(10000);
        assertFalse(status.interruptible);
        assertEquals(1, status.trackIndex);
        assertTrue(startsAt(5000, playingAt(second)));

        // Two intervals of 30000 + 10000 ms end the run.
        advance(30000);
        advance(10000);
        assertEquals(PlaybackState.STOP, state);
        assertFalse(status.running);
        assertTrue(playing(players, second.getUri()).isEmpty());
        // A further 200 ms lets the notification removal pass before counting.
        advance(200);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pauseAndResumeContinueWhereTheyStopped() throws Exception {
        saveIntervals(30000, 0, 4, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        Track track = track("track", 120000);
        saveTracks(track);
        launch();
        command(PlayerCommand.PLAY_PAUSE);
        // The 600 ms sleep plus the 5000 ms start offset gives the lower bound of 5600 checked
        // after resuming.
        Thread.sleep(600);

        command(PlayerCommand.PLAY_PAUSE);
        assertEquals(PlaybackState.PAUSE, state);
        assertTrue(playing(players, track.getUri()).isEmpty());

        command(PlayerCommand.PLAY_PAUSE);
        assertEquals(PlaybackState.PLAY, state);
        // Resuming continues from the paused position rather than from the interval's start.
        assertTrue(playingAt(track) >= 5600);
        assertEquals(0, status.trackIndex);
    }

    @Test
    public void forwardAndBackwardStepThroughTheIntervals() throws Exception {
        saveIntervals(30000, 0, 4, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        Track first = track("first", 120000);
        Track second = track("second", 120000);
        saveTracks(first, second);
        launch();
        command(PlayerCommand.PLAY_PAUSE);

        command(PlayerCommand.FORWARD);
        assertEquals(1, status.trackIndex);
        playingAt(second);

        command(PlayerCommand.BACKWARD);
        assertEquals(0, status.trackIndex);
        playingAt(first);

        // Backward at the first interval stays at index 0.
        command(PlayerCommand.BACKWARD);
        assertEquals(0, status.trackIndex);

        command(PlayerCommand.PLAY_PAUSE);
        // Stepping while paused moves the index but starts no playback.
        command(PlayerCommand.FORWARD);
        assertEquals(PlaybackState.PAUSE, state);
        assertEquals(1, status.trackIndex);
        assertTrue(playing(players, second.getUri()).isEmpty());
    }

    @Test
    public void tracksTooShortForTheSoundPartAreLeftOut() throws Exception {
        saveIntervals(30000, 0, 4, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        // With a 30000 ms sound part, 39999 ms is left out and 40000 ms kept: the sound part plus
        // 5000 ms at each end.
        Track tooShort = track("short", 39999);
        Track longEnough = track("long", 40000);
        saveTracks(tooShort, longEnough);
        launch();

        command(PlayerCommand.PLAY_PAUSE);
        playingAt(longEnough);
        command(PlayerCommand.FORWARD);
        // Forward lands on the long track again, the only one left in the playlist.
        playingAt(longEnough);
        assertTrue(playing(players, tooShort.getUri()).isEmpty());
    }

    @Test
    public void theFirstRepeatToggleLoopsTheTracks() throws Exception {
        saveIntervals(30000, 0, 1, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        Track track = track("track", 120000);
        saveTracks(track);
        launch();

        // Toggled before play, so looping is already set on the player that starts; isLooping is
        // read by reflection.
        controller.toggleRepeat();
        command(PlayerCommand.PLAY_PAUSE);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(playing(players, track.getUri()).get(0), "isLooping"));
    }

    @Test
    public void destroyingTheServiceReleasesItsPlayersAndTimers() throws Exception {
        saveIntervals(30000, 10000, 1, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("track", 120000));
        launch();
        command(PlayerCommand.PLAY_PAUSE);

        // The service is taken from the controller's private field and destroyed directly, without
        // unbinding.
        MusicPlayer service = ReflectionHelpers.getField(controller, "player");
        service.onDestroy();
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        // Advancing past the 30000 ms sound part changes nothing: the last reported state stays
        // PLAY.
        advance(30000);
        assertEquals(PlaybackState.PLAY, state);
    }

    private List<Integer> offsetsOfThreeIntervals(PlayOrder order) throws Exception {
        // One 200000 ms track and three 30000 ms intervals with no break, stepped by FORWARD,
        // recording where each start lands.
        saveIntervals(30000, 0, 3, order, TrackListSortMode.MANUAL);
        Track track = track("track", 200000);
        saveTracks(track);
        launch();
        List<Integer> offsets = new ArrayList<>();
        command(PlayerCommand.PLAY_PAUSE);
        offsets.add(playingAt(track));
        command(PlayerCommand.FORWARD);
        offsets.add(playingAt(track));
        command(PlayerCommand.FORWARD);
        offsets.add(playingAt(track));
        return offsets;
    }

    @Test
    public void continuousOrderGoesOnWhereTheLastPartEnded() throws Exception {
        List<Integer> offsets = offsetsOfThreeIntervals(PlayOrder.CONTINUOUS);
        // CONTINUOUS: 5000, then 35000 and 65000, each start 30000 ms further on.
        assertTrue(offsets.toString(), startsAt(5000, offsets.get(0)) && startsAt(35000, offsets.get(1)) && startsAt(65000, offsets.get(2)));
    }

    @Test
    public void randomOrderStartsAnywhereLeavingTheMarginsFree() throws Exception {
        List<Integer> offsets = offsetsOfThreeIntervals(PlayOrder.RANDOM);
        assertFalse(startsAt(5000, offsets.get(0)) && startsAt(35000, offsets.get(1)) && startsAt(65000, offsets.get(2)));
        for (int offset : offsets) {
            // Every start lies between 5000 and 200000 - 5000 - 30000 + 5000 = 170000.
            assertTrue(offset >= 5000 && offset < 200000 - 5000 - 30000 + 5000);
        }
    }
    private boolean beeping(int sound) {
        // The same uri form Fixtures used to register the raw sounds, so the data sources compare
        // equal.
        String source = "android.resource://" + Fixtures.app().getPackageName() + "/" + sound;
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(source).equals(player.getDataSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The beeps heard, in order, until the condition holds.
     */
    private List<Integer> beepsUntil(BooleanSupplier done) {
        List<Integer> heard = new ArrayList<>();
        // At most 1000 steps of 100 ms, 100000 ms of emulated time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            for (int sound : new int[] {R.raw.beep_low, R.raw.beep_high}) {
                // A sound is recorded only when it differs from the last one heard, so a beep that
                // spans several steps counts once.
                if (beeping(sound) && (heard.isEmpty() || heard.get(heard.size() - 1) != sound)) {
                    heard.add(sound);
                }
            }
            advance(100);
        }
        return heard;
    }

    @Test
    public void premiumWarmsUpAndCountsDownTheBreakWithBeeps() throws Exception {
        BillingClient.registerPurchase(UpgradeTier.PREMIUM.getKey(), "order-1");
        // Premium with a 3 s start delay and a 3 s break countdown.
        PreferenceManager.getDefaultSharedPreferences(Fixtures.app()).edit()
                .putBoolean("startDelayActive", true).putString("startDelayDuration", "3")
                .putBoolean("breakCountdownActive", true).putString("breakCountdownDuration", "3").commit();
        saveIntervals(30000, 10000, 2, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("track", 120000));
        launch();
        // Reset after launch, once the app has already taken up the tier.
        BillingClient.reset();

        command(PlayerCommand.PLAY_PAUSE);
        assertEquals(PlaybackState.WARM_UP, state);
        List<Integer> countdown = List.of(R.raw.beep_low, R.raw.beep_high);
        // The warm-up sounds low then high before playback switches to PLAY.
        assertEquals(countdown, beepsUntil(() -> state == PlaybackState.PLAY));
        advance(30000);
        assertTrue(status.interruptible);
        // Moves 6000 ms into the 10000 ms break, leaving its last 4000 ms for the countdown to be
        // listened to.
        advance(6000);
        assertEquals(countdown, beepsUntil(() -> !status.interruptible));
    }

    @Test
    public void breaksGoOnThroughTheBreakTrack() throws Exception {
        saveIntervals(30000, 10000, 2, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("track", 120000));
        // Stored through setBreakTrack on the default list, id 1, before launch, so the app loads
        // it as it starts.
        Track breakTrack = new TrackCopy(track("break", 60000));
        CompositorRepository repository = new CompositorRepository(Fixtures.app());
        repository.setBreakTrack(repository.getTrackList(1), (TrackCopy) breakTrack);
        AppHost.settle();
        launch();

        command(PlayerCommand.PLAY_PAUSE);
        advance(30000);
        // In the first break the break track starts at 5000.
        assertTrue(startsAt(5000, playingAt(breakTrack)));
        advance(10000);
        assertTrue(playing(players, breakTrack.getUri()).isEmpty());
        advance(30000);
        // In the second break it goes on at 15000: 5000 plus the 10000 played in the first break.
        assertTrue(startsAt(15000, playingAt(breakTrack)));
    }
}
