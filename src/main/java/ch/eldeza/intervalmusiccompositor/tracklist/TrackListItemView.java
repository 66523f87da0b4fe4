/*
 * Shows one track list as a row: the title in accent colour when highlighted, otherwise in the
 * primary text colour, and beside it the track count followed by "*" when the list has a break
 * track.
 */
package ch.eldeza.intervalmusiccompositor.tracklist;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;

public class TrackListItemView extends LinearLayout {

    private TrackList trackList;

    private boolean highlighted;

    public TrackListItemView(Context context, TrackList trackList, boolean highlighted) {
        super(context);
        // Both fields are set before inflating because bindViews reads them right away.
        this.trackList = trackList;
        this.highlighted = highlighted;

        inflate(getContext(), R.layout.track_list_item, this);
        bindViews();
    }

    private void bindViews() {
        TextView title = findViewById(R.id.trackListTitle);
        title.setText(trackList.getTitle());
        title.setTextColor(getResources().getColor(getTitleColor()));

        TextView trackCount = findViewById(R.id.trackCount);
        trackCount.setText(getTrackAndBreakTrackCount());
    }

    private String getBreakTrackIndicator() {
        return trackList.hasBreakTrack() ? "*" : "";
    }

    private int getTitleColor() {
        return highlighted ? R.color.colorAccent : R.color.textPrimary;
    }

    private String getTrackAndBreakTrackCount() {
        // e.g. 12 tracks with a break track give "12*", and no tracks with a break track give just
        // "*".
        return getTrackCount() + getBreakTrackIndicator();
    }

    private String getTrackCount() {
        return trackList.getTrackCount() == 0 ? "" : String.valueOf(trackList.getTrackCount());
    }

}
