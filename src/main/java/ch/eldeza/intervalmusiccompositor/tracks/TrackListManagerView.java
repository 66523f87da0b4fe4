/*
 * Header view for the current track list: it inflates its layout into itself, shows the list's
 * title and a pluralized track count, and hides itself when the list is marked hidden. An edit
 * button forwards touches to an action set by the caller. The listeners it hands out let a play
 * state source enable or disable that button, and a track list source refresh the header.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.PlayStateListener;
import ch.eldeza.intervalmusiccompositor.compositor.TrackList;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.AlphaUtils;
import ch.eldeza.intervalmusiccompositor.utils.Consumer;

public class TrackListManagerView extends RelativeLayout {

    /**
     * Stays null until setOnEditTrackListActionListener is called; touches are ignored meanwhile.
     */
    private Action editListener;
    private TextView titleView;
    private TextView trackCountView;
    private ImageView editButton;

    public TrackListManagerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Order matters: the layout has to be inflated before findViewById can find its child
        // views.
        inflateLayout(context);
        findViews();
        setupEditButton();
    }

    private String formatTrackCount(final int trackCount) {
        // The count both picks the plural form and fills its placeholder, e.g. 1 selects the
        // singular form with the text "1".
        return getContext().getResources().getQuantityString(
                R.plurals.track_list_track_count,
                trackCount,
                String.valueOf(trackCount));
    }

    private void setupEditButton() {
        editButton = findViewById(R.id.editTrackListTitle);
        // A touch listener receives every touch event of a gesture, such as down and up, and the
        // action runs for each; returning false lets the button process the event as usual.
        editButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (editListener != null) {
                    editListener.perform();
                }
                return false;
            }
        });
    }

    private void findViews() {
        titleView = findViewById(R.id.trackListTitle);
        trackCountView = findViewById(R.id.trackListTrackCount);
    }

    private void inflateLayout(final Context context) {
        inflate(context, R.layout.view_track_list_manager, this);
    }

    public PlayStateListener getEditTrackListTitleActivationListener() {
        return new PlayStateListener() {
            @Override
            public void onPlayStateChanged(final boolean active) {
                // The image opacity follows the same flag as the enabled state, taken from
                // AlphaUtils.
                editButton.setEnabled(active);
                editButton.setImageAlpha(AlphaUtils.getAlphaByte(active));
            }
        };
    }

    /**
     * Returns a new adapter object on each call that simply forwards to setCurrentTrackList.
     */
    public Consumer<TrackList> getTrackListChangeListener() {
        return new Consumer<TrackList>() {
            @Override
            public void accept(final TrackList trackList) {
                setCurrentTrackList(trackList);
            }
        };
    }

    public void setCurrentTrackList(final TrackList trackList) {
        titleView.setText(trackList.getTitle());
        trackCountView.setText(formatTrackCount(trackList.getTrackCount()));
        // GONE takes the header out of the layout entirely instead of leaving an empty gap.
        setVisibility(trackList.isHidden() ? GONE : VISIBLE);
    }

    public void setOnEditTrackListActionListener(final Action action) {
        editListener = action;
    }
}
