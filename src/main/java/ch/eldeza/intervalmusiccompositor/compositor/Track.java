package ch.eldeza.intervalmusiccompositor.compositor;

import android.net.Uri;

import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;

import java.io.File;
import java.util.UUID;

/**
 * A music file with its tags and duration. The uuid identifies the track's row in its list.
 */
public class Track {

    private final Uri trackUri;
    private final String title;
    private final File privateFile;
    private final String artist;
    private final String album;
    private final long durationMs;
    private final String uuid;

    /**
     * A new track gets a random uuid.
     */
    Track(Uri trackUri, String title, File privateFile, String artist, String album, long durationMs) {
        this(trackUri, title, privateFile, artist, album, durationMs, UUID.randomUUID().toString());
    }

    Track(Uri trackUri, String title, File privateFile, String artist, String album, long durationMs, String uuid) {
        this.trackUri = trackUri;
        this.title = title;
        this.privateFile = privateFile;
        this.artist = artist;
        this.album = album;
        this.durationMs = durationMs;
        this.uuid = uuid;
    }

    public Uri getUri() {
        return trackUri;
    }

    public String getTitle() {
        return title;
    }

    public File getPrivateFile() {
        return privateFile;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public boolean hasArtist() {
        return artist != null && !artist.isEmpty();
    }

    /**
     * The file name, shown when the title tag is missing.
     */
    public String getDefaultTitle() {
        return trackUri.getLastPathSegment();
    }

    /**
     * The album, shown when the artist tag is missing; empty without both.
     */
    public String getDefaultArtist() {
        return album != null ? album : "";
    }

    public String getFormattedDuration() {
        return DateFormats.formatDuration(durationMs);
    }

    /**
     * A track fits, and is too short for a sound part, when it is shorter than the sound duration
     * plus 5000 ms kept free at each end.
     */
    public boolean fitsInterval(IntervalSettings interval) {
        return getDurationMs() < interval.getSoundDuration() + MediaPlayerUtils.MARGIN + MediaPlayerUtils.MARGIN;
    }

    /**
     * Marked tracks are struck through in the list and left out of a run.
     */
    public boolean isMarkedFor(IntervalSettings interval) {
        return fitsInterval(interval);
    }
}
