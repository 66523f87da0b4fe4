/*
 * Holds one stored list's id, title and counts as the screen shows them. The title and track count
 * can change, while the id, the default flag and the break track flag are fixed at construction.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * A stored list of tracks. The default list is hidden: it has no header to edit.
 */
public class TrackList {

    /**
     * Ids are compared to find the current list and identify the list in repository calls.
     */
    private final long id;
    private String title;
    private final boolean hidden;
    private int trackCount;
    private final boolean breakTrack;
    private boolean active;

    public TrackList(long id, String title, boolean isDefault, int trackCount, boolean hasBreakTrack) {
        this.id = id;
        this.title = title;
        // The default list is the one kept as hidden.
        this.hidden = isDefault;
        this.trackCount = trackCount;
        // Set only here, so it reflects the list as loaded.
        this.breakTrack = hasBreakTrack;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public boolean hasBreakTrack() {
        return breakTrack;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHidden() {
        return hidden;
    }
}
