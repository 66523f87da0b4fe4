/*
 * Binds to the MusicPlayer service, forwards UI requests to it, and passes player events out to
 * several listener collections. Binding is asynchronous: the constructor only starts it. Until
 * onServiceConnected sets player and connected, methods that touch player would fail, which is why
 * runWhenConnected queues actions. Once connected, callbacks registered on the player refresh
 * position, state, notification and playlist listeners. Starting playback runs a 20 ms position
 * timer, and the finish callback stops it and reports the stopped state.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.intervals.NamedInterval;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * UI access to musicPlayer features.
 * <p/>
 * Interacting with the UI does not guarantee availability of the musicPlayer.
 * The musicPlayer might be idle or yet to be started. In order to ensure a certain state of the musicPlayer,
 * the methods {@link #isPlayerAvailable()} and {@link #runWhenConnected(Action)} should be used.
 *
 * @see #runWhenConnected(Action)
 * @see #isPlayerAvailable()
 */
public class PlayerController {

    /**
     * Set by every constructor call, so it holds the most recently created controller.
     */
    private static PlayerController instance;

    /**
     * Concurrent queues, because the position timer iterates listeners on its own thread while the
     * UI adds and clears them.
     */
    private final Collection<PlaybackInfoListener> positionListeners = new ConcurrentLinkedQueue<>();

    private final Collection<PlaybackInfoListener> stateListeners = new ConcurrentLinkedQueue<>();

    private final Collection<PlayStateListener> playStateListeners = new ConcurrentLinkedQueue<>();

    private final Collection<PlayerListener> playerListeners = new ConcurrentLinkedQueue<>();

    private final Collection<Consumer<TrackList>> playlistListeners = new ConcurrentLinkedQueue<>();

    private final Collection<Consumer<List<Track>>> trackListListeners = new ConcurrentLinkedQueue<>();

    private final PlayerNotification notification;

    /**
     * Actions waiting for the service. Access is guarded by synchronizing on the list itself.
     */
    private final List<Action> pendingActions = new ArrayList<>();

    /**
     * Set only by setPlaylist. The track and break-track callbacks write into it, so it must be
     * set before those fire.
     */
    private TrackList playlist;

    /**
     * Tracks looping for toggleRepeat; notifyTrackListChanged resets it to false.
     */
    private boolean repeatEnabled = false;

    /**
     * The musicPlayer service instance.
     */
    private MusicPlayer player;

    /**
     * True between onServiceConnected and onServiceDisconnected.
     */
    private boolean connected;

    /**
     * Non-null only while a position timer runs, from a play start until playback stops.
     */
    private Timer positionTimer;

    /**
     * Last status read from the player. While it is null, position and state listeners are not
     * notified.
     */
    private MusicPlayer.PlayerStatus playbackInfo;


    /**
     * Create a new PlayerController for the given context.
     *
     * @param context   Android application context.
     */
    public PlayerController(Context context) {
        notification = new PlayerNotification(context);

        // Bind to the MusicPlayer service.
        Intent intent = new Intent(context, MusicPlayer.class);
        // BIND_AUTO_CREATE starts the service if needed. player stays null until
        // PlayerServiceConnection receives the binder.
        context.bindService(intent, new PlayerServiceConnection(), Context.BIND_AUTO_CREATE);

        setInstance(this);
    }


    private boolean isPlaylistActive() {
        return player.isPlaylistActive();
    }


    private boolean isServiceReady() {
        return connected && player != null;
    }


    private void notifyStateChanged(PlaybackState state) {
        for (PlayerListener listener : playerListeners) {
            listener.onPlayerStateChanged(state);
        }
    }


    private void notifyPlaylistReadyChanged() {
        for (PlayerListener listener : playerListeners) {
            listener.onPlaylistReadyChanged(player.isPlaylistReady());
        }
    }


    private void notifyPlaylistChanged() {
        for (Consumer<TrackList> listener : playlistListeners) {
            listener.accept(playlist);
        }
    }


