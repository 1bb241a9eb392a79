/*
 * Posts a notification for a push message bundle that PushBroadcastReceiver hands over through a
 * foreground-service start. onStartCommand takes the "message" extra, and notify builds a
 * notification from its alert and title keys that opens StartActivity with the bundle when tapped.
 * The service enters and leaves the foreground right away and returns START_STICKY.
 */
package com.zendavio.basebookingapp.tools.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;

public class PushBackgroundService extends Service {

    public static final int NOTIFICATION_ID = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Any exception here is swallowed, including one from a null intent after a
            // START_STICKY restart or from a missing message bundle, and then nothing is posted.
            notify(intent.getBundleExtra("message"));
        } catch (Exception e) {
        }
        return START_STICKY;
    }

    private void notify(Bundle message) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build intent for notification
        String s = message.getString("alert");
        // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent, so the tap extras are
        // always those of the newest message.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK).putExtra("message", message),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Android 8+ posts only to a channel: the same one as MyFirebaseMessagingService (package name plus "_01").
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName() + "_01";
            nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            mBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        // The "title" key overrides the app name; the alert text may be null, leaving the body
        // empty.
        String title = getString(R.string.app_name);
        if (message.containsKey("title")) {
            title = message.getString("title");
        }
        // setAutoCancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_info)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(s);

        mBuilder.setContentIntent(pi);
        // Same id 1 as MyFirebaseMessagingService, so each replaces the other's notification. Posted
        // as the foreground notification that PushBroadcastReceiver's start asks for; it stays when
        // the service leaves the foreground.
        startForeground(NOTIFICATION_ID, mBuilder.build());
        stopForeground(false);
    }
}
