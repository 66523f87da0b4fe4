/*
 * Builds a Track from a picked file by reading its metadata with MediaMetadataRetriever, keeping
 * the uuid the caller passes.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads a track's tags and duration from its file.
 */
public class TrackFactory {

    private final Context context;

    public TrackFactory(Context context) {
        this.context = context;
    }

    /**
     * Throws when the file can't be read or has no duration.
     */
    public Track loadTrack(Uri uri, String uuid) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever is released in finally, whether reading succeeds or throws.
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Title, artist and album may each be null; only a missing duration rejects the file.
            if (duration == null) {
                throw new IOException("No duration in " + uri);
            }

            // The duration text is in milliseconds; text that is not a number throws
            // NumberFormatException, not IOException.
            return new Track(
                    uri,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    null,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    Long.parseLong(duration),
                    uuid);
        } finally {
            retriever.release();
        }
    }
}
