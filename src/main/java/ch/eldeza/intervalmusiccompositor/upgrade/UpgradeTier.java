/*
 * Defines the basic and premium tiers with their limits and feature flags. Each constant stores a
 * key, track and interval maxima and seven booleans that the getters return, while several other
 * queries either reuse the breaks flag or simply test for the premium tier.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

public enum UpgradeTier {
    /**
     * Arguments follow the constructor order: key, max tracks, max intervals, then export, sync,
     * themes, backup, statistics, breaks and long tracks; basic allows 8 tracks, 1 interval and
     * none of the features.
     */
    BASIC  ("imc.mode.basic",   8, 1,false, false, false, false, false, false, false),
    /**
     * Premium allows 512 tracks, 256 intervals and every feature.
     */
    PREMIUM("imc.mode.premium", 512, 256, true, true, true, true, true, true, true),
    ;

    private final String key;
    private final int maxTracks;
    private final int maxIntervals;
    private final boolean exportAllowed;
    private final boolean syncAllowed;
    private final boolean themesAllowed;
    private final boolean backupAllowed;
    private final boolean statisticsAllowed;
    private final boolean breaksAllowed;
    private final boolean longTracksAllowed;

    UpgradeTier(
            final String key,
            final int maxTracks,
            final int maxIntervals,
            final boolean exportAllowed,
            final boolean syncAllowed,
            final boolean themesAllowed,
            final boolean backupAllowed,
            final boolean statisticsAllowed,
            final boolean breaksAllowed,
            final boolean longTracksAllowed) {
        this.key = key;
        this.maxTracks = maxTracks;
        this.maxIntervals = maxIntervals;
        this.exportAllowed = exportAllowed;
        this.syncAllowed = syncAllowed;
        this.themesAllowed = themesAllowed;
        this.backupAllowed = backupAllowed;
        this.statisticsAllowed = statisticsAllowed;
        this.breaksAllowed = breaksAllowed;
        this.longTracksAllowed = longTracksAllowed;
    }

    public boolean getBreaksAllowed() {
        return breaksAllowed;
    }

    public boolean getBackupAllowed() {
        return backupAllowed;
    }

    public boolean getStatisticsAllowed() {
        return statisticsAllowed;
    }

    public boolean getLongTracksAllowed() {
        return longTracksAllowed;
    }

    public boolean getExportAllowed() {
        return exportAllowed;
    }

    public boolean getSyncAllowed() {
        return syncAllowed;
    }

    public boolean getThemesAllowed() {
        return themesAllowed;
    }

    public String getKey() {
        return key;
    }

    public int getMaxIntervals() {
        return maxIntervals;
    }

    public int getMaxTracks() {
        return maxTracks;
    }

    /**
     * Compares identity with PREMIUM rather than reading any stored flag.
     */
    public boolean isPremium() {
        return this == PREMIUM;
    }

    /**
     * These three all return the breaks flag, so they agree for every tier.
     */
    public boolean allowsBreakCountdown() {
        return breaksAllowed;
    }

    public boolean isBreakCountdownAvailable() {
        return breaksAllowed;
    }

    public boolean isBreakTrackAvailable() {
        return breaksAllowed;
    }

    /**
     * The following five depend on the tier being PREMIUM rather than on any stored flag.
     */
    public boolean allowsWarmUp() {
        return isPremium();
    }

    public boolean isStartDelayAvailable() {
        return isPremium();
    }

    public boolean isEnumerationAllowed() {
        return isPremium();
    }

    public boolean isSortModeAllowed() {
        return isPremium();
    }

    public boolean isTrackSortingAvailable() {
        return isPremium();
    }
}
