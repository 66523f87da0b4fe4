/*
 * Runs an interval workout as an Android service: an optional warm-up countdown, then for each
 * iteration a sound part played from the current track and an optional break part played from a
 * shared break track, until the iteration count is reached. Every phase is a State object. User
 * commands reach the current state through dispatchCommand, and states and timer callbacks ask for
 * transitions that are queued and applied one by one on the main looper. The states share the
 * outer fields: trackIndex, one stopwatch per phase holding elapsed time, the CountDownTimers that
 * end each phase, and the two MediaPlayers. Leaving StoppedState prepares the break player, so
 * that happens before any break runs, and pausing keeps stopwatch time so a resumed phase
 * continues from the same position for its remaining time.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;
import ch.eldeza.intervalmusiccompositor.utils.Stopwatch;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MusicPlayer extends Service {
    /**
     * Starts in StoppedState without running its enter, so nothing is stopped or reported when the
     * service is created.
     */
    private final StateMachine stateMachine = new StateMachine(StoppedState.class);
    /**
     * Each stopwatch holds the elapsed time of one phase; a pause keeps the value, while stepping
     * tracks or stopping resets it.
     */
    private final Stopwatch warmUpStopwatch = new Stopwatch();
    private final Stopwatch soundStopwatch = new Stopwatch();
    private final Stopwatch breakStopwatch = new Stopwatch();

    /**
     * Each timer ends one phase; the cancel helpers both cancel and null the field, so a second
     * cancel does nothing.
     */
    private CountDownTimer warmUpTimer;
    private CountDownTimer soundTimer;
    private CountDownTimer breakTimer;
    private MediaPlayer breakPlayer;
    private MediaPlayer soundPlayer;
    /**
     * Zero-based index of the current iteration; it also selects the track slot, the sound offset
     * and the break offset. stopAll sets it back to 0.
     */
    private int trackIndex = 0;

    private IntervalSettings program = IntervalSettings.DEFAULT;

    private Action finishCallback;

    private SettingsReader settings;

    private final MediaPlayerUtils playlist = new MediaPlayerUtils();

    /**
     * Listeners are kept in HashSets, so adding the same listener twice registers it once, and
     * notification order is unspecified.
     */
    private final Collection<Consumer<List<Track>>> trackListeners = new HashSet<>();
    private final Collection<Consumer<TrackCopy>> breakTrackListeners = new HashSet<>();
    /**
     * Plays countdown sounds on warm-up and break ticks; StoppedState.exit hands it the playlist
     * and stopAll releases it.
     */
    private final CountdownSoundPlayer progressBroadcaster = new CountdownSoundPlayer();

    private void notifyBreakTrackListeners() {
        for (Consumer<TrackCopy> breakTrackListener : breakTrackListeners) {
            breakTrackListener.accept(playlist.getBreakTrack());
        }
    }

    private void invokeFinishCallback() {
        if (finishCallback != null) {
            finishCallback.perform();
        }
    }

    private void notifyTrackListeners() {
        for (Consumer<List<Track>> trackListener : trackListeners) {
            trackListener.accept(playlist.getTracks());
        }
    }

    private void cancelBreakTimer() {
        if (breakTimer != null) {
            breakTimer.cancel();
            breakTimer = null;
        }
    }

    private void cancelSoundTimer() {
        if (soundTimer != null) {
            soundTimer.cancel();
            soundTimer = null;
        }
    }

    /**
     * Called on entering StoppedState and from onDestroy. Releases both players and the countdown
     * sounds, disables the playlist and returns to the first iteration; stopwatches and timers are
     * handled by the callers.
     */
    private void stopAll() {
        releaseSoundPlayer();

        releaseBreakPlayer();

        stopProgress();

        playlist.setEnabled(false);

        trackIndex = 0;
    }

    private void releaseBreakPlayer() {
        // The field is cleared before release, so it never refers to a player that has been
        // released.
        MediaPlayer player = breakPlayer;
        breakPlayer = null;
        MediaPlayerUtils.release(player);
    }

    private void stopProgress() {
        progressBroadcaster.release();
    }

    private void releaseSoundPlayer() {
        // Same clear-then-release order as releaseBreakPlayer.
        MediaPlayer player = soundPlayer;
        soundPlayer = null;
        MediaPlayerUtils.release(player);
    }

    /**
     * Position in the break track where this iteration's break begins, looked up in the playlist
     * by trackIndex.
     */
    private long getTrackStart() {
        return playlist.getBreakOffset(trackIndex);
    }

    private long getBreakElapsed() {
        return breakStopwatch.getElapsed();
    }

    private long getSoundElapsed() {
        return soundStopwatch.getElapsed();
    }

    private long getSoundTrackOffset() {
        return playlist.getSoundOffset(trackIndex);
    }

    /**
     * Returns null when there are no tracks, or when the slot lookup throws a NullPointerException
     * or IndexOutOfBoundsException; either exception is logged as a warning and not rethrown, so
     * building a status still succeeds.
     */
    private Track getCurrentTrackInfo() {
        if (playlist.hasTracks()) {
            try {
                return playlist.getSlot(trackIndex).getTrack();
            } catch (NullPointerException e) {
                Log.w(MusicPlayer.class.getSimpleName(), "NPE in getCurrentTrackForInformation");
            } catch (IndexOutOfBoundsException e) {
                Log.w(MusicPlayer.class.getSimpleName(), "IndexOutOfBoundsException in getCurrentTrackForInformation");
            }
        }

        return null;
    }

    /**
     * Created on first call and reused afterwards.
     */
    private SettingsReader getSettings() {
        if (settings == null) {
            settings = new SettingsReader(getApplicationContext());
        }

        return settings;
    }

    /**
     * Warm-up length minus time already counted, in ms; a 10 s start delay with 3000 ms elapsed
     * gives 7000.
     */
    private long getWarmUpRemaining() {
        return getWarmUpDuration() - warmUpStopwatch.getElapsed();
    }

    /**
     * Counts every earlier iteration as a full cycle. With a 60000 ms cycle, trackIndex 2, 10000
     * ms of sound and no break elapsed, the result is 2 * 60000 + 10000 = 130000.
     */
    private long getTotalElapsed() {
        return trackIndex * program.getCycleDuration() + getSoundElapsed() + getBreakElapsed();
    }

    /**
     * The start delay setting is in seconds; multiplying by 1000L gives ms as a long, so 5 becomes
     * 5000.
     */
    private long getWarmUpDuration() {
        return getSettings().getStartDelayDuration() * 1000L;
    }

    /**
     * Called when leaving StoppedState. After preparing the playlist it starts the break player
     * and pauses it at once, leaving it paused until BreakState seeks and starts it.
     */
    private void prepareBreakPlayer() {
        playlist.prepare(getApplicationContext());
        breakPlayer = playlist.getBreakPlayer();
        breakPlayer.start();
        breakPlayer.pause();
    }

    private boolean isCurrentInterruptible() {
        return stateMachine.getCurrent().isInterruptible();
    }

    /**
     * Resumes the break where it stopped: this iteration's break offset plus break time already
     * elapsed. An offset of 30000 with 5000 elapsed seeks to 35000. Nothing is seeked while the
     * playlist is inactive.
     */
    private void seekBreakPlayer() {
        if (isPlaylistActive()) {
            breakPlayer.seekTo((int) (getTrackStart() + breakStopwatch.getElapsed()));
        }
    }

    /**
     * Reuses a player that prepareNextTrack may have stored in the slot, or else creates one. It
     * then seeks to the sound offset plus sound time already elapsed. startSoundPart calls this
     * before the stopwatch resumes, so the elapsed value is exactly the time already played.
     */
    private void prepareSoundPlayer() {
        TrackSlot<Track> slot = playlist.getSlot(trackIndex);

        soundPlayer = slot.hasPlayer() ? slot.getPlayer() : playlist.createPlayer(slot.getTrack());

        soundPlayer.seekTo((int) (getSoundTrackOffset() + soundStopwatch.getElapsed()));
    }

    /**
     * Resets elapsed time to zero and cancels the timer; used when stepping to another track or
     * stopping, whereas a pause keeps the elapsed time.
     */
    private void stopBreakStopwatch() {
        breakStopwatch.reset();
        cancelBreakTimer();
    }

    private void stopSoundStopwatch() {
        soundStopwatch.reset();
        cancelSoundTimer();
    }

    /**
     * True from 2000 ms into the current interval. With 1500 ms of sound elapsed it is false, so a
     * rewind moves to the previous track. From 2000 ms onward, a rewind restarts the current track
     * instead.
     */
    private boolean isPastTrackStart() {
        return 2000 <= getSoundElapsed() + getBreakElapsed();
    }

    /**
     * Every playlist change is followed by notifying track listeners with the full track list.
     */
    void addTrack(Track track) {
        playlist.addTrack(track);

        notifyTrackListeners();
    }

    void addBreakTrackListener(Consumer<TrackCopy> breakTrackListener) {
        breakTrackListeners.add(breakTrackListener);
    }

    void addTrackListener(Consumer<List<Track>> trackListener) {
        trackListeners.add(trackListener);
    }

    /**
     * Listeners are notified with a null break track.
     */
    void clearBreakTrack() {
        playlist.setBreakTrack(null);

        notifyBreakTrackListeners();
    }

    void enablePlaylist() {
        playlist.setEnabled(true);
    }

    TrackCopy getBreakTrack() {
        return playlist.getBreakTrack();
    }

    public IntervalSettings getProgram() {
        return program;
    }

    PlaybackState getCurrentStatus() {
        return stateMachine.getCurrent().getPlaybackStatus();
    }

    int getTrackCount() {
        return playlist.getTracks().size();
    }

    /**
     * Captures the current values once; the returned object does not follow later playback.
     */
    PlayerStatus getStatus() {
        return new PlayerStatus(
                program,
                trackIndex,
                getCurrentTrackInfo(),
                getBreakTrack(),

                getTotalElapsed(),
                getSoundElapsed(),
                getBreakElapsed(),
                getWarmUpRemaining(),

                isCurrentRunning(),
                isCurrentPlaying(),
                isWarmingUp(),
                isCurrentInterruptible(),
                isPlaylistActive()
        );
    }

    List<Track> getTracks() {
        return playlist.getTracks();
    }

    boolean isBreakCountdownEnabled() {
        return settings.isBreakCountdownActive();
    }

    boolean isPlaylistActive() {
        return playlist.isActive();
    }

    /**
     * Synchronized so commands reach one state at a time, but the state change itself happens
     * later on the main looper. If two quick PLAY_PAUSE commands arrive in SoundState, both
     * request SoundState to PausedSoundState; the first is applied and performTransit drops the
     * second because the current state no longer matches.
     */
    synchronized void dispatchCommand(PlayerCommand command) {
        stateMachine.getCurrent().onCommand(command);
    }

    boolean isCurrentPlaying() {
        return stateMachine.getCurrent().isPlaying();
    }

    boolean isPlaylistReady() {
        return playlist.isReady();
    }

    boolean isCurrentRunning() {
        return stateMachine.getCurrent().isRunning();
    }

    boolean isWarmingUp() {
        return getCurrentStatus() == PlaybackState.WARM_UP;
    }

    boolean isAppConfigEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().allowsBreakCountdown();
    }

    void insertTrack(Track track, int index) {
        playlist.insertTrack(track, index);

        notifyTrackListeners();
    }

    void removeTrack(Track track) {
        playlist.removeTrack(track);

        notifyTrackListeners();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(MusicPlayer.class.getSimpleName(), "MusicPlayer service bound.");
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        Log.d(MusicPlayer.class.getSimpleName(), "MusicPlayer service destroyed.");
        // Releases players and cancels timers before shutdownNow stops the scheduler, so no
        // further drains are scheduled from it.
        stopAll();
        cancelSoundTimer();
        cancelBreakTimer();
        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }
        stateMachine.scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(MusicPlayer.class.getSimpleName(), "MusicPlayer service rebound.");
        super.onRebind(intent);
    }

    /**
     * Service lifecycle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(MusicPlayer.class.getSimpleName(), "MusicPlayer service started.");

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(MusicPlayer.class.getSimpleName(), "MusicPlayer service unbound.");

        return super.onUnbind(intent);
    }

    /**
     * Listeners receive the break track read back from the playlist after the change.
     */
    void setBreakTrack(TrackCopy breakTrack) {
        playlist.setBreakTrack(breakTrack);

        notifyBreakTrackListeners();
    }

    public void setProgram(IntervalSettings program) {
        this.program = program;

        playlist.setProgram(program);
    }

    /**
     * The action runs after every applied transit, including the short-lived advance and rewind
     * states; the new state itself is not passed on.
     */
    void addStateCallback(final Action action) {
        stateMachine.addListener(new Consumer<State>() {
            @Override
            public void accept(State argument) {
                action.perform();
            }
        });
    }

    void setFinishCallback(Action finishCallback) {
        this.finishCallback = finishCallback;
    }

    /**
     * True only when the playlist is inactive, the break countdown setting is on and the upgrade
     * status allows the break countdown; BreakState checks it on every tick before playing
     * countdown sounds.
     */
    boolean canStartPlayback() {
        return !isPlaylistActive() && isBreakCountdownEnabled() && isAppConfigEnabled();
    }

    void setLooping(boolean isLooping) {
        playlist.setLooping(isLooping);
    }

    /**
     * Binder inner classes.
     */
    class LocalBinder extends Binder {
        MusicPlayer getService() {
            return MusicPlayer.this;
        }
    }

    /**
     * Marker interface: a state counts as interruptible only if its class implements this, which
     * here holds for BreakState and PausedBreakState.
     */
    private interface Interruptible {
    }

    /**
     * One phase of playback. The machine calls exit on the old state and enter on the new one, and
     * onCommand turns user commands into transition requests.
     */
    private interface State {
        boolean isInterruptible();

        PlaybackState getPlaybackStatus();

        void exit();

        void enter();

        boolean isPlaying();

        void onCommand(PlayerCommand command);

        boolean isRunning();
    }

    /**
     * A requested transition. The id comes from a counter, so log lines show the order of
     * requests; from is compared with the current state when the transit runs.
     */
    private static class Transit {
        private final long id;

        private final State from;

        private final State to;

        Transit(long id, State from, State to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }

        public State getFrom() {
            return from;
        }

        public State getTo() {
            return to;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "#%d: %s -> %s", id, from.getClass().getSimpleName(), to.getClass().getSimpleName());
        }
    }

    /**
     * Transitions are not applied at once: requestTransit adds a Transit to a concurrent queue and
     * schedules a drain that is posted to the main looper. performTransit is only reached from
     * that drain, so enter and exit always run on the main thread.
     */
    private class StateMachine {
        private final AtomicLong transitCounter = new AtomicLong(0);

        /**
         * Single thread, used only to hop onto the main looper with zero delay.
         */
        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        Map<Class<?>, State> states = new HashMap<>();

        List<Consumer<State>> listeners = new ArrayList<>();

        /**
         * Only performTransit changes this.
         */
        State current;

        final Queue<Transit> pending = new ConcurrentLinkedQueue<>();

        private Handler handler;

        /**
         * Created on first use from the application context's main looper instead of in the
         * constructor, which runs while the service's fields are being initialized.
         */
        private Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getApplicationContext().getMainLooper());
            }

            return handler;
        }

        /**
         * Registers one instance of every state class. transitionTo rejects any class missing
         * here, so a new state must also be added to this map.
         */
        StateMachine(Class<? extends State> initialState) {
            states.put(StoppedState.class, new StoppedState(this));
            states.put(WarmUpState.class, new WarmUpState(this));
            states.put(RewindPlayState.class, new RewindPlayState(this));
            states.put(RewindPausedState.class, new RewindPausedState(this));
            states.put(AdvancePlayState.class, new AdvancePlayState(this));
            states.put(AdvancePausedState.class, new AdvancePausedState(this));
            states.put(SoundState.class, new SoundState(this));
            states.put(BreakState.class, new BreakState(this));
            states.put(PausedSoundState.class, new PausedSoundState(this));
            states.put(PausedBreakState.class, new PausedBreakState(this));

            current = states.get(initialState);
        }

        void addListener(Consumer<State> listener) {
            listeners.add(listener);
        }

        void enqueue(Transit transit) {
            Log.d(StateMachine.class.getSimpleName(), "Enqueue transit: " + transit + ". Waiting: " + pending.size());

            pending.add(transit);
        }

        void scheduleDrain() {
            scheduler.schedule(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Drain the queue on the main looper.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    drainQueue();
                                }
                            });
                        }
                    },

                    0L,
                    TimeUnit.MILLISECONDS
            );
        }

        State getCurrent() {
            return current;
        }

        void notifyListeners() {
            for (Consumer<State> listener : listeners) {
                listener.accept(current);
            }
        }

        /**
         * A transit whose from is not the current state is stale, for example when a command and a
         * finishing timer both ask to leave the same state, and it is dropped. current is set
         * before enter, so a transit that a state requests from its own enter passes this check.
         */
        void performTransit(Transit transit) {
            Log.d(StateMachine.class.getSimpleName(), "Initiate transit: " + transit);

            final State from = transit.getFrom();
            final State to = transit.getTo();

            if (getCurrent() != from) {
                Log.w(StateMachine.class.getSimpleName(), "Dropping invalid transit: " + transit);
                return;
            }

            from.exit();
            current = to;
            to.enter();

            notifyListeners();

            Log.d(StateMachine.class.getSimpleName(), "Finished transit: " + transit);
        }

        /**
         * Loops until the queue is empty, so transits queued during a transit, such as those from
         * the enter of AdvanceState and RewindState, run in the same pass. A failing transit is
         * logged and skipped: if exit threw, current is still the old state; if enter threw,
         * current already points at the new one.
         */
        void drainQueue() {
            while (!pending.isEmpty()) {
                Transit t = pending.poll();
                if (t != null) {
                    try {
                        performTransit(t);
                    } catch (Exception e) {
                        Log.e(StateMachine.class.getSimpleName(), "Failed to perform transit: " + t, e);
                    }
                }
            }
        }

        /**
         * Every request schedules its own drain; a drain that finds the queue already emptied does
         * nothing.
         */
        void requestTransit(State from, State to) {
            enqueue(createTransit(from, to));
            scheduleDrain();
        }

        Transit createTransit(State from, State to) {
            return new Transit(transitCounter.getAndIncrement(), from, to);
        }
    }

    /**
     * Read-only view for callers, filled once in getStatus.
     */
    public static class PlayerStatus {
        public final IntervalSettings program;

        public final int trackIndex;
        public final Track track;
        public final TrackCopy breakTrack;

        public final long totalElapsed;
        public final long soundElapsed;
        public final long breakElapsed;

        public long warmUpRemaining;

        public final boolean running;
        public final boolean playing;
        public final boolean warmingUp;
        public final boolean interruptible;
        public final boolean playlistActive;

        PlayerStatus(
                IntervalSettings program,

                int trackIndex,
                Track track,
                TrackCopy breakTrack,

                long totalElapsed,
                long soundElapsed,
                long breakElapsed,
                long warmUpRemaining,

                boolean running,
                boolean playing,
                boolean warmingUp,
                boolean interruptible,
                boolean playlistActive
        ) {
            this.program = program;

            this.trackIndex = trackIndex;
            this.track = track;
            this.breakTrack = breakTrack;

            this.totalElapsed = totalElapsed;
            this.soundElapsed = soundElapsed;
            this.breakElapsed = breakElapsed;

            this.warmUpRemaining = warmUpRemaining;

            this.running = running;
            this.playing = playing;
            this.warmingUp = warmingUp;
            this.interruptible = interruptible;
            this.playlistActive = playlistActive;
        }
    }

    /**
     * Rewind while playing: after the index step, the sound part plays again in SoundState.
     */
    private class RewindPlayState extends RewindState {
        RewindPlayState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PLAY;
        }

        @Override
        public boolean isPlaying() {
            return true;
        }

        @Override
        public Class<? extends State> getRewindTarget() {
            return SoundState.class;
        }
    }

    /**
     * Rewind while paused ends in PausedSoundState, so the track is selected but not played.
     */
    private class RewindPausedState extends RewindState {
        RewindPausedState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PAUSE;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public Class<? extends State> getRewindTarget() {
            return PausedSoundState.class;
        }
    }

    /**
     * Advance while playing continues with SoundState for the next iteration, unless the program
     * has ended.
     */
    private class AdvancePlayState extends AdvanceState {
        AdvancePlayState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PLAY;
        }

        @Override
        public boolean isPlaying() {
            return true;
        }

        @Override
        Class<? extends State> getAdvanceTarget() {
            return SoundState.class;
        }
    }

    /**
     * Advance while paused lands in PausedSoundState for the next iteration, or in StoppedState
     * after the last one.
     */
    private class AdvancePausedState extends AdvanceState {
        AdvancePausedState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PAUSE;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        Class<? extends State> getAdvanceTarget() {
            return PausedSoundState.class;
        }
    }

    private abstract class TrackStepBaseState extends BaseState {
        TrackStepBaseState(StateMachine machine) {
            super(machine);
        }
    }

    private abstract class RunningBaseState extends BaseState {
        RunningBaseState(StateMachine machine) {
            super(machine);
        }
    }

    /**
     * Common base holding the machine. exit does nothing unless overridden, and every transition
     * is requested from this state, so it is dropped if the machine has already moved on.
     */
    private abstract class BaseState implements State {
        private final StateMachine machine;

        BaseState(StateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean isInterruptible() {
            return this instanceof Interruptible;
        }

        @Override
        public void exit() {
        }

        State getState(Class<? extends State> type) {
            return machine.states.get(type);
        }

        boolean hasState(Class<? extends State> type) {
            return machine.states.containsKey(type);
        }

        /**
         * Throws IllegalArgumentException for an unregistered class before anything is queued.
         */
        void transitionTo(Class<? extends State> type) {
            if (!hasState(type)) {
                throw new IllegalArgumentException("Unknown state " + type.getSimpleName());
            }

            machine.requestTransit(this, getState(type));
        }
    }

    /**
     * Plays the sound part of the current iteration. Pausing keeps the sound time in the
     * stopwatch, while stepping tracks resets it.
     */
    private class SoundState extends PlayingState {
        SoundState(StateMachine machine) {
            super(machine);
        }

        /**
         * nextIndex is captured before the background task starts, so later index changes do not
         * alter which slot it fills. Any exception is swallowed; the slot then simply has no
         * player, and prepareSoundPlayer creates one later.
         */
        private void prepareNextTrack() {
            final int nextIndex = trackIndex + 1;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrackSlot<Track> slot = playlist.getSlot(nextIndex);
                        if (!slot.hasPlayer()) {
                            Log.d(MusicPlayer.class.getSimpleName(), "Creating MediaPlayer for the next track.");
                            slot.setPlayer(playlist.createPlayer(slot.getTrack()));
                        }
                    } catch (Exception ignored) {
                        // Preparing the next track is best effort.
                    }
                }
            });
        }

        /**
         * The timer covers only the remaining sound time: with 30000 ms of sound and 12000 ms
         * already elapsed before a pause, it runs 18000 ms. It ticks each second, but only
         * onFinish acts.
         */
        private void startSoundPart() {
            Log.d(SoundState.class.getSimpleName(), "Starting sound part");

            soundTimer = new CountDownTimer(
                    program.getSoundDuration() - soundStopwatch.getElapsed(),
                    1000
            ) {
                public void onTick(long millisUntilFinished) {
                }

                // The stopwatch is paused, not reset, so total elapsed still counts the sound part
                // during the break; AdvanceState resets it.
                public void onFinish() {
                    releaseSoundPlayer();

                    soundStopwatch.pause();

                    // Without a break, the iteration ends right after the sound part.
                    if (program.hasBreak()) {
                        transitionTo(BreakState.class);
                    } else {
                        transitionTo(AdvancePlayState.class);
                    }
                }
            };

            prepareSoundPlayer();

            soundPlayer.start();

            // resume keeps time from an earlier pause; start is used for a fresh part.
            if (soundStopwatch.isPaused()) {
                soundStopwatch.resume();
            } else {
                soundStopwatch.start();
            }

            soundTimer.start();

            Log.d(SoundState.class.getSimpleName(), "Ended starting sound part");
        }

        /**
         * The stopwatch is left running here: PausedSoundState pauses it, and RewindState reads it
         * to decide whether to go back a track.
         */
        @Override
        public void exit() {
            releaseSoundPlayer();

            cancelSoundTimer();
        }

        /**
         * Background preparation of the next track begins only after this track is already
         * playing.
         */
        @Override
        public void enter() {
            startSoundPart();

            prepareNextTrack();
        }

        @Override
        Class<? extends State> getPlayPauseTarget() {
            return PausedSoundState.class;
        }
    }

    /**
     * Plays the break part of the current iteration from the shared break player at this
     * iteration's break offset.
     */
    private class BreakState extends PlayingState implements Interruptible {
        BreakState(StateMachine machine) {
            super(machine);
        }

        private void startBreak() {
            Log.d(BreakState.class.getSimpleName(), "Starting break part");

            // Runs for the remaining break time, so a 20000 ms break with 8000 ms elapsed runs
            // 12000 ms, ticking at the countdown interval.
            breakTimer = new CountDownTimer(
                    program.getBreakDuration() - breakStopwatch.getElapsed(),
                    CountdownSoundPlayer.TICK_INTERVAL
            ) {
                public void onTick(long millisUntilFinished) {
                    if (canStartPlayback()) {
                        progressBroadcaster.playCountdown(getSettings().getBreakCountdownDuration(), millisUntilFinished);
                    }
                }

                // The break stopwatch is not paused here; the AdvanceState entered next resets it.
                public void onFinish() {
                    breakPlayer.pause();

                    transitionTo(AdvancePlayState.class);
                }
            };

            seekBreakPlayer();
            breakPlayer.start();

            if (breakStopwatch.isPaused()) {
                breakStopwatch.resume();
            } else {
                breakStopwatch.start();
            }

            breakTimer.start();

            Log.d(BreakState.class.getSimpleName(), "Ended starting break part");
        }

        /**
         * Pauses rather than releases, because the same break player serves every iteration until
         * stopAll releases it.
         */
        @Override
        public void exit() {
            breakPlayer.pause();

            cancelBreakTimer();
        }

        @Override
        public void enter() {
            startBreak();
        }

        @Override
        Class<? extends State> getPlayPauseTarget() {
            return PausedBreakState.class;
        }
    }

    /**
     * Counts down the start delay before the first sound part. PLAY_PAUSE skips the rest of the
     * delay, STOP ends playback, and other commands are ignored.
     */
    private class WarmUpState extends BaseState {
        WarmUpState(StateMachine machine) {
            super(machine);
        }

        private void cancelWarmUpTimer() {
            if (warmUpTimer != null) {
                warmUpTimer.cancel();

                warmUpTimer = null;
            }
        }


        private boolean isWarmUpCountdownEnabled() {
            return getSettings().isStartDelaySound();
        }

        /**
         * Each tick plays countdown sounds only if the start delay sound setting is on; when the
         * timer ends, the first sound part starts.
         */
        private void startWarmUp() {
            warmUpTimer = new CountDownTimer(
                    getWarmUpDuration(),
                    CountdownSoundPlayer.TICK_INTERVAL
            ) {
                public void onTick(long millisUntilFinished) {
                    if (isWarmUpCountdownEnabled()) {
                        progressBroadcaster.playCountdown(getSettings().getStartDelayDuration(), millisUntilFinished);
                    }
                }

                public void onFinish() {
                    transitionTo(SoundState.class);
                }
            };

            warmUpStopwatch.start();
            warmUpTimer.start();
        }

        /**
         * Runs on every exit, whether the timer finished or the user skipped or stopped the
         * warm-up.
         */
        private void stopWarmUp() {
            warmUpStopwatch.reset();

            cancelWarmUpTimer();
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.WARM_UP;
        }

        @Override
        public void exit() {
            stopWarmUp();
        }

        @Override
        public void enter() {
            startWarmUp();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void onCommand(PlayerCommand command) {
            if (command == PlayerCommand.PLAY_PAUSE) {
                transitionTo(SoundState.class);
            } else if (command == PlayerCommand.STOP) {
                transitionTo(StoppedState.class);
            }
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    }

    /**
     * Shared command handling while paused: FORWARD and BACKWARD step tracks but stay paused,
     * PLAY_PAUSE resumes the paused phase, and STOP ends playback; other commands are ignored.
     */
    private abstract class PausedState extends RunningBaseState {
        PausedState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PAUSE;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void onCommand(PlayerCommand command) {
            Class<? extends State> target;

            if (command == PlayerCommand.PLAY_PAUSE) {
                target = getPlayPauseTarget();
            } else if (command == PlayerCommand.FORWARD) {
                target = AdvancePausedState.class;
            } else if (command == PlayerCommand.BACKWARD) {
                target = RewindPausedState.class;
            } else if (command == PlayerCommand.STOP) {
                target = StoppedState.class;
            } else {
                return;
            }

            transitionTo(target);
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        abstract Class<? extends State> getPlayPauseTarget();
    }

    /**
     * Same mapping as PausedState, but track steps keep playing.
     */
    private abstract class PlayingState extends RunningBaseState {
        PlayingState(StateMachine machine) {
            super(machine);
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.PLAY;
        }

        @Override
        public boolean isPlaying() {
            return true;
        }

        @Override
        public void onCommand(PlayerCommand command) {
            Class<? extends State> target;

            if (command == PlayerCommand.PLAY_PAUSE) {
                target = getPlayPauseTarget();
            } else if (command == PlayerCommand.FORWARD) {
                target = AdvancePlayState.class;
            } else if (command == PlayerCommand.BACKWARD) {
                target = RewindPlayState.class;
            } else if (command == PlayerCommand.STOP) {
                target = StoppedState.class;
            } else {
                return;
            }

            transitionTo(target);
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        abstract Class<? extends State> getPlayPauseTarget();
    }

    /**
     * Idle state and the machine's initial state. Leaving it prepares the break player and, if a
     * countdown sound setting is on, the countdown sounds; entering it tears playback down and
     * reports the end.
     */
    private class StoppedState extends BaseState {
        StoppedState(StateMachine machine) {
            super(machine);
        }

        private boolean isWarmUpEnabled() {
            return getSettings().isStartDelayActive();
        }

        private boolean isAutoPlay() {
            return VersionInfo.getInstance().getUpgradeStatus().allowsWarmUp();
        }

        private boolean needsCountdownSounds() {
            return getSettings().isStartDelaySound() || getSettings().isBreakCountdownActive();
        }

        @Override
        public PlaybackState getPlaybackStatus() {
            return PlaybackState.STOP;
        }

        /**
         * Runs before WarmUpState or SoundState enters, so the break player exists before any
         * break starts.
         */
        @Override
        public void exit() {
            prepareBreakPlayer();

            if (needsCountdownSounds()) {
                progressBroadcaster.setPlayers(playlist);
            }
        }

        /**
         * Entered both on STOP and after the last iteration, so the finish callback fires in
         * either case, after players, stopwatches and timers are cleared.
         */
        @Override
        public void enter() {
            stopAll();

            stopSoundStopwatch();

            stopBreakStopwatch();

            invokeFinishCallback();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        /**
         * Only PLAY_PAUSE starts playback. Warm-up runs only when the start delay setting is on
         * and the upgrade status allows warm-up; otherwise the first sound part starts at once.
         */
        @Override
        public void onCommand(PlayerCommand command) {
            if (command == PlayerCommand.PLAY_PAUSE) {
                transitionTo(isWarmUpEnabled() && isAutoPlay() ? WarmUpState.class : SoundState.class);
            }
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }

    /**
     * Keeps the sound time paused, so SoundState resumes at the same position for the remaining
     * time; the player is released now and obtained again on resume.
     */
    private class PausedSoundState extends PausedState {
        PausedSoundState(StateMachine machine) {
            super(machine);
        }

        @Override
        public void enter() {
            releaseSoundPlayer();

            soundStopwatch.pause();

            cancelSoundTimer();
        }

        @Override
        Class<? extends State> getPlayPauseTarget() {
            return SoundState.class;
        }
    }

    /**
     * Only the player and the stopwatch are paused, so BreakState resumes by seeking to offset
     * plus elapsed and running the remaining time.
     */
    private class PausedBreakState extends PausedState implements Interruptible {
        PausedBreakState(StateMachine machine) {
            super(machine);
        }

        @Override
        public void enter() {
            breakPlayer.pause();

            breakStopwatch.pause();

            cancelBreakTimer();
        }

        @Override
        Class<? extends State> getPlayPauseTarget() {
            return BreakState.class;
        }
    }

    /**
     * Short-lived state: it resets both phases, moves to the next iteration and requests the next
     * state from its own enter, ignoring commands in the meantime.
     */
    private abstract class AdvanceState extends TrackStepBaseState {
        AdvanceState(StateMachine machine) {
            super(machine);
        }

        private void advanceIndex() {
            trackIndex = trackIndex + 1;
        }

        /**
         * True once the index reaches the iteration count: with 3 iterations, finishing index 2
         * raises it to 3, and 3 <= 3 stops playback.
         */
        private boolean isLastTrack() {
            return program.getIterations() <= trackIndex;
        }

        @Override
        public void exit() {
        }

        @Override
        public void enter() {
            stopSoundStopwatch();

            stopBreakStopwatch();

            advanceIndex();

            transitionTo(isLastTrack() ? StoppedState.class : getAdvanceTarget());
        }

        @Override
        public void onCommand(PlayerCommand command) {
            // ignored;
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        abstract Class<? extends State> getAdvanceTarget();
    }

    /**
     * Short-lived state that either steps back one iteration or restarts the current one, then
     * moves on to its target.
     */
    private abstract class RewindState extends TrackStepBaseState {
        RewindState(StateMachine machine) {
            super(machine);
        }

        private void rewindIndex() {
            trackIndex = trackIndex - 1;
        }

        /**
         * False at index 0 or once the interval has run long enough. Index 3 with 800 ms elapsed
         * steps back to 2, while index 0 with 800 ms stays at 0 and restarts.
         */
        private boolean canRewind() {
            return !isPastTrackStart() && 0 < trackIndex;
        }

        /**
         * Stopwatches are reset on exit rather than enter because canRewind reads the elapsed time
         * in enter; the target then plays the track from its beginning.
         */
        @Override
        public void exit() {
            stopSoundStopwatch();

            stopBreakStopwatch();
        }

        @Override
        public void enter() {
            if (canRewind()) {
                rewindIndex();
            }

            transitionTo(getRewindTarget());
        }

        @Override
        public void onCommand(PlayerCommand command) {
            // Ignored.
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        protected abstract Class<? extends State> getRewindTarget();
    }
}
