/*
 * Copies a track's uri, title, private file, artist, album and duration into a new track. Whether
 * it fits an interval is judged against that interval's break duration.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import android.net.Uri;

import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;

import java.io.File;

/**
 * A copy of a {@link Track}.
 */
public class TrackCopy extends Track {

  TrackCopy(Uri trackUri,
            String title,
            File privateFile,
            String artist,
            String album,
            long millisecondsDuration) {
    super(trackUri, title, privateFile, artist, album, millisecondsDuration);
  }


  public TrackCopy(Track track) {
    this(track.getUri(),
         track.getTitle(),
         track.getPrivateFile(),
         track.getArtist(),
         track.getAlbum(),
         track.getDurationMs());
  }


  @Override
  public boolean fitsInterval(IntervalSettings interval) {
    // Break duration plus MARGIN twice. The track fits only when strictly shorter, so a duration
    // exactly equal to that sum does not fit.
    long availableDuration = interval.getBreakDuration() + MediaPlayerUtils.MARGIN + MediaPlayerUtils.MARGIN;

    return getDurationMs() < availableDuration;
  }
}
