/*
 * Two play orders, random and continuous, each with its own check.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Supported play order states.
 */
public enum PlayOrder {

  RANDOM,

  CONTINUOUS;

  public boolean isContinuous() {
    return this == CONTINUOUS;
  }


  public boolean isRandom() {
    return this == RANDOM;
  }

}
