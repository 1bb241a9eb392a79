/*
 * Receives Firebase Cloud Messaging pushes and token updates for the app. Each data message is
 * copied into a Bundle and sent as an ordered broadcast, limited to this package, under the
 * GOT_PUSH action with the bundle as the "message" extra. A new registration token is passed to
 * MyApplication.setupPushToken. The private notify method builds a notification from such a
 * bundle, like the one PushBackgroundService posts.
 */
package com.zendavio.basebookingapp.tools.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.application.MyApplication;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action of the ordered push broadcast; receivers must match this string.
     */
    public static final String URI = "com.zendavio.bookingapp.GOT_PUSH";

    private static final String TAG = "MessagingService";
    /**
     * Every push notification uses this id, so a new one replaces the one still showing.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> map = message.getData();
        Bundle bundle = new Bundle();
        // Only the data payload is forwarded; each key and value becomes a string extra of the
        // bundle.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // The app's screen in front shows the message and aborts the broadcast; otherwise PushBroadcastReceiver
        // (lower priority) has it posted as a notification.
        sendOrderedBroadcast(new Intent(URI).setPackage(getPackageName()).putExtra("message", bundle), null);
    }

    @Override
    public void onNewToken(String token) {
        ((MyApplication) getApplication()).setupPushToken(token);
    }

    private void notify(Bundle message) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Build intent for notification
        String s = message.getString("alert");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by the latest message; tapping opens StartActivity with that bundle.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK).putExtra("message", message),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder;
        String title = getString(R.string.app_name);
        // Falls back to the app name when the push has no "title" key.
        if (message.containsKey("title")) {
            title = message.getString("title");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName() + "_01";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating an existing channel again leaves the user's settings for it unchanged, so
            // it is done before every notification.
            nm.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        mBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_info)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(s))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(s);

        mBuilder.setContentIntent(pi);
        nm.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
