/*
 * Edits the interval settings: two text fields for sound and break length in seconds, plus
 * switches for play order and track-list sort mode. Every edit changes the IntervalSettings held
 * by the view model in place and posts it back to the live data; bindIntervals does the reverse,
 * pushing settings into the widgets. The play-state listener enables the widgets only while
 * stopped, and the switches also only when the upgrade status allows them. setViewModel must be
 * called before the user can edit, since every listener reads the intervals through it.
 */
package ch.eldeza.intervalmusiccompositor.intervals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.PlayOrder;
import ch.eldeza.intervalmusiccompositor.compositor.PlayStateListener;
import ch.eldeza.intervalmusiccompositor.compositor.TrackListSortMode;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;
import ch.eldeza.intervalmusiccompositor.utils.SimpleTextWatcher;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class IntervalsView extends LinearLayout {

    private IntervalsViewModel viewModel;
    private VersionInfo session;
    private PlayStateListener inputFieldActivationListener;

    private EditText soundDurationInput;
    private EditText breakDurationInput;
    private TextView enumerationLabel;
    private Switch enumerationSwitch;
    private View enumerationSwitchEnclosure;
    private Switch sortModeSwitch;
    private TextView sortModeLabel;
    private View sortModeSwitchEnclosure;

    public IntervalsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must be inflated before findViews looks up its children, and findViews must
        // run before bindListeners attaches to them.
        inflateLayout(context);
        initSession();
        findViews();
        bindListeners();
    }

    private boolean isEnumerationAllowed() {
        return session.getUpgradeStatus().isEnumerationAllowed();
    }

    private boolean isSortModeAllowed() {
        return session.getUpgradeStatus().isSortModeAllowed();
    }

    private boolean isTextChanged(EditText editText, String newText) {
        // Checking first avoids rewriting a field with the text it already holds, which would move
        // the cursor and fire the text watcher again.
        return !editText.getText().toString().equals(newText);
    }

    private String emptyIfZero(String interval) {
        // A stored zero, or null, shows as an empty field rather than "0".
        return ((interval == null) || interval.equals("0")) ? "" : interval;
    }

    private String getEnumerationModeText(PlayOrder playOrder) {
        return getStringById(
                playOrder == PlayOrder.RANDOM
                        ? R.string.enumerationModeRandom
                        : R.string.enumerationModeContinuous
        );
    }

    private String getSortModeText(TrackListSortMode trackListSortMode) {
        return getStringById(trackListSortMode == TrackListSortMode.MANUAL
                ? R.string.trackListSortModeManual
                : R.string.trackListSortModeShuffle
        );
    }

    private void initSession() {
        this.session = VersionInfo.getInstance();
    }

    private void bindListeners() {
        soundDurationInput.addTextChangedListener(new IntervalInputWatcher());
        breakDurationInput.addTextChangedListener(new IntervalInputWatcher());


        enumerationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means continuous play, unchecked random, matching the RANDOM label set
                // in findViews.
                PlayOrder playOrder = isChecked ?
                        PlayOrder.CONTINUOUS :
                        PlayOrder.RANDOM;

                enumerationLabel.setText(getEnumerationModeText(playOrder));

                // The object is changed in place and then posted back, so live-data observers run
                // even though the reference is the same.
                IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
                if (intervalSettings != null) {
                    intervalSettings.setEnumerationMode(playOrder);
                }
                viewModel.getIntervals().setValue(intervalSettings);
            }
        });

        enumerationSwitchEnclosure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the area around the switch reach it only while it is enabled, so a
                // disabled switch cannot be toggled from there either.
                if (enumerationSwitch.isEnabled()) {
                    enumerationSwitch.performClick();
                }
            }
        });


        sortModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means shuffle, unchecked manual.
                TrackListSortMode trackListSortMode = isChecked ?
                        TrackListSortMode.SHUFFLE :
                        TrackListSortMode.MANUAL;

                sortModeLabel.setText(getSortModeText(trackListSortMode));

                IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
                intervalSettings.setSortMode(trackListSortMode);
                viewModel.getIntervals().setValue(intervalSettings);
            }
        });

        sortModeSwitchEnclosure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortModeSwitch.isEnabled()) {
                    sortModeSwitch.performClick();
                }
            }
        });
    }

    private void setSelectionToEndOf(EditText editText) {
        // Cursor after the last character, so further typing appends.
        editText.setSelection(editText.getText().length());
    }

    private void findViews() {
        LinearLayout dummyViewToPreventFocus = findViewById(R.id.dummyViewToPreventFocus);
        dummyViewToPreventFocus.refreshDrawableState();

        soundDurationInput = findViewById(R.id.soundDuration);
        breakDurationInput = findViewById(R.id.breakDuration);

        enumerationSwitch = findViewById(R.id.enumerationSwitch);
        enumerationSwitchEnclosure = findViewById(R.id.enumerationSwitchEnclosure);

        enumerationLabel = findViewById(R.id.enumerationLabel);
        // Both labels start matching the unchecked state of their switches.
        enumerationLabel.setText(getEnumerationModeText(PlayOrder.RANDOM));

        sortModeSwitch = findViewById(R.id.trackListSortModeSwitch);
        sortModeSwitchEnclosure = findViewById(R.id.trackListSortModeSwitchEnclosure);

        sortModeLabel = findViewById(R.id.trackListSortModeLabel);
        sortModeLabel.setText(getSortModeText(TrackListSortMode.MANUAL));

        inputFieldActivationListener = new PlayStateListener() {
            @Override
            public void onPlayStateChanged(boolean stopped) {
                // Duration fields are editable only while stopped; the switches additionally need
                // permission from the upgrade status.
                soundDurationInput.setEnabled(stopped);
                breakDurationInput.setEnabled(stopped);
                enumerationSwitch.setEnabled(stopped && isEnumerationAllowed());
                sortModeSwitch.setEnabled(stopped && isSortModeAllowed());
            }
        };
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.view_intervals, this);
    }

    private String getStringById(int id) {
        return getContext().getString(id);
    }

    private int readInt(EditText editText) {
        // Any parse failure, such as an empty field, letters or a value beyond the int range,
        // yields 0: " 45 " gives 45 and "" gives 0.
        String text = editText.getText().toString().trim();

        try {
            return Integer.parseInt(text);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public PlayStateListener getInputFieldActivationListener() {
        return inputFieldActivationListener;
    }

    public void setViewModel(IntervalsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void bindIntervals(IntervalSettings intervalSettings) {
        // Stored in milliseconds, shown in seconds.
        String soundDuration = emptyIfZero(String.valueOf(DateFormats.millisToSeconds(intervalSettings.getSoundDuration())));
        String breakDuration = emptyIfZero(String.valueOf(DateFormats.millisToSeconds(intervalSettings.getBreakDuration())));

        if (isTextChanged(soundDurationInput, soundDuration)) {
            soundDurationInput.setText(soundDuration);
            setSelectionToEndOf(soundDurationInput);
        }

        if (isTextChanged(breakDurationInput, breakDuration)) {
            breakDurationInput.setText(breakDuration);
            setSelectionToEndOf(breakDurationInput);
        }

        // setChecked runs the checked-change listener only when the state actually changes, so
        // settings that already match are not written back.
        enumerationSwitch.setChecked(intervalSettings.getEnumerationMode() == PlayOrder.CONTINUOUS);
        sortModeSwitch.setChecked(intervalSettings.getSortMode() == TrackListSortMode.SHUFFLE);
    }


    /**
     * Attached to both duration fields, so an edit in either re-reads both.
     */
    private class IntervalInputWatcher extends SimpleTextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int soundDuration = readInt(soundDurationInput);
            int breakDuration = readInt(breakDurationInput);

            IntervalSettings intervalSettings = viewModel.getIntervals().getValue();
            // Seconds become milliseconds; each setter notifies only if its value differs, and the
            // object is then re-posted to the live data.
            intervalSettings.setSoundDuration(DateFormats.secondsToMillis(soundDuration));
            intervalSettings.setBreakDuration(DateFormats.secondsToMillis(breakDuration));
            viewModel.getIntervals().setValue(intervalSettings);
        }

    }

}
