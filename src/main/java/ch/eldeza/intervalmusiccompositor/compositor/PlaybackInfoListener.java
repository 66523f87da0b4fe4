package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Receives the player's status on position and state updates.
 */
public interface PlaybackInfoListener {

    void onUpdate(MusicPlayer.PlayerStatus status);

}
