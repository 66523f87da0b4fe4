/*
 * Drives the main screen through AppHost.launch, which clears the PlayerController singleton,
 * binds MusicPlayer and starts the launcher activity, then checks the views, the repository and
 * the controller against each other. Tests that need saved state seed it through Fixtures before
 * launching, because the screen reads that state while it starts. Interactions go through click,
 * pick, tap or press, and each ends with AppHost.settle so background jobs and the main looper are
 * quiet before anything is asserted. The gauge's texts are read back from what it draws onto a
 * shadow canvas.
 */
package ch.eldeza.intervalmusiccompositor;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static ch.eldeza.intervalmusiccompositor.Fixtures.audioFile;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveIntervals;
import static ch.eldeza.intervalmusiccompositor.Fixtures.saveTracks;
import static ch.eldeza.intervalmusiccompositor.Fixtures.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.eldeza.intervalmusiccompositor.about.AboutActivity;
import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerController;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.help.HelpActivity;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.settings.SettingsActivity;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeActivity;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen as the app starts it, in BASIC unless a test registers a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityTest {

    /**
     * Set by launch and replaced when a test starts or recreates the screen again; tearDown
     * dismantles whichever controller is current, and every test here launches before it ends.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @After
    public void tearDown() {
        // Runs the activity through the rest of its lifecycle before the next test starts.
        controller.pause().stop().destroy();
        // Clears the purchases that some tests register, so they do not reach the next test.
        BillingClient.reset();
    }

    private void launch() throws Exception {
        // The singleton is nulled first, so player() below returns the controller this launch
        // brings up.
        controller = AppHost.launch();
        activity = controller.get();
    }

    /**
     * Always looks in the current activity, which changes after recreate or start, so views must
     * be fetched again rather than kept.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * performClick runs the listener at once, but database writes or posted UI updates it starts
     * finish only in settle.
     */
    private static void click(View view) {
        view.performClick();
        AppHost.settle();
    }

    private int trackRows() {
        // Counts adapter items rather than child views, so rows that are not laid out still count.
        return ((RecyclerView) view(R.id.tracks)).getAdapter().getItemCount();
    }

    private CompositorRepository repository() {
        // A new repository over the same application on each call, so assertions read what the app
        // has stored.
        return new CompositorRepository(app());
    }

    private PlayerController player() {
        // Whatever getInstance returns after launch reset the static field.
        return PlayerController.getInstance();
    }

    /**
     * Taps the button and answers the document picker it opens with the file.
     */
    private void pick(View button, Uri file) {
        // The button must start an ACTION_OPEN_DOCUMENT request; if it starts nothing, request is
        // null and reading its intent fails the test.
        click(button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Replies as the picker would: RESULT_OK with the file's uri as data, to the same request
        // intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        AppHost.settle();
    }

    private List<String> gaugeTexts() {
        // A fresh canvas on each call, so only the texts of this one draw are returned, in the
        // order they were drawn.
        Canvas canvas = new Canvas();
        view(R.id.gauge).draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void startRestoresSavedIntervalsListAndTracks() throws Exception {
        saveIntervals(45000, 15000, 5, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("a", 120000), track("b", 120000));
        launch();

        // Saved milliseconds are shown as seconds: 45000 ms becomes "45" and 15000 ms becomes
        // "15".
        assertEquals("45", ((EditText) view(R.id.soundDuration)).getText().toString());
        assertEquals("15", ((EditText) view(R.id.breakDuration)).getText().toString());
        assertTrue(((Switch) view(R.id.enumerationSwitch)).isChecked());
        // The iteration count of 5 appears on the gauge as "/ 5".
        assertTrue(gaugeTexts().contains("/ 5"));
        assertEquals(2, trackRows());
        assertEquals(2, player().getTracks().size());
        assertEquals(45000, player().getCurrentInterval().getSoundDuration());
        assertTrue(view(R.id.playPauseButton).isEnabled());
        // With tracks present, the start shows the delete instruction dialog and records in the
        // repository that it was shown.
        assertEquals(app().getString(R.string.track_list_delete_instruction_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(repository().getShowedTrackListDeleteInstruction());
    }

    @Test
    public void typedDurationsAreSavedAndApplied() throws Exception {
        saveIntervals(45000, 15000, 5, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        launch();

        ((EditText) view(R.id.soundDuration)).setText("40");
        ((EditText) view(R.id.breakDuration)).setText("");
        // No save is called explicitly: the edits alone lead to the save, and settle lets it
        // finish. "40" seconds becomes 40000 ms and the empty break field counts as 0.
        AppHost.settle();

        IntervalSettings saved = repository().loadIntervals();
        assertEquals(40000, saved.getSoundDuration());
        assertEquals(0, saved.getBreakDuration());
        // The controller receives the same values, not only the store.
        assertEquals(40000, player().getCurrentInterval().getSoundDuration());
        assertEquals(0, player().getCurrentInterval().getBreakDuration());
    }

    @Test
    public void iterationsDialogSavesOnlyACountAboveZero() throws Exception {
        saveIntervals(45000, 15000, 5, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        launch();
        // Outside a run, clicking the gauge opens the iterations dialog.
        click(view(R.id.gauge));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText count = dialog.findViewById(R.id.iterations);

        count.setText("");
        // The positive button follows the typed text: disabled for an empty field and for 0,
        // enabled for 7.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        count.setText("0");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        count.setText("7");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Only the confirmed count is saved and then drawn as "/ 7".
        assertEquals(7, repository().loadIntervals().getIterations());
        assertTrue(gaugeTexts().contains("/ 7"));
    }

    @Test
    public void basicAddsTracksUpToItsLimit() throws Exception {
        launch();
        // Fills BASIC's limit through the picker, one row per pick.
        for (int i = 0; i < UpgradeTier.BASIC.getMaxTracks(); i++) {
            pick(view(R.id.pickTrackButton), audioFile("track" + i, 60000));
        }

        // One tap past the limit starts no picker, so nothing more is added; the counts of 8 hold
        // only if BASIC's limit is eight.
        click(view(R.id.pickTrackButton));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(8, trackRows());
        assertEquals(8, player().getTracks().size());
        // The first loaded list is the default list, the only one in this test.
        assertEquals(8, repository().loadTrackLists().get(0).getTrackCount());
    }

    @Test
    public void breakTrackAndOrderSwitchesAreLockedInBasic() throws Exception {
        launch();

        // In BASIC the add button does not handle a long press, and the break-track button starts
        // no picker.
        assertFalse(view(R.id.pickTrackButton).performLongClick());
        click(view(R.id.pickBreakTrackButton));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(view(R.id.enumerationSwitch).isEnabled());
        assertFalse(view(R.id.trackListSortModeSwitch).isEnabled());
    }

    @Test
    public void breakTrackAndOrderSwitchesWorkAfterAPurchase() throws Exception {
        // Registered before launch so the app sees the purchase while it starts.
        BillingClient.registerPurchase(UpgradeTier.PREMIUM.getKey(), "order-1");
        launch();

        // After the purchase the same long press is handled.
        assertTrue(view(R.id.pickTrackButton).performLongClick());
        pick(view(R.id.pickBreakTrackButton), audioFile("break", 60000));
        assertEquals(1, ((RecyclerView) view(R.id.breakTracks)).getAdapter().getItemCount());
        assertEquals("break", player().getBreakTrack().getTitle());
        assertTrue(repository().loadTrackLists().get(0).hasBreakTrack());

        // The switches are flipped by clicking their enclosing rows; with nothing saved, one
        // toggle each gives CONTINUOUS and SHUFFLE.
        click(view(R.id.enumerationSwitchEnclosure));
        click(view(R.id.trackListSortModeSwitchEnclosure));
        assertEquals(PlayOrder.CONTINUOUS, repository().loadIntervals().getEnumerationMode());
        assertEquals(TrackListSortMode.SHUFFLE, repository().loadIntervals().getSortMode());
    }

    @Test
    public void aSecondLaunchShowsTheSavedTracks() throws Exception {
        saveTracks(track("a", 120000), track("b", 120000));
        launch();
        // Destroys the activity but keeps the process state, including the controller singleton
        // and the bound service.
        controller.pause().stop().destroy();

        // start, unlike launch, leaves PlayerController in place, as a second launch in the same
        // process would.
        controller = AppHost.start();
        activity = controller.get();
        assertEquals(2, trackRows());
        assertEquals(2, player().getTracks().size());
    }

    @Test
    public void aScreenRebuiltDuringARunFollowsIt() throws Exception {
        saveIntervals(30000, 10000, 3, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("a", 120000));
        launch();
        click(view(R.id.playPauseButton));

        // Rebuilds the activity in the middle of a run; activity must be fetched again.
        controller.recreate();
        activity = controller.get();
        // Waits until the rebuilt gauge no longer draws "0:00", showing it took up the run that
        // was already going.
        AppHost.waitFor(() -> !gaugeTexts().contains("0:00"));
        assertTrue(view(R.id.stopButton).isEnabled());
    }

    @Test
    public void gaugeOpensTheIterationsDialogOnlyOutsideARun() throws Exception {
        saveIntervals(30000, 10000, 3, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("a", 120000));
        launch();
        // Counts the dialogs already shown, such as the delete instruction at start, so only new
        // ones are compared.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Taps during a playing run and during a paused run must open nothing.
        click(view(R.id.playPauseButton));
        // tap rather than click, so the touch travels through the window as it does on a device.
        tap(view(R.id.gauge));
        click(view(R.id.playPauseButton));
        tap(view(R.id.gauge));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // After stop, the same tap opens exactly one dialog.
        click(view(R.id.stopButton));
        tap(view(R.id.gauge));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aLongPressOnPlayOpensTheStartDelaySettingAndPlaysNothing() throws Exception {
        saveIntervals(30000, 10000, 3, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("a", 120000));
        launch();

        // Holds 100 ms past the long-press timeout so the long press fires before the up event.
        press(view(R.id.playPauseButton), ViewConfiguration.getLongPressTimeout() + 100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is started with an extra that names the start delay setting's key.
        assertEquals(app().getString(R.string.settings_start_delay_duration_key), settings.getStringExtra("setting"));
        // Stop stays disabled, showing that no run began.
        assertFalse(view(R.id.stopButton).isEnabled());
    }

    private int shownIcon() {
        // Identifies the icon by the resource id the shadow recorded for the button's drawable.
        return shadowOf(((ImageButton) view(R.id.playPauseButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlButtonsReachThePlayerAndTheGauge() throws Exception {
        saveIntervals(30000, 0, 3, PlayOrder.CONTINUOUS, TrackListSortMode.MANUAL);
        saveTracks(track("a", 120000), track("b", 120000));
        launch();

        click(view(R.id.playPauseButton));
        assertTrue(view(R.id.stopButton).isEnabled());
        // Forward moves the gauge to interval "2", and backward takes it back to "1".
        click(view(R.id.forwardsButton));
        assertTrue(gaugeTexts().contains("2"));
        click(view(R.id.backwardsButton));
        assertTrue(gaugeTexts().contains("1"));
        assertEquals(R.drawable.ic_pause_black_24dp, shownIcon());
        click(view(R.id.playPauseButton));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shownIcon());
        // Forward still steps while the run is paused.
        click(view(R.id.forwardsButton));
        assertTrue(gaugeTexts().contains("2"));

        click(view(R.id.stopButton));
        assertFalse(view(R.id.stopButton).isEnabled());
        // Stop returns the gauge to interval 1 and unlocks the duration field.
        assertTrue(gaugeTexts().contains("1"));
        assertTrue(view(R.id.soundDuration).isEnabled());
    }

    /**
     * Finds a row by its title text; returns null when none matches, which the deletion check
     * relies on.
     */
    private View trackListRow(String title) {
        ViewGroup rows = view(R.id.trackLists);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = rows.getChildAt(i).findViewById(R.id.trackListTitle);
            if (rowTitle.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A finger's tap at the view's centre, delivered through the window as the device does.
     */
    private void tap(View target) {
        // A hold of 0 ms makes a plain tap.
        press(target, 0);
    }

    private void press(View target, long holdMs) {
        // Scrolls the target into view first, since a touch at off-screen coordinates would not
        // reach it.
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        int[] at = new int[2];
        // Window coordinates, because the events are dispatched to the decor view; a view at (10,
        // 20) that is 100 by 40 is touched at (60, 40).
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the looper clock by the hold so that timed callbacks, such as the long-press
        // check, run between down and up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event keeps downTime now and has eventTime now + holdMs, so the hold is measured
        // from the event times.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    private static void enterTitle(String title) {
        // Works on whichever dialog was shown last, so callers open the title dialog just before
        // calling this.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trackListTitle)).setText(title);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void trackListsAreMadeChosenRenamedAndDeleted() throws Exception {
        launch();
        click(view(R.id.newTrackList));
        enterTitle("Runs");
        // The new list becomes current, and the manager panel shows its title.
        assertEquals("Runs", ((TextView) view(R.id.trackListManager).findViewById(R.id.trackListTitle)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.trackListManager).getVisibility());
        TrackList runs = repository().getTrackList(repository().getTrackListId());
        assertEquals("Runs", runs.getTitle());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Tapping the edit icon opens exactly one more dialog.
        tap(view(R.id.editTrackListTitle));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // A blank title is rejected; the stored title stays "Runs".
        enterTitle("  ");
        assertEquals("Runs", repository().getTrackList(runs.getId()).getTitle());
        enterTitle("Long runs");
        assertEquals("Long runs", repository().getTrackList(runs.getId()).getTitle());

        // Choosing the default list by its title selects id 1 and hides the manager panel.
        click(trackListRow("My tracks"));
        assertEquals(1, repository().getTrackListId());
        assertEquals(View.GONE, view(R.id.trackListManager).getVisibility());

        // The long press alone deletes the list; no confirmation is answered before the row
        // disappears.
        assertTrue(trackListRow("Long runs").performLongClick());
        AppHost.settle();
        assertNull(trackListRow("Long runs"));
        assertEquals(1, repository().loadTrackLists().size());
    }

    @Test
    public void navigationRowsOpenTheirScreens() throws Exception {
        launch();
        ViewGroup rows = view(R.id.navigation);
        // The order must match the rows under R.id.navigation, which are clicked by position.
        Class<?>[] screens = {UpgradeActivity.class, SettingsActivity.class, HelpActivity.class, AboutActivity.class};

        for (int i = 0; i < screens.length; i++) {
            click(rows.getChildAt(i));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
