/*
 * Shows tracks as list rows, colours the selected track, strikes through tracks marked for the
 * highlight interval, and marks TrackCopy rows with a break indicator instead of a drag handle. As
 * the ItemChangeListener it applies swipe removals and drag moves to the shared track list,
 * reports them to the TrackManipulationListener and then notifies the RecyclerView. Touches on a
 * row's drag handle start and stop drags through the DragListener, gated by the EnabledCheck.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MotionEventCompat;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.Track;
import ch.eldeza.intervalmusiccompositor.compositor.TrackCopy;
import ch.eldeza.intervalmusiccompositor.compositor.TrackManipulationListener;
import ch.eldeza.intervalmusiccompositor.intervals.IntervalSettings;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.ListMover;

import java.util.List;

class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackRowHolder> implements TracksView.ItemChangeListener {
    private final EnabledCheck dragEnabled;
    /**
     * The caller's list itself is held, so removals and moves made here change that list directly.
     */
    private final List<? extends Track> tracks;
    private final TracksView.DragListener listener;
    private final int normalColor;
    private final int selectedColor;
    private final TrackManipulationListener manipulationListener;
    private final Action changeAction;

    /**
     * Compared by reference in isSelected, so only this exact instance gets the selected colour,
     * not an equal track.
     */
    private Track selectedTrack;
    /**
     * Null means no row is struck through.
     */
    private IntervalSettings highlightInterval;

    TrackListAdapter(
            final List<Track> tracks,
            final TracksView.DragListener listener, final EnabledCheck dragCheck,
            final int normalColor, final int selectedColor,
            final TrackManipulationListener manipulationListener,
            final Action changeAction) {
        this.tracks = tracks;
        this.listener = listener;
        this.dragEnabled = dragCheck;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.manipulationListener = manipulationListener;
        this.changeAction = changeAction;
    }

    @Override
    public void onBindViewHolder(final TrackRowHolder holder, final int position) {
        final Track track = tracks.get(position);

        holder.titleView.setText(titleText(track));
        holder.titleView.setPaintFlags(holder.artistView.getPaintFlags() | (isHighlighted(track) ? Paint.STRIKE_THRU_TEXT_FLAG : 0));
        holder.titleView.setTextColor(colorFor(track));
        holder.artistView.setText(artistText(track));
        holder.artistView.setTextColor(colorFor(track));
        holder.durationView.setText(track.getFormattedDuration());
        holder.durationView.setTextColor(colorFor(track));

        // INVISIBLE keeps the drag handle's space in the layout, while GONE removes the break
        // indicator's space on ordinary rows.
        if (track instanceof TrackCopy) {
            holder.dragHandleView.setVisibility(View.INVISIBLE);
            holder.breakIndicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandleView.setVisibility(View.VISIBLE);
            holder.breakIndicatorView.setVisibility(View.GONE);
        }

        // A fresh listener is attached on every bind, so its dragging flag starts false for each
        // bound track.
        holder.dragHandleView.setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging = false;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = MotionEventCompat.getActionMasked(event);

                // A drag starts only on ACTION_DOWN, while dragging is enabled and a DragListener
                // exists.
                if (dragEnabled.isEnabled()) {
                    if (action == MotionEvent.ACTION_DOWN && listener != null) {
                        dragging = true;
                        listener.onDragStart(holder);
                    }
                }

                // A stop is sent only for a drag this listener started, on ACTION_UP or
                // ACTION_CANCEL, and only while dragging is still enabled; otherwise the flag
                // stays set.
                if (dragEnabled.isEnabled()) {
                    if (dragging && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
                        dragging = false;
                        listener.onDragStop(holder);
                    }
                }

                // Every event is consumed by returning true, and performClick runs for each event,
                // not only for a completed tap.
                v.performClick();
                return true;
            }
        });
    }

    @Override
    public TrackRowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackRowHolder(parent);
    }

    /**
     * Only stores the interval; rows show the strike-through once they are rebound.
     */
    public void setHighlightInterval(final IntervalSettings interval) {
        this.highlightInterval = interval;
    }

    /**
     * Like setHighlightInterval, this only stores the value until rows are rebound.
     */
    public void setSelectedTrack(final Track track) {
        this.selectedTrack = track;
    }

    @Override
    public void onItemRemoved(final int position) {
        // remove(Object) drops the first element equal to this track. The manipulation listener is
        // told before the view, and the change action runs last.
        final Track toBeRemoved = tracks.get(position);
        tracks.remove(toBeRemoved);
        manipulationListener.onTrackRemoved(toBeRemoved);
        notifyItemRemoved(position);
        changeAction.perform();
    }

    @Override
    public void onItemMoved(final int fromPosition, final int toPosition) {
        // The list is moved first, so the element now at toPosition is the moved track. Unlike
        // removal, moves do not run the change action.
        ListMover.move(tracks, fromPosition, toPosition);
        final Track toBeMoved = tracks.get(toPosition);
        manipulationListener.onTrackMoved(toBeMoved, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    private int colorFor(final Track track) {
        return isSelected(track)
                ? selectedColor
                : normalColor;
    }

    private String artistText(final Track track) {
        return track.hasArtist()
                ? track.getArtist()
                : track.getDefaultArtist();
    }

    private String titleText(final Track track) {
        return track.hasTitle()
                ? track.getTitle()
                : track.getDefaultTitle();
    }

    private boolean isSelected(final Track track) {
        return track == selectedTrack;
    }

    private boolean isHighlighted(final Track track) {
        return highlightInterval != null && track.isMarkedFor(highlightInterval);
    }

    static class TrackRowHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView artistView;
        private final TextView durationView;
        private final ImageView dragHandleView;
        private final ImageView breakIndicatorView;

        TrackRowHolder(final ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_row, parent, false));
            titleView = itemView.findViewById(R.id.title);
            artistView = itemView.findViewById(R.id.artist);
            durationView = itemView.findViewById(R.id.duration);
            dragHandleView = itemView.findViewById(R.id.dragHandle);
            breakIndicatorView = itemView.findViewById(R.id.breakTrackIndicator);
        }
    }
}