    /**
     * Each listener gets a fresh getTracks result from the player.
     */
    private void notifyTrackListChanged() {
        repeatEnabled = false;
        for (Consumer<List<Track>> listener : trackListListeners) {
            listener.accept(getTracks());
        }
    }


    /**
     * Called when the playback has finished.
     */
    private void onPlaybackStopped() {
        // The 20 ms position updates end first. The delayed notification refresh then shows the
        // stopped state, and play-state listeners hear stopped.
        stopPositionTimer();

        startNotificationTimer();

        notifyStopped();
    }


    private void notifyStopped() {
        notifyPlayStateListeners(true);
    }


    private void notifyStarted() {
        notifyPlayStateListeners(false);
    }


    private void refreshPlaybackInfo() {
        playbackInfo = player.getStatus();
    }


    /**
     * Reads a fresh status, then pushes it to position listeners. A null status notifies nobody.
     */
    private void notifyPositionListeners() {
        refreshPlaybackInfo();

        if (playbackInfo != null) {
            for (PlaybackInfoListener listener : positionListeners) {
                listener.onUpdate(playbackInfo);
            }
        }
    }


    /**
     * Allows for the UI to reset its state based on the MusicPlayer current position and playing state.
     */
    public void refreshState() {
        if (player != null) {
            // Stopped is reported as the inverse of isCurrentRunning.
            notifyPlayStateListeners(!player.isCurrentRunning());
            notifyPlaylistReadyChanged();
            notifyStateChanged(player.getCurrentStatus());
            notifyPositionListeners();
            refreshAll();
        }
    }


    private void notifyPlayStateListeners(boolean isStopped) {
        for (PlayStateListener listener :  playStateListeners) {
            listener.onPlayStateChanged(isStopped);
        }
    }


    /**
     * Request that all relevant listeners are refreshed.
     */
    private void refreshAll() {
        // The notification and the state listeners both use the status read here.
        refreshPlaybackInfo();
        updateNotification();
        notifyStateListeners();
    }


    private void notifyStateListeners() {
        if (playbackInfo != null) {
            for (PlaybackInfoListener listener : stateListeners) {
                listener.onUpdate(playbackInfo);
            }
        }
    }


    /**
     * Registers the listeners on the player service.
     */
    private void registerPlayerCallbacks() {
        // The playlist's track count is synced before listeners are told, so track-list and
        // playlist listeners see the new count.
        player.addTrackListener((t) -> {
            playlist.setTrackCount(player.getTrackCount());
            notifyTrackListChanged();
            notifyPlaylistChanged();
        });
        player.addBreakTrackListener((s) -> playlist.setActive(isPlaylistActive()));
        // On each player state change, position listeners are refreshed, then the notification and
        // state listeners, then player listeners get the current playback state.
        player.addStateCallback(() -> {
            notifyPositionListeners();
            refreshAll();
            notifyStateChanged(player.getCurrentStatus());
        });
    }


    public static PlayerController getInstance() {
        return instance;
    }


    /**
     * False before any controller exists and while its service is unbound.
     */
    public static boolean isAvailable() {
        return instance != null && instance.isServiceReady();
    }


    public IntervalSettings getCurrentInterval() {
        return player.getProgram();
    }


    public void setInterval(IntervalSettings interval) {
        // Without a bound service the interval is neither passed on nor observed.
        if (player != null) {
            player.setProgram(interval);
            // Listen to updates
            interval.addOrReplaceObserver(new NamedInterval(PlayerController.class.getSimpleName()) {
                @Override
                public void update(final Observable o, final Object arg) {
                    // Any interval change makes player listeners receive the playlist readiness
                    // again.
                    notifyPlaylistReadyChanged();
                }
            });
        }
    }


    public TrackCopy getBreakTrack() {
        return player.getBreakTrack();
    }


    public TrackList getPlaylist() {
        return playlist;
    }


    public List<Track> getTracks() {
        return player.getTracks();
    }


