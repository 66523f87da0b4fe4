/*
 * Holds one fixed build timestamp, given to Date as milliseconds since the epoch.
 */
package ch.eldeza.intervalmusiccompositor;

import java.util.Date;

public final class BuildInfo {
    public static final Date buildDate = new Date(1671828664751L);
}
