/*
 * Holds the interval settings as live data, created on first access and seeded with the shared
 * IntervalSettings.DEFAULT instance, so a first read already has a value.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class IntervalsViewModel extends ViewModel {

    private MutableLiveData<IntervalSettings> intervals;

    public MutableLiveData<IntervalSettings> getIntervals() {
        if (intervals == null) {
            intervals = new MutableLiveData<>();
            intervals.setValue(IntervalSettings.DEFAULT);
        }
        return intervals;
    }

}
