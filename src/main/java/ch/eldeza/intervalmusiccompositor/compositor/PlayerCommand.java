/*
 * Maps each player command to the intent action string that carries it, and looks commands up by
 * that string.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Commands that can be issued to {@link MusicPlayer}.
 */
public enum PlayerCommand {

  PLAY_PAUSE("ch.eldeza.intervalmusiccompositor.intent.action.PLAY_PAUSE"),

  STOP("ch.eldeza.intervalmusiccompositor.intent.action.STOP"),

  FORWARD("ch.eldeza.intervalmusiccompositor.intent.action.FORWARD"),

  BACKWARD("ch.eldeza.intervalmusiccompositor.intent.action.BACKWARD");


  private final String intentAction;


  PlayerCommand(String intentAction) {
    this.intentAction = intentAction;
  }


  /**
   * Exact, case-sensitive match. An unknown or null action throws IllegalArgumentException;
   * isKnownIntentAction can test the string beforehand.
   */
  public static PlayerCommand fromIntentAction(String intentActionId) {
    PlayerCommand result = findByIntentAction(intentActionId);
    if (result == null) {
      throw new IllegalArgumentException("Unknown intentActionId: " + intentActionId);
    }
    return result;
  }

  /**
   * Linear scan over all values, returning null when nothing matches.
   */
  private static PlayerCommand findByIntentAction(String intentActionId) {
    for (PlayerCommand c : PlayerCommand.values()) {
      if (c.getIntentAction().equals(intentActionId)) {
        return c;
      }
    }
    return null;
  }

  public static boolean isKnownIntentAction(String intentActionId) {
    return findByIntentAction(intentActionId) != null;
  }


  public String getIntentAction() {
    return intentAction;
  }


}
