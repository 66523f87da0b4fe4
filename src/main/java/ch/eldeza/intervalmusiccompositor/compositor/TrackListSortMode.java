package ch.eldeza.intervalmusiccompositor.compositor;

/**
 * Order in which a run takes the tracks of the list.
 */
public enum TrackListSortMode {

    MANUAL,

    SHUFFLE,

    SORT

}
