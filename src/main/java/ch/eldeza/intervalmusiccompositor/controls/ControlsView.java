/*
 * A compound LinearLayout for the player control bar: four buttons (backward, play/pause, stop,
 * forward), a start-delay countdown label and a start-delay preview label. Each button press is
 * sent as a broadcast intent whose action comes from a PlayerCommand. Player feedback arrives
 * through the PlayerListener returned by getMusicControlButtonsActivationListener, which enables,
 * disables and re-icons the buttons. The constructor's order matters: the layout must be inflated
 * before any view is looked up, and all buttons start disabled until a listener callback enables
 * them.
 */
package ch.eldeza.intervalmusiccompositor.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerCommand;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerListener;
import ch.eldeza.intervalmusiccompositor.compositor.PlaybackState;
import ch.eldeza.intervalmusiccompositor.settings.SettingsActivity;
import ch.eldeza.intervalmusiccompositor.utils.SettingsReader;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

public class ControlsView extends LinearLayout {

    private ImageButton backwardButton;
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ImageButton forwardButton;
    private TextView startDelayLabel;
    private TextView startDelayIndicatorLabel;

    private Drawable pauseIcon;
    private Drawable playIcon;

    public ControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation must come first, because findViewById only finds children after the layout has
        // been attached to this view; otherwise the later lookups return null.
        inflateLayout(context);
        findButtons();
        setupStartDelayViews();

        setupClickListeners();

        // The icons are only read by the state listener, so loading them last is enough as long as
        // no state change arrives during construction.
        loadIcons();
    }

    /**
     * Disabling an ImageButton does not change how it looks, so the alpha dims it to half to show
     * that it is inactive, and 1.0 restores it.
     */
    private void setButtonActive(ImageButton button, boolean activated) {
        button.setEnabled(activated);
        button.setAlpha(activated ? 1.0f : 0.5f);
    }

    private void setupClickListeners() {
        backwardButton.setOnClickListener(new ActionClickListener(PlayerCommand.BACKWARD));
        playPauseButton.setOnClickListener(new ActionClickListener(PlayerCommand.PLAY_PAUSE));
        playPauseButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the settings right at the start delay duration.
                getContext().startActivity(
                        new Intent(getContext(), SettingsActivity.class).putExtra(
                                "setting",
                                getContext().getString(
                                        R.string.settings_start_delay_duration_key)
                        ));
                // Returning true consumes the long press, so the play/pause click broadcast does
                // not also fire.
                return true;
            }
        });
        stopButton.setOnClickListener(new ActionClickListener(PlayerCommand.STOP));
        forwardButton.setOnClickListener(new ActionClickListener(PlayerCommand.FORWARD));
    }

    /**
     * Every button starts disabled and dimmed. Only onPlaylistReadyChanged and
     * onPlayerStateChanged turn them on.
     */
    private void findButtons() {
        backwardButton = findViewById(R.id.backwardsButton);
        setButtonActive(backwardButton, false);

        playPauseButton = findViewById(R.id.playPauseButton);
        setButtonActive(playPauseButton, false);

        stopButton = findViewById(R.id.stopButton);
        setButtonActive(stopButton, false);

        forwardButton = findViewById(R.id.forwardsButton);
        setButtonActive(forwardButton, false);
    }

    private void loadIcons() {
        pauseIcon = getContext().getDrawable(R.drawable.ic_pause_black_24dp);
        playIcon = getContext().getDrawable(R.drawable.ic_play_arrow_black_24dp);
    }

    private void setupStartDelayViews() {
        startDelayLabel = findViewById(R.id.startDelayLabel);
        // This text is shown until setStartDelayCountdown overwrites it.
        startDelayLabel.setText("2");

        startDelayIndicatorLabel = findViewById(R.id.startDelayIndicatorLabel);

        updateStartDelayPreview();
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.view_controls, this);
    }

    private boolean isStartDelayPreviewEnabled() {
        return VersionInfo.getInstance().getUpgradeStatus().isPremium();
    }

    /**
     * A new SettingsReader is created on each call, so the current settings are read. The
     * indicator is cleared when the start delay is off or the upgrade status is not premium;
     * otherwise it shows the formatted duration string.
     */
    private void updateStartDelayPreview() {
        SettingsReader settingsReader = new SettingsReader(getContext());

        if (!settingsReader.isStartDelayActive() || !isStartDelayPreviewEnabled()) {
            startDelayIndicatorLabel.setText("");
        } else {
            String preview = getContext().getString(R.string.settings_start_delay_duration_preview,
                    settingsReader.getStartDelayDuration());
            startDelayIndicatorLabel.setText(preview);
        }
    }

    /**
     * Each state change first resets to a base: backward, stop and forward enabled, countdown
     * hidden, indicator shown. Each branch then adjusts only what differs from that base.
     */
    public PlayerListener getMusicControlButtonsActivationListener() {
        return new PlayerListener() {
            @Override
            public void onPlayerStateChanged(PlaybackState state) {
                setButtonActive(backwardButton, true);
                setButtonActive(stopButton, true);
                setButtonActive(forwardButton, true);

                startDelayLabel.setVisibility(View.INVISIBLE);
                startDelayIndicatorLabel.setVisibility(View.VISIBLE);

                // During warm-up only stop stays usable next to play/pause. The play/pause icon is
                // removed and the countdown label is shown.
                if (state == PlaybackState.WARM_UP) {
                    setButtonActive(backwardButton, false);
                    setButtonActive(forwardButton, false);
                    playPauseButton.setImageDrawable(null);
                    startDelayLabel.setVisibility(View.VISIBLE);
                } else if (state == PlaybackState.PLAY) {
                    playPauseButton.setImageDrawable(pauseIcon);
                } else if (state == PlaybackState.PAUSE) {
                    playPauseButton.setImageDrawable(playIcon);
                } else if (state == PlaybackState.STOP) {
                    playPauseButton.setImageDrawable(playIcon);
                    setButtonActive(backwardButton, false);
                    setButtonActive(stopButton, false);
                    setButtonActive(forwardButton, false);
                    return;
                } else {
                    // Any other state keeps the base layout, with the indicator visible.
                    return;
                }

                // Only WARM_UP, PLAY and PAUSE reach this line, so the preview indicator is hidden
                // while playback is starting or running.
                startDelayIndicatorLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPlaylistReadyChanged(boolean playlistReady) {
                setButtonActive(backwardButton, false);
                setButtonActive(playPauseButton, playlistReady);
                setButtonActive(stopButton, false);
                setButtonActive(forwardButton, false);
            }
        };
    }

    public void refreshStartDelayPreview() {
        updateStartDelayPreview();
    }

    /**
     * The value is shown as given; the label is only visible in the WARM_UP state.
     */
    public void setStartDelayCountdown(long countDown) {
        startDelayLabel.setText(String.valueOf(countDown));
    }

    /**
     * One instance is created per command. The broadcast carries only the command's action string
     * and no extras.
     */
    private class ActionClickListener implements OnClickListener {

        private final PlayerCommand action;

        ActionClickListener(PlayerCommand action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            getContext().sendBroadcast(new Intent(action.getIntentAction()));
        }
    }
}
