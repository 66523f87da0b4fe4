package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * States of the music player.
 */
public enum PlaybackState {

  /**
   * Delivered through PlayerListener.onPlayerStateChanged from the player's current status.
   */
  WARM_UP,

  PLAY,

  PAUSE,

  STOP

}
