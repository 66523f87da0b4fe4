/*
 * Holds the interval settings (sound and break durations in milliseconds, iteration count, play
 * order, track-list sort mode) and tells observers about changes. Each setter compares the old and
 * new value and notifies only on a real change, so setting the same value twice sends one
 * notification at most. NamedInterval observers are registered through addOrReplaceObserver, which
 * removes one before adding it again; the public addObserver throws.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import android.util.Log;

import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public final class IntervalSettings extends Observable {

    private long soundDuration;
    private long breakDuration;
    private long iterations;
    private PlayOrder enumerationMode;
    private TrackListSortMode sortMode;

    /**
     * Iterations 4096 makes the default infinite; IntervalsViewModel seeds its live data with this
     * same instance, and the setters change it in place.
     */
    public static final IntervalSettings DEFAULT = new IntervalSettings(
            0,
            0,
            4096,
            PlayOrder.RANDOM,
            TrackListSortMode.MANUAL
    );

    public IntervalSettings(long soundDuration, long breakDuration, long iterations, PlayOrder enumerationMode, TrackListSortMode sortMode) {
        this.soundDuration = soundDuration;
        this.breakDuration = breakDuration;
        this.iterations = iterations;
        this.enumerationMode = enumerationMode;
        this.sortMode = sortMode;
    }

    /**
     * Objects.equals on the boxed values, so longs compare by value and two null enums count as
     * equal.
     */
    private boolean isDifferent(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    /**
     * notifyObservers does nothing unless setChanged ran first; observers receive a null argument.
     */
    private void notifyIfChanged(boolean changed) {
        if (changed) {
            setChanged();
            notifyObservers();
        }
    }


    public void addOrReplaceObserver(NamedInterval namedInterval) {
        Log.d(IntervalSettings.class.getSimpleName(), "Add or replace observer " + namedInterval.getName());

        // prevent double subscription
        super.deleteObserver(namedInterval);
        // Goes to the superclass because the override below throws.
        super.addObserver(namedInterval);
    }

    @Override
    public final synchronized void addObserver(Observer o) {
        throw new IllegalStateException("We don't call this directly... Please use the 'addOrReplaceObserver' method.");
    }

    public long getBreakDuration() {
        return breakDuration;
    }

    public PlayOrder getEnumerationMode() {
        return enumerationMode;
    }

    public long getIterations() {
        return iterations;
    }

    public long getSoundDuration() {
        return soundDuration;
    }

    /**
     * e.g. 30000 ms sound and 10000 ms break give 40000.
     */
    public long getCycleDuration() {
        return soundDuration + breakDuration;
    }


    public TrackListSortMode getSortMode() {
        return sortMode;
    }

    public boolean hasBreak() {
        return 0 < breakDuration;
    }

    // 4096 and more iterations count as endless repetition
    public boolean isInfinite() {
        return 4096 <= iterations;
    }

    public void setBreakDuration(long breakDuration) {
        boolean isChange = isDifferent(this.breakDuration, breakDuration);
        this.breakDuration = breakDuration;
        notifyIfChanged(isChange);
    }

    public void setEnumerationMode(PlayOrder enumerationMode) {
        boolean isChange = isDifferent(this.enumerationMode, enumerationMode);
        this.enumerationMode = enumerationMode;
        notifyIfChanged(isChange);
    }

    /**
     * Writes the threshold itself; any count of 4096 or more set through setIterations counts as
     * infinite too.
     */
    public void setInfinite() {
        setIterations(4096);
    }

    public void setIterations(long iterations) {
        boolean isChange = isDifferent(this.iterations, iterations);
        this.iterations = iterations;
        notifyIfChanged(isChange);
    }

    public void setSoundDuration(long soundDuration) {
        boolean isChange = isDifferent(this.soundDuration, soundDuration);
        this.soundDuration = soundDuration;
        notifyIfChanged(isChange);
    }

    public void setSortMode(TrackListSortMode sortMode) {
        boolean isChange = isDifferent(this.sortMode, sortMode);
        this.sortMode = sortMode;
        notifyIfChanged(isChange);
    }

}
