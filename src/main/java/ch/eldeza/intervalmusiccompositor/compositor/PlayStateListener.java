package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Listener for play state changes.
 */
public interface PlayStateListener {

    /**
     * PlayerController passes true when playback is not running and false when it starts.
     */
    void onPlayStateChanged(boolean isStopped);

}
