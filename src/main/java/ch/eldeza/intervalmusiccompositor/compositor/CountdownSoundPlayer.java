package ch.eldeza.intervalmusiccompositor.compositor;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the low and high countdown beeps.
 */
public class CountdownSoundPlayer {

  public static final Long DEFAULT_INTERVAL = 1000L;

  public static final Long DEFAULT_BEAT_LENGTH = 500L;

  /**
   * Timers tick once a beat, so each half-second window of playCountdown is checked once.
   */
  public static final long TICK_INTERVAL = DEFAULT_BEAT_LENGTH;

  private final Long interval;

  private final Long beatLength;

  private MediaPlayer lowBeepPlayer;

  private MediaPlayer highBeepPlayer;


  public CountdownSoundPlayer() {
    this(DEFAULT_INTERVAL, DEFAULT_BEAT_LENGTH);
  }

  public CountdownSoundPlayer(Long interval, Long beatLength) {
    this.interval = interval;
    this.beatLength = beatLength;
  }


  /**
   * Integer division: the default 500 ms gives 250.
   */
  private long getHalfBeatLength() {
    return beatLength / 2;
  }

  private void playHighBeep() {
    Log.d(CountdownSoundPlayer.class.getSimpleName(),"Play high start delay sound.");
    stopIfPlaying(highBeepPlayer);
    highBeepPlayer.start();
  }


  private void playLowBeep() {
    Log.d(CountdownSoundPlayer.class.getSimpleName(),"Play low start delay sound.");
    stopIfPlaying(lowBeepPlayer);
    lowBeepPlayer.start();
  }


  /**
   * Rewinds a beep that is still sounding, so the next start() plays it from the beginning.
   */
  private void stopIfPlaying(MediaPlayer player) {
    if (player.isPlaying()) {
      player.pause();
      player.seekTo(0);
    }
  }


  public void release() {
    MediaPlayerUtils.release(lowBeepPlayer);
    MediaPlayerUtils.release(highBeepPlayer);
  }


  /**
   * time is treated as remaining milliseconds, with the smallest values getting the final high
   * beep. With the defaults and duration 3, nothing plays above 3250. Calls at 2500–2999 and
   * 1500–1999 play the low beep, calls at 500–999 play the high beep, and even half-second windows
   * stay silent.
   */
  public void playCountdown(int duration, long time) {
    Log.d(CountdownSoundPlayer.class.getSimpleName(),
        String.format("Check for countdown sound with duration '%d' and current time '%d'.", duration, time));
    if ((duration * interval + getHalfBeatLength()) < time) {
      Log.d(CountdownSoundPlayer.class.getSimpleName(),"Time not yet ready for countdown.");
      return;
    }

    if (Math.floor((float) time / (float) beatLength) % 2 == 0) {
      Log.d(CountdownSoundPlayer.class.getSimpleName(),"Time outside of valid countdown parameters.");
      return;
    }

    if (time < (interval + beatLength)) {
      Log.d(CountdownSoundPlayer.class.getSimpleName(),"Playing final high beep.");
      playHighBeep();
    } else {
      Log.d(CountdownSoundPlayer.class.getSimpleName(),"Playing countdown low beep.");
      playLowBeep();
    }
  }


  /**
   * Must run before playCountdown or release; both players are null until then.
   */
  public void setPlayers(MediaPlayerUtils mediaPlayerUtils) {
    this.lowBeepPlayer = mediaPlayerUtils.getLowBeepPlayer();
    this.highBeepPlayer = mediaPlayerUtils.getHighBeepPlayer();
  }
}
