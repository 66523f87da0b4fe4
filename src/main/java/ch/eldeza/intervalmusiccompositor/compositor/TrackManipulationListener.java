package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Told of the changes the user makes to a track list.
 */
public interface TrackManipulationListener {

    void onTrackMoved(Track track, int fromPosition, int toPosition);

    void onTrackRemoved(Track track);

}
