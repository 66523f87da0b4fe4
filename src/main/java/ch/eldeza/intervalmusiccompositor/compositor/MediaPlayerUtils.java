package ch.eldeza.intervalmusiccompositor.compositor;

import android.content.Context;
import android.media.MediaPlayer;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The playlist behind MusicPlayer: the tracks in list order, the break track and the program.
 * prepare() composes a run of one slot per interval, with the offsets each part starts at.
 */
public class MediaPlayerUtils {

    /**
     * Kept free at both ends of a track, so no part starts or ends at the very edge.
     */
    static final long MARGIN = 5000L;

    private final List<Track> tracks = new ArrayList<>();
    private final List<TrackSlot<Track>> slots = new ArrayList<>();
    private final List<Long> soundOffsets = new ArrayList<>();
    private final List<Long> breakOffsets = new ArrayList<>();
    private final Random random = new Random();

    private TrackCopy breakTrack;
    private IntervalSettings program = IntervalSettings.DEFAULT;
    private boolean looping;
    private boolean enabled;
    private Context context;
    private MediaPlayer breakPlayer;

    /**
     * Null-safe.
     */
    static void release(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    private boolean isLongEnough(Track track) {
        return !track.isMarkedFor(program);
    }

    /**
     * CONTINUOUS goes on where the track's last part ended and starts over once the rest is too
     * short; RANDOM picks any start that leaves the margins free.
     */
    private long nextSoundOffset(Track track, Map<Track, Long> positions) {
        long latest = track.getDurationMs() - MARGIN - program.getSoundDuration();
        long offset;
        if (program.getEnumerationMode().isContinuous()) {
            offset = positions.containsKey(track) ? positions.get(track) : MARGIN;
            if (latest < offset) {
                offset = MARGIN;
            }
        } else {
            offset = MARGIN + (long) (random.nextDouble() * (latest - MARGIN + 1));
        }
        positions.put(track, offset + program.getSoundDuration());
        return offset;
    }

    /**
     * The breaks go on through the break track one after the other; without one they play silence
     * from its start.
     */
    private long nextBreakOffset(long previous) {
        if (breakTrack == null) {
            return 0;
        }
        long offset = previous + program.getBreakDuration();
        return breakTrack.getDurationMs() - MARGIN < offset + program.getBreakDuration() ? MARGIN : offset;
    }

    void prepare(Context context) {
        this.context = context;

        List<Track> fitting = new ArrayList<>();
        for (Track track : tracks) {
            if (isLongEnough(track)) {
                fitting.add(track);
            }
        }
        if (program.getSortMode() == TrackListSortMode.SHUFFLE) {
            Collections.shuffle(fitting, random);
        }

        slots.clear();
        soundOffsets.clear();
        breakOffsets.clear();
        Map<Track, Long> positions = new HashMap<>();
        long breakOffset = MARGIN - program.getBreakDuration();
        for (int i = 0; i < program.getIterations() && !fitting.isEmpty(); i++) {
            Track track = fitting.get(i % fitting.size());
            slots.add(new TrackSlot<>(track));
            soundOffsets.add(nextSoundOffset(track, positions));
            breakOffset = nextBreakOffset(breakOffset);
            breakOffsets.add(breakOffset);
        }

        if (breakTrack != null) {
            breakPlayer = createPlayer(breakTrack);
        } else {
            breakPlayer = MediaPlayer.create(context, R.raw.silence);
            breakPlayer.setLooping(true);
        }
    }

    MediaPlayer createPlayer(Track track) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, track.getUri());
            player.setLooping(looping);
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw new IllegalStateException("Not able to play " + track, e);
        }
        return player;
    }

    MediaPlayer getBreakPlayer() {
        return breakPlayer;
    }

    /**
     * A new player each call; CountdownSoundPlayer keeps and releases it.
     */
    MediaPlayer getLowBeepPlayer() {
        return MediaPlayer.create(context, R.raw.beep_low);
    }

    MediaPlayer getHighBeepPlayer() {
        return MediaPlayer.create(context, R.raw.beep_high);
    }

    TrackSlot<Track> getSlot(int index) {
        return slots.get(index);
    }

    long getSoundOffset(int index) {
        return soundOffsets.get(index);
    }

    long getBreakOffset(int index) {
        return breakOffsets.get(index);
    }

    /**
     * Ready once there is a sound part and at least one track long enough for it.
     */
    boolean isReady() {
        if (program.getSoundDuration() <= 0) {
            return false;
        }
        for (Track track : tracks) {
            if (isLongEnough(track)) {
                return true;
            }
        }
        return false;
    }

    boolean isActive() {
        return breakTrack != null && enabled;
    }

    boolean hasTracks() {
        return !tracks.isEmpty();
    }

    List<Track> getTracks() {
        return tracks;
    }

    void addTrack(Track track) {
        tracks.add(track);
    }

    void removeTrack(Track track) {
        tracks.remove(track);
    }

    /**
     * Leaves the track once in the list, at the given index.
     */
    void insertTrack(Track track, int index) {
        tracks.remove(track);
        tracks.add(index, track);
    }

    TrackCopy getBreakTrack() {
        return breakTrack;
    }

    void setBreakTrack(TrackCopy breakTrack) {
        this.breakTrack = breakTrack;
    }

    void setProgram(IntervalSettings program) {
        this.program = program;
    }

    void setLooping(boolean looping) {
        this.looping = looping;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
