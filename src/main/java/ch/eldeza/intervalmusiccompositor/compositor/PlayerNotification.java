/*
 * Shows and removes the single ongoing playback notification. The constructor creates its
 * low-importance channel on API 26 and later. update rebuilds the notification and posts it under
 * one fixed id, so each call replaces the last, and refresh cancels it.
 */
package ch.eldeza.intervalmusiccompositor.compositor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ch.eldeza.intervalmusiccompositor.R;

/**
 * The one ongoing notification shown while playback runs: the playing track and the interval.
 */
public class PlayerNotification {

    /**
     * Must match between the channel created here and every builder.
     */
    private static final String CHANNEL_ID = "player";

    /**
     * One fixed id, so notify replaces the shown notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    private final NotificationManager manager;

    public PlayerNotification(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void update(MusicPlayer.PlayerStatus status) {
        // A tap opens the app's launch activity; FLAG_IMMUTABLE is required for PendingIntents
        // from API 31.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // trackIndex counts from zero and is shown plus one, so index 0 reads as interval 1.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentText(context.getString(R.string.notification_interval, status.trackIndex + 1))
                .setContentIntent(PendingIntent.getActivity(context, 0, start, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true);
        // Without a track no title is set; without a title tag the file name is used.
        if (status.track != null) {
            builder.setContentTitle(status.track.hasTitle() ? status.track.getTitle() : status.track.getDefaultTitle());
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Called once playback no longer runs; removes the notification.
     */
    public void refresh() {
        manager.cancel(NOTIFICATION_ID);
    }
}
