package ch.eldeza.intervalmusiccompositor.compositor;

import android.media.MediaPlayer;

/**
 * One interval of a run: its track and, once made, the player for it.
 */
public class TrackSlot<T extends Track> {

    private final T track;
    private MediaPlayer player;

    TrackSlot(T track) {
        this.track = track;
    }

    public T getTrack() {
        return track;
    }

    public synchronized boolean hasPlayer() {
        return player != null;
    }

    /**
     * Hands the player over: its taker releases it, so a later play of this slot makes a new one.
     */
    public synchronized MediaPlayer getPlayer() {
        MediaPlayer result = player;
        player = null;
        return result;
    }

    public synchronized void setPlayer(MediaPlayer player) {
        this.player = player;
    }
}
