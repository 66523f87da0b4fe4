/*
 * Builds the main screen and ties the stored data, the shared player controller and the views
 * together. onCreate finds the views and takes over or creates the controller. The bind methods
 * then wire up the view model, the player listeners, the track editing callbacks and the
 * navigation rows. Only once the controller is connected does it push the interval program and
 * load the current list. Every track edit goes to the controller and the repository together, so
 * playback and storage keep the same order. trackList holds the current list; loadTrackList sets
 * it, and the track callbacks, list rows and edit dialog all act on it.
 */
package ch.eldeza.intervalmusiccompositor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import ch.eldeza.intervalmusiccompositor.about.AboutScreen;
import ch.eldeza.intervalmusiccompositor.billing.BillingManager;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerCommand;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerController;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackFactory;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.compositor.TrackManipulationListener;
import ch.eldeza.intervalmusiccompositor.controls.ControlsView;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.gauge.GaugeView;
import ch.eldeza.intervalmusiccompositor.help.HelpMenuEntry;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalsView;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalsViewModel;
import ch.eldeza.intervalmusiccompositor.intervals.IterationsDialog;
import ch.eldeza.intervalmusiccompositor.menu.GenericListItem;
import ch.eldeza.intervalmusiccompositor.menu.NavigationItem;
import ch.eldeza.intervalmusiccompositor.settings.SettingsNavigationEntry;
import ch.eldeza.intervalmusiccompositor.tracklist.TrackListItemView;
import ch.eldeza.intervalmusiccompositor.tracks.TrackListEditDialog;
import ch.eldeza.intervalmusiccompositor.tracks.TrackListManagerView;
import ch.eldeza.intervalmusiccompositor.tracks.TracksView;
import ch.eldeza.intervalmusiccompositor.upgrade.PurchaseState;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeMenuItem;
import ch.eldeza.intervalmusiccompositor.utils.CallbackReceiver;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;
import ch.eldeza.intervalmusiccompositor.utils.ErrorIgnoringCallback;
import ch.eldeza.intervalmusiccompositor.utils.MessageDialog;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The main screen: creates the repository, the player controller and the views, and joins them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for pickTrack; onActivityResult treats PICK_TRACK as a music track and any
     * other code as the break track.
     */
    private static final int PICK_TRACK = 1;
    private static final int PICK_BREAK_TRACK = 2;

    /**
     * Receives the player command broadcasts; bindControls registers it and onDestroy unregisters
     * it, so it lives as long as this screen.
     */
    private final CallbackReceiver commandReceiver = new CallbackReceiver();

    private CompositorRepository repository;
    private PlayerController playerController;
    private IntervalsViewModel viewModel;
    /**
     * The list now shown and played; null until the first loadTrackList, which waits for the
     * controller connection in onCreate.
     */
    private TrackList trackList;

    private IntervalsView intervalsView;
    private GaugeView gaugeView;
    private ControlsView controlsView;
    private TrackListManagerView trackListManagerView;
    private TracksView tracksView;
    private LinearLayout trackListsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        intervalsView = findViewById(R.id.intervals);
        gaugeView = findViewById(R.id.gauge);
        controlsView = findViewById(R.id.controls);
        trackListManagerView = findViewById(R.id.trackListManager);
        tracksView = findViewById(R.id.tracksView);
        trackListsView = findViewById(R.id.trackLists);

        // Built on the application context, so the repository does not hold this screen.
        repository = new CompositorRepository(getApplicationContext());
        // The controller outlives the screen; a new screen drops the listeners of the one before.
        if (PlayerController.isAvailable()) {
            playerController = PlayerController.getInstance();
            // All five listener kinds that bindControls adds are cleared before binding, so each
            // is registered once per screen.
            playerController.clearStateListeners();
            playerController.clearPositionListeners();
            playerController.clearPlayStateListeners();
            playerController.clearPlayerListeners();
            playerController.clearPlaylistListeners();
        } else {
            // A new controller also gets the application context rather than this screen.
            playerController = new PlayerController(getApplicationContext());
        }
        viewModel = new ViewModelProvider(this).get(IntervalsViewModel.class);

        // The stored mode applies at once; the billing result below may replace it later.
        VersionInfo.getInstance().setUpgradeSource(repository.loadApplicationMode());
        // The mode is saved on the thread the result comes on; only the VersionInfo update and the
        // state refresh are posted to the UI thread.
        new BillingManager().fetchAppMode(this, new ErrorIgnoringCallback<PurchaseState>() {
            @Override
            public void onResult(final PurchaseState state) {
                repository.saveApplicationMode(state);
                runOnUiThread(() -> {
                    VersionInfo.getInstance().setUpgradeSource(state);
                    playerController.refreshState();
                });
            }
        });

        // The bind steps only register observers and listeners; the work that needs the connected
        // controller waits for runWhenConnected below.
        bindIntervals();
        bindControls();
        bindTracks();
        bindNavigation();

        trackListManagerView.setOnEditTrackListActionListener(this::editTrackList);
        // A new list gets the default title and becomes the current list, both stored and loaded,
        // before the edit dialog opens. That way editTrackList acts on the new list.
        findViewById(R.id.newTrackList).setOnClickListener(v -> repository.createTrackList(
                getString(R.string.track_list_default_title_for_new_list), new ErrorIgnoringCallback<TrackList>() {
                    @Override
                    public void onResult(TrackList created) {
                        repository.setTrackListId(created.getId());
                        loadTrackList(created.getId());
                        editTrackList();
                    }
                }));

        // The view model already holds the stored intervals from bindIntervals, so the controller
        // starts with the same program the views show.
        playerController.runWhenConnected(() -> {
            playerController.setInterval(viewModel.getIntervals().getValue());
            loadTrackList(repository.getTrackListId());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the front, so the preview and player state are
        // re-read.
        controlsView.refreshStartDelayPreview();
        playerController.refreshState();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in bindControls, before the activity is torn down.
        unregisterReceiver(commandReceiver);
        BillingManager.disconnect();
        super.onDestroy();
    }

    private void bindIntervals() {
        // The stored intervals go into the view model before the observer is added, so its first
        // call already carries them.
        viewModel.getIntervals().setValue(repository.loadIntervals());
        intervalsView.setViewModel(viewModel);
        // Each change reaches the input fields, the gauge, the track highlight and the player, so
        // these four never disagree.
        viewModel.getIntervals().observe(this, intervals -> {
            intervalsView.bindIntervals(intervals);
            gaugeView.setIntervals(intervals);
            tracksView.updateHighlightInterval(intervals);
            playerController.setInterval(intervals);
        });
        // The dialog edits the view model, so its result flows back through the observer above.
        gaugeView.setOnClickListener(v -> new IterationsDialog().show(this, viewModel));
    }

    private void bindControls() {
        IntentFilter filter = new IntentFilter();
        // One action per PlayerCommand; the listener maps each action back to its command.
        for (PlayerCommand command : PlayerCommand.values()) {
            filter.addAction(command.getIntentAction());
        }
        commandReceiver.setListener(new ErrorIgnoringCallback<Intent>() {
            @Override
            public void onResult(Intent intent) {
                playerController.executeCommand(PlayerCommand.fromIntentAction(intent.getAction()));
            }
        });
        // From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }

        playerController.addPlayerListener(controlsView.getMusicControlButtonsActivationListener());
        playerController.addPlayStateListener(intervalsView.getInputFieldActivationListener());
        playerController.addPlayStateListener(tracksView.getInputFieldActivationListener());
        playerController.addPlayStateListener(trackListManagerView.getEditTrackListTitleActivationListener());
        // Gets the same stopped flag as the listener below, so the gauge can only be tapped while
        // playback is stopped.
        playerController.addPlayStateListener(gaugeView::setEnabled);
        // MusicPlayer's stop disables the playlist; it is enabled again for the next run.
        playerController.addPlayStateListener(stopped -> {
            if (stopped) {
                playerController.resetPlayer();
            }
        });
        // Position updates arrive on a timer thread.
        playerController.addPositionListener(status -> runOnUiThread(() -> {
            // The gauge gets the elapsed time of the current slot as sound plus break, e.g. 30000
            // + 4000 gives 34000, along with the run's total.
            gaugeView.update(status.trackIndex, status.soundElapsed + status.breakElapsed, status.totalElapsed);
            if (status.warmingUp) {
                // Adding 999 before the whole-second division rounds the countdown up: 1500 ms
                // shows 2, 1000 shows 1, and only 0 shows 0.
                controlsView.setStartDelayCountdown(DateFormats.millisToSeconds(status.warmUpRemaining + 999));
            }
        }));
        playerController.addStateListener(status -> {
            tracksView.onPlayerStateChanged(status);
            // The gauge marks the break period while the status says interruptible.
            gaugeView.setBreakPeriodActive(status.interruptible);
        });
        playerController.addPlaylistListener(trackListManagerView.getTrackListChangeListener());
    }

    private void bindTracks() {
        // Both buttons open the same picker; only the request code differs.
        tracksView.setPickTrackButtonActionListener(() -> pickTrack(PICK_TRACK));
        tracksView.setPickBreakTrackButtonActionListener(() -> pickTrack(PICK_BREAK_TRACK));
        tracksView.setTrackManipulationListener(new TrackManipulationListener() {
            @Override
            public void onTrackMoved(Track track, int fromPosition, int toPosition) {
                playerController.moveTrack(track, fromPosition, toPosition);
                // After the move, the controller's whole new order is copied and stored, so the
                // stored order follows the player's.
                repository.updateTracks(trackList, new ArrayList<>(playerController.getTracks()));
            }

            @Override
            public void onTrackRemoved(Track track) {
                playerController.removeTrack(track);
                repository.removeTrack(trackList, track);
            }
        });
        // The break track can't be moved, so the move callback does nothing.
        tracksView.setBreakTrackManipulationListener(new TrackManipulationListener() {
            @Override
            public void onTrackMoved(Track track, int fromPosition, int toPosition) {
            }

            @Override
            public void onTrackRemoved(Track track) {
                playerController.clearBreakTrack();
                repository.removeBreakTrack(trackList);
            }
        });
        tracksView.setSortTrackListButtonActionListener(() -> {
            List<Track> tracks = new ArrayList<>(playerController.getTracks());
            // Sorted by title, ignoring case, with the file name for tracks without a title tag.
            Collections.sort(tracks, (a, b) -> titleOf(a).compareToIgnoreCase(titleOf(b)));
            for (int i = 0; i < tracks.size(); i++) {
                // Each index is looked up again because earlier moves shift the list. With C, A, B
                // playing, the first pass moves A from 1 to 0, giving A, C, B, and the second
                // moves B from 2 to 1.
                playerController.moveTrack(tracks.get(i), playerController.getTracks().indexOf(tracks.get(i)), i);
            }
            // The view is rebuilt from the sorted list instead of moving its rows.
            tracksView.clearTracks();
            tracksView.addTracks(tracks);
            repository.updateTracks(trackList, tracks);
        });
    }

    private void bindNavigation() {
        LinearLayout navigationView = findViewById(R.id.navigation);
        NavigationItem[] items = {
                new UpgradeMenuItem(this), new SettingsNavigationEntry(this), new HelpMenuEntry(this), new AboutScreen(this)
        };
        for (final NavigationItem item : items) {
            View row = new GenericListItem<NavigationItem>(this, item) {
                @Override
                protected String getTitle(NavigationItem model) {
                    return model.getTitle();
                }

                @Override
                protected String getSubtitle(NavigationItem model) {
                    // The subtitle shows the item's id.
                    return model.getId();
                }
            };
            row.setOnClickListener(v -> startActivity(new Intent(this, item.getActivityClass())));
            navigationView.addView(row);
        }
    }

    /**
     * The same fallback as the list rows: the file name stands in for a missing title tag.
     */
    private static String titleOf(Track track) {
        return track.hasTitle() ? track.getTitle() : track.getDefaultTitle();
    }

    private void pickTrack(int requestCode) {
        // ACTION_OPEN_DOCUMENT returns a document URI whose read permission can be persisted;
        // CATEGORY_OPENABLE limits the choice to files that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data adds nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // The track is read again at each start, so the permission has to outlast this one.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Each pick gets a fresh uuid, so the same file picked twice makes two rows.
            Track track = new TrackFactory(this).loadTrack(uri, UUID.randomUUID().toString());
            if (requestCode == PICK_TRACK) {
                tracksView.addTrack(track);
                playerController.addTrack(track);
                repository.addTrack(trackList, track);
            } else {
                // The break track is stored as a TrackCopy; loadTrackList picks it out of the
                // loaded tracks by that type.
                TrackCopy breakTrack = new TrackCopy(track);
                tracksView.setBreakTrack(breakTrack);
                playerController.setBreakTrack(breakTrack);
                // The old break track is removed before the new one is stored, so the list keeps
                // one.
                repository.removeBreakTrack(trackList);
                repository.setBreakTrack(trackList, breakTrack);
            }
        } catch (Exception e) {
            Log.e(MainActivity.class.getSimpleName(), "Not able to add track " + uri, e);
        }
    }

    /**
     * Makes the list current in the views and the player, with its tracks and its break track.
     */
    private void loadTrackList(long trackListId) {
        // The current list and its rows change at once; the tracks follow in the callback once
        // loaded.
        trackList = repository.getTrackList(trackListId);
        showTrackLists();
        repository.loadTracks(trackList, new ErrorIgnoringCallback<List<? extends Track>>() {
            @Override
            public void onResult(List<? extends Track> tracks) {
                // Iterates over a copy so the removals can't disturb the loop.
                for (Track track : new ArrayList<>(playerController.getTracks())) {
                    playerController.removeTrack(track);
                }
                tracksView.clearTracks();
                playerController.setPlaylist(trackList);
                TrackCopy breakTrack = null;
                for (Track track : tracks) {
                    // If several TrackCopy rows load, the last one wins; with none, breakTrack
                    // stays null and clears the break track in the view and player.
                    if (track instanceof TrackCopy) {
                        breakTrack = (TrackCopy) track;
                    } else {
                        tracksView.addTrack(track);
                        playerController.addTrack(track);
                    }
                }
                tracksView.setBreakTrack(breakTrack);
                playerController.setBreakTrack(breakTrack);
                // The player is reset only after the new tracks and break track are all in place.
                playerController.resetPlayer();
            }
        });
    }

    /**
     * A tap makes a list current; a long press deletes any other list.
     */
    private void showTrackLists() {
        // The rows are rebuilt from scratch each time; the current list is marked by comparing
        // ids.
        trackListsView.removeAllViews();
        for (final TrackList list : repository.loadTrackLists()) {
            View row = new TrackListItemView(this, list, list.getId() == trackList.getId());
            row.setOnClickListener(v -> {
                repository.setTrackListId(list.getId());
                loadTrackList(list.getId());
            });
            row.setOnLongClickListener(v -> {
                // The current list can't be deleted. The long press still returns true, consuming
                // the event, so no click follows.
                if (list.getId() != trackList.getId()) {
                    repository.deleteTrackList(list, new ErrorIgnoringCallback<Void>() {
                        @Override
                        public void onResult(Void result) {
                            showTrackLists();
                        }
                    });
                }
                return true;
            });
            trackListsView.addView(row);
        }
        // The flag is stored before the dialog shows, so the instruction appears once.
        if (!repository.getShowedTrackListDeleteInstruction()) {
            repository.setShowedTrackListDeleteInstruction(true);
            new MessageDialog(getString(R.string.track_list_delete_instruction_title),
                    getString(R.string.track_list_delete_instruction)).show(this);
        }
    }

    private void editTrackList() {
        // On confirm the header shows the new title at once; the rows are redrawn only after
        // storage has the new title.
        new TrackListEditDialog().showEditDialog(this, trackList, list -> {
            trackListManagerView.setCurrentTrackList(list);
            repository.updateTrackListTitle(list, list.getTitle(), new ErrorIgnoringCallback<TrackList>() {
                @Override
                public void onResult(TrackList updated) {
                    showTrackLists();
                }
            });
        });
    }
}
