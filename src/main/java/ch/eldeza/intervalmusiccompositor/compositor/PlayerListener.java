package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * PlayerController fires both callbacks on refreshState and on playlist or interval changes.
 */
public interface PlayerListener {

  /**
   * Callback for changes of the playlist readiness.
   */
  void onPlaylistReadyChanged(boolean playlistReady);

  /**
   * Callback for state changes.
   */
  void onPlayerStateChanged(PlaybackState playbackState);

}