    private void startPositionTimer() {
        // Runs every 20 ms from the start, on the Timer's own thread, so position listeners are
        // called off the main thread. It notifies only while the player is playing or warming up.
        positionTimer = new Timer();
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (player.isCurrentPlaying() || player.isWarmingUp()) {
                    notifyPositionListeners();
                }
            }
        }, 0, 20);
    }


    private void stopPositionTimer() {
        if (positionTimer != null) {
            // cancel stops future runs and purge drops the cancelled task. Clearing the field lets
            // the next start create a new Timer, since a cancelled Timer cannot be scheduled
            // again.
            positionTimer.cancel();
            positionTimer.purge();
            positionTimer = null;
        }
    }


    private void updateNotification() {
        // While running, the notification shows the latest status if there is one; otherwise it is
        // refreshed after a delay.
        if (player.isCurrentRunning()) {
            if (playbackInfo != null) {
                notification.update(playbackInfo);
            }
        } else {
            startNotificationTimer();
        }
    }


    /**
     * Refreshes the notification after a short delay.
     */
    private void startNotificationTimer() {
        // A single 200 ms countdown whose onFinish refreshes the notification; onTick does
        // nothing.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                notification.refresh();
            }
        }.start();
    }


    public void addStateListener(PlaybackInfoListener listener) {
        stateListeners.add(listener);
    }


    public void addPositionListener(PlaybackInfoListener listener) {
        positionListeners.add(listener);
    }


    public void clearStateListeners() {
        stateListeners.clear();
    }


    public void clearPositionListeners() {
        positionListeners.clear();
    }


    public void addPlayStateListener(PlayStateListener listener) {
        playStateListeners.add(listener);
    }


    public void clearPlayStateListeners() {
        playStateListeners.clear();
    }


    public void addPlayerListener(PlayerListener listener) {
        playerListeners.add(listener);
    }


    public void addPlaylistListener(Consumer<TrackList> listener) {
        playlistListeners.add(listener);
    }


    public void clearPlayerListeners() {
        playerListeners.clear();
    }


    public void clearPlaylistListeners() {
        playlistListeners.clear();
    }


    public void addTrackListListener(Consumer<List<Track>> listener) {
        trackListListeners.add(listener);
    }


    public void clearTrackListListeners() {
        trackListListeners.clear();
    }


    /**
     * Executes all effects of a musicPlayer command such as issuing commands to the musicPlayer itself and updating UI status.
     *
     * @param command   Command to execute.
     */
    public synchronized void executeCommand(PlayerCommand command) {
        // Synchronized, so commands run one at a time on this controller. Only PLAY_PAUSE has
        // effects here before dispatch; STOP, FORWARD and BACKWARD go straight to the player.
        Log.d(getClass().getSimpleName(), "Invoking command: " + command);
        switch (command) {
            case PLAY_PAUSE:
                togglePlayPause();
                return;
            case STOP:
                player.dispatchCommand(PlayerCommand.STOP);
                return;
            case FORWARD:
                player.dispatchCommand(PlayerCommand.FORWARD);
                return;
            case BACKWARD:
                player.dispatchCommand(PlayerCommand.BACKWARD);
                return;
            default:
                throw new IllegalArgumentException("Unknown command");
        }
    }

    /**
     * The finish callback is set again on every start from a stopped state and points to
     * onPlaybackStopped.
     */
    private void registerStopCallback() {
        player.setFinishCallback(
            this::onPlaybackStopped
        );
    }

    /**
     * When the player is not running, nothing happens unless the playlist is ready. In that case
     * listeners hear not-stopped, the position timer starts and the stop callback is registered
     * before the command is sent. When it is running, the command is forwarded as is.
     */
    private void togglePlayPause() {
        if (!player.isCurrentRunning()) {
            if (!player.isPlaylistReady()) {
                return;
            }

            notifyStarted();
            startPositionTimer();
            registerStopCallback();
        }

        player.dispatchCommand(PlayerCommand.PLAY_PAUSE);
    }

    public void resetPlayer() {
        player.enablePlaylist();
    }


    public boolean isPlayerAvailable() {
        return isServiceReady();
    }


    /**
     * fromPosition is only logged; the player receives just the track and toPosition.
     */
    public void moveTrack(Track track, int fromPosition, int toPosition) {
        Log.d(PlayerController.class.getSimpleName(), "Moving track from position " + fromPosition + " to " + toPosition + ": " + track);

        player.insertTrack(track, toPosition);
    }


    /**
     * Break-track changes notify both readiness and playlist listeners, then refreshState sends
     * every other listener the current state.
     */
    public void clearBreakTrack() {
        player.clearBreakTrack();
        notifyPlaylistReadyChanged();
        notifyPlaylistChanged();
        refreshState();
    }


    public void removeTrack(Track track) {
        Log.d(PlayerController.class.getSimpleName(), "Removing track: " + track);

        player.removeTrack(track);
        notifyPlaylistReadyChanged();
        refreshState();
    }


    public void addTrack(Track track) {
        Log.d(PlayerController.class.getSimpleName(), "Adding track: " + track);

        player.addTrack(track);
        notifyPlaylistReadyChanged();
        refreshState();
    }


    public void setBreakTrack(TrackCopy track) {
        player.setBreakTrack(track);
        notifyPlaylistReadyChanged();
        notifyPlaylistChanged();
        refreshState();
    }


    /**
     * notifyPlaylistReadyChanged reads player, so the service must be connected before this is
     * called.
     */
    public void setPlaylist(TrackList playlist) {
        this.playlist = playlist;
        notifyPlaylistReadyChanged();
        notifyPlaylistChanged();
        refreshState();
    }


    /**
     * Calls alternate between looping on and off, starting with on. notifyTrackListChanged clears
     * the flag, so it is set afterwards. Any track list change makes the next call turn looping
     * on.
     */
    public void toggleRepeat() {
        if (repeatEnabled) {
            player.setLooping(false);
            notifyTrackListChanged();
        } else {
            player.setLooping(true);
            notifyTrackListChanged();
            repeatEnabled = true;
        }
    }



    /**
     * True while fewer than count tracks are loaded. With count 10, 9 tracks give true and 10 give
     * false.
     */
    public boolean hasCapacity(int count) {
        return getTracks().size() < count;
    }


    private static void setInstance(PlayerController playerController) {
        PlayerController.instance = playerController;
    }



    /**
     * Actions run in the order they were queued, then the queue is emptied under the same lock.
     */
    private void runPendingActions() {
        synchronized (pendingActions) {
            for (Action action : pendingActions) {
                action.perform();
            }
            pendingActions.clear();
        }
    }


    /**
     * Queues the action. If the service is already connected, the whole queue runs now; otherwise
     * it waits for onServiceConnected.
     */
    public void runWhenConnected(Action action) {
        synchronized (pendingActions) {
            pendingActions.add(action);
        }

        if (connected) {
            runPendingActions();
        }
    }


    /**
     * Callback for establishing and tearing down a connection with the actual musicPlayer service.
     */
    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(PlayerController.this.getClass().getSimpleName(), "Connected MusicPlayer service.");
            PlayerController.this.connected = true;

            // Retrieve the MusicPlayer service instance
            MusicPlayer.LocalBinder binder = (MusicPlayer.LocalBinder) iBinder;
            PlayerController.this.player = binder.getService();

            // Pending actions run before the player callbacks are registered, so anything they
            // trigger on the player does not reach those callbacks.
            runPendingActions();

            // Enable relevant player callbacks
            registerPlayerCallbacks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing player makes isServiceReady and isAvailable false. The playlist and all
            // listeners are kept.
            connected = false;
            player = null;
            Log.d(PlayerController.this.getClass().getSimpleName(), "Disconnected MusicPlayer service.");
        }
    }
}
