/*
 * Track editing panel with two lists, the main tracks and a break list that setBreakTrack fills
 * with at most one track, each shown in a RecyclerView through its own adapter. Both adapters get
 * their list, an enabled check backed by one shared flag, colors and a manipulation listener that
 * forwards to the caller's listener. Every data change ends in refreshLists, which posts a redraw
 * of both lists and hides the break controls. Floating buttons pick tracks, sort, and, after a
 * long press on the pick button, pick a break track, gated by the upgrade status and a stored
 * preference. Play state callbacks switch the panel between editable and dimmed and mark the
 * playing track.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.MusicPlayer;
import ch.eldeza.intervalmusiccompositor.compositor.PlayStateListener;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackManipulationListener;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TracksView extends LinearLayout {

    /**
     * Read by every EnabledCheck handed to the adapters and swipe callbacks, and set only by the
     * play state listener, so one switch governs both lists.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Given to the main adapter; addTrack, addTracks and clearTracks change it and then refresh
     * both lists.
     */
    private final List<Track> trackList = new ArrayList<>();
    private final List<Track> breakTrackList = new ArrayList<>();

    /**
     * Assigned in initTracksView and read by the drag listener when a drag starts; only the main
     * list gets one for dragging.
     */
    private ItemTouchHelper dragHelper;

    private TrackListAdapter tracksAdapter;
    private TrackListAdapter breakAdapter;

    private RecyclerView tracksRecycler;
    private RecyclerView breakRecycler;

    private Action sortListener;
    private Action pickTrackListener;
    private Action pickBreakTrackListener;
    private TrackManipulationListener trackManipulationListener;
    private TrackManipulationListener breakTrackManipulationListener;

    /**
     * Resolved in initColors before the adapters are built: secondary and accent style the main
     * list, tertiary and accent-light the break list.
     */
    private int secondaryTextColor;
    private int accentColor;
    /**
     * Source of the upgrade status that limits the track count and decides whether a break track
     * may be picked.
     */
    private VersionInfo settingsProvider;

    private FloatingActionButton pickTrackButton;
    private FloatingActionButton pickBreakTrackButton;
    private View closeBreakButtonPane;
    private FloatingActionButton sortButton;
    private int tertiaryTextColor;
    private int accentLightColor;
    /**
     * Provides the stored preference that decides whether the sort button may be shown.
     */
    private SettingsReader appPreferences;

    public TracksView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Order matters: the layout must be inflated before views are found, colors resolved
        // before the adapters take them, the preferences read before initSortButton, and
        // initPickTrackButton run before initBreakButtons adds a long-click listener to the pick
        // button.
        initSettings();
        initAppPreferences();
        inflateLayout(context);
        initColors();
        initBreakTracksView();
        initTracksView();
        initSortButton();
        initPickTrackButton();
        initBreakButtons();
    }

    private int resolveColor(final int colorResource) {
        return getContext().getResources().getColor(colorResource);
    }

    private void hideBreakControls() {
        setBreakControlsVisible(false);
    }

    private void initSettings() {
        settingsProvider = VersionInfo.getInstance();
    }

    private void initBreakTracksView() {
        breakRecycler = findViewById(R.id.breakTracks);

        // The break list gets no drag listener and ignores moves; removals go to the caller's
        // break listener, which must be set before the first removal.
        breakAdapter = new TrackListAdapter(breakTrackList, null, new EnabledCheck() {
            @Override public boolean isEnabled() {
                return enabled.get();
            }
        }, tertiaryTextColor, accentLightColor, new TrackManipulationListener() {
            @Override public void onTrackMoved(final Track track, final int fromPosition, final int toPosition) {
            }

            @Override public void onTrackRemoved(final Track trackCopy) {
                breakTrackManipulationListener.onTrackRemoved(trackCopy);
            }
        }, new Action() {
            @Override public void perform() {
                refreshLists();
            }
        });
        breakRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        breakRecycler.setItemAnimator(new DefaultItemAnimator());
        breakRecycler.setAdapter(breakAdapter);

        // Where the main list passes UP and DOWN, the break list passes 0, so only the left swipe
        // direction is given.
        final SwipeDeleteCallback swipeDeleteHandler = new SwipeDeleteCallback(getContext(), 0, ItemTouchHelper.LEFT, breakAdapter,
            new EnabledCheck() {
                @Override public boolean isEnabled() {
                    return enabled.get();
                }
            });
        // Kept local because no drag is ever started on the break list; the helper only needs
        // attaching.
        final ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeDeleteHandler);
        swipeHelper.attachToRecyclerView(breakRecycler);
    }

    private void initBreakButtons() {
        closeBreakButtonPane = findViewById(R.id.closeBreakButtonPane);

        pickBreakTrackButton = findViewById(R.id.pickBreakTrackButton);
        pickBreakTrackButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                if (pickBreakTrackListener != null) {
                    // Availability is read from the upgrade status at click time, not fixed at
                    // setup.
                    if (canPickBreakTrack()) {
                        pickBreakTrackListener.perform();
                    }
                }
            }
        });

        // A long press on the main pick button reveals the break controls; true consumes the
        // press, false leaves it unhandled when break tracks are not available.
        pickTrackButton.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(final View v) {
                if (canPickBreakTrack()) {
                    showBreakControls();
                    return true;
                }
                return false;
            }
        });

        closeBreakButtonPane.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                hideBreakControls();
            }
        });
    }

    private void initPickTrackButton() {
        pickTrackButton = findViewById(R.id.pickTrackButton);
        pickTrackButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                if (pickTrackListener != null) {
                    // canAddTrack compares the list size with the upgrade limit, e.g. with a limit
                    // of 5 and 5 tracks a click does nothing.
                    if (canAddTrack()) {
                        pickTrackListener.perform();
                    }
                }
            }
        });
    }

    private void initAppPreferences() {
        appPreferences = new SettingsReader(getContext());
    }

    private void initColors() {
        secondaryTextColor = resolveColor(R.color.textSecondary);
        accentColor = resolveColor(R.color.colorAccent);
        tertiaryTextColor = resolveColor(R.color.textTertiary);
        accentLightColor = resolveColor(R.color.colorAccentLight);
    }

    private void initSortButton() {
        sortButton = findViewById(R.id.sortTrackListButton);
        sortButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                if (sortListener != null) {
                    sortListener.perform();
                }
            }
        });
        // At setup visibility follows only the preference; the play state listener later also
        // requires that a track can still be added.
        updateFabVisibility(sortButton, isSortingEnabled());
    }

    private void initTracksView() {
        tracksRecycler = findViewById(R.id.tracks);

        // dragHelper is assigned further down in this method; it is only read once a drag starts,
        // after setup.
        tracksAdapter = new TrackListAdapter(trackList, new DragListener() {
            @Override
            public void onDragStart(final RecyclerView.ViewHolder viewHolder) {
                Log.d(getClass().getSimpleName(), "Start drag");
                dragHelper.startDrag(viewHolder);
            }

            @Override
            public void onDragStop(final RecyclerView.ViewHolder viewHolder) {
                Log.d(getClass().getSimpleName(), "Stop drag");
            }
        }, new EnabledCheck() {
            @Override public boolean isEnabled() {
                return enabled.get();
            }
        }, secondaryTextColor, accentColor, new TrackManipulationListener() {
            @Override public void onTrackMoved(final Track track, final int fromPosition, final int toPosition) {
                trackManipulationListener.onTrackMoved(track, fromPosition, toPosition);
            }

            @Override public void onTrackRemoved(final Track track) {
                trackManipulationListener.onTrackRemoved(track);
            }
        }, new Action() {
            @Override public void perform() {
                refreshLists();
            }
        });
        tracksRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        tracksRecycler.setItemAnimator(new DefaultItemAnimator());
        tracksRecycler.setAdapter(tracksAdapter);

        // UP and DOWN allow reordering by drag next to the left swipe, so one helper serves both,
        // and startDrag works through it.
        final SwipeDeleteCallback swipeDeleteHandler = new SwipeDeleteCallback(getContext(), ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT,
                tracksAdapter,
                new EnabledCheck() {
                    @Override public boolean isEnabled() {
                        return enabled.get();
                    }
                });
        dragHelper = new ItemTouchHelper(swipeDeleteHandler);
        dragHelper.attachToRecyclerView(tracksRecycler);
    }

    private void inflateLayout(final Context context) {
        inflate(context, R.layout.view_track_list, this);
    }

    private boolean isSortingEnabled() {
        return appPreferences.isTrackSortVisible();
    }

    private void setBreakControlsVisible(final boolean visible) {
        // Checking the button is enough because initBreakButtons assigns the pane before it.
        if (pickBreakTrackButton != null) {
            final int paneVisibility = visible ? VISIBLE : GONE;
            closeBreakButtonPane.setVisibility(paneVisibility);
            updateFabVisibility(pickBreakTrackButton, visible);
        }
    }

    private void refreshLists() {
        // post queues the work on the view's UI thread, so it runs after the current call returns;
        // every refresh also hides the break controls, e.g. right after a break track is set.
        post(new Runnable() {
            @Override public void run() {
                // notifyDataSetChanged rebinds every row, which also redraws the selection and
                // interval highlights.
                tracksAdapter.notifyDataSetChanged();
                breakAdapter.notifyDataSetChanged();
                hideBreakControls();
            }
        });
    }

    private void updateFabVisibility(final FloatingActionButton fab, final boolean visible) {
        if (visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    interface ItemChangeListener {
        void onItemRemoved(int position);

        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * Implemented in initTracksView so the adapter can start a drag through dragHelper; onDragStop
     * only logs.
     */
    interface DragListener {
        void onDragStart(RecyclerView.ViewHolder viewHolder);

        void onDragStop(RecyclerView.ViewHolder viewHolder);
    }

    private void showBreakControls() {
        setBreakControlsVisible(true);
    }

    private boolean canPickBreakTrack() {
        return settingsProvider.getUpgradeStatus().isBreakTrackAvailable();
    }

    private boolean canAddTrack() {
        return trackList.size() < settingsProvider.getUpgradeStatus().getMaxTracks();
    }

    public void onPlayerStateChanged(final MusicPlayer.PlayerStatus playerStatus) {
        // No main track counts as playing while stopped or warming up, e.g. running true with
        // warmingUp true gives null.
        final Track trackPlaying = playerStatus.running && !playerStatus.warmingUp ? playerStatus.track : null;
        Track selectedTrack = null;

        // During an interruptible playlist the break track is highlighted and no main track;
        // otherwise the break highlight is cleared and the playing track, if any, is highlighted.
        if (playerStatus.playlistActive && playerStatus.interruptible) {
            breakAdapter.setSelectedTrack(playerStatus.breakTrack);
        } else {
            breakAdapter.setSelectedTrack(null);
            selectedTrack = trackPlaying;
        }
        // selectedTrack stays null in the interruptible playlist case, so the main list then shows
        // no highlight.
        tracksAdapter.setSelectedTrack(selectedTrack);

        refreshLists();
    }

    public void updateHighlightInterval(final IntervalSettings currentInterval) {
        // Both adapters get the same interval, so their highlights stay in step.
        breakAdapter.setHighlightInterval(currentInterval);
        tracksAdapter.setHighlightInterval(currentInterval);
        refreshLists();
    }

    public PlayStateListener getInputFieldActivationListener() {
        return new PlayStateListener() {
            @Override public void onPlayStateChanged(final boolean active) {
                enabled.set(active); // enables or disables track manipulation (changes, dragging, adding, removal)

                // Pick and sort buttons are offered only while editing is active and the track
                // limit is not reached, e.g. active with 5 of 5 tracks hides both; sorting also
                // needs the preference.
                final boolean enablePickTrackMode = (active && canAddTrack());

                pickTrackButton.setEnabled(enablePickTrackMode);
                updateFabVisibility(sortButton, enablePickTrackMode && isSortingEnabled());
                updateFabVisibility(pickTrackButton, enablePickTrackMode);

                // While inactive both lists are disabled and drawn at half opacity.
                final float alpha = active ? 1.0f : 0.5f;
                tracksRecycler.setEnabled(active);
                tracksRecycler.setAlpha(alpha);

                breakRecycler.setEnabled(active);
                breakRecycler.setAlpha(alpha);
            }
        };
    }

    public void setBreakTrack(final TrackCopy trackCopy) {
        // Replaces rather than appends, so the break list holds at most one track; a null argument
        // just empties it.
        breakTrackList.clear();
        if (trackCopy != null) {
            breakTrackList.add(trackCopy);
        }
        refreshLists();
    }

    public void setBreakTrackManipulationListener(final TrackManipulationListener listener) {
        breakTrackManipulationListener = listener;
    }

    public void setPickBreakTrackButtonActionListener(final Action action) {
        pickBreakTrackListener = action;
    }

    public void setPickTrackButtonActionListener(final Action action) {
        pickTrackListener = action;
    }

    public void setSortTrackListButtonActionListener(final Action action) {
        sortListener = action;
    }

    public void setTrackManipulationListener(final TrackManipulationListener listener) {
        trackManipulationListener = listener;
    }

    public void addTrack(final Track track) {
        // Adding here does not consult canAddTrack; the limit is applied only when the pick button
        // is clicked.
        trackList.add(track);
        refreshLists();
    }

    public void addTracks(final List<Track> tracks) {
        trackList.addAll(tracks);
        refreshLists();
    }

    public void clearBreakTracks() {
        breakTrackList.clear();
        refreshLists();
    }

    public void clearTracks() {
        trackList.clear();
        refreshLists();
    }

}
