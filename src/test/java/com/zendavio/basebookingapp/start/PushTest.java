/*
 * Feeds a Firebase data message straight into the messaging service and checks both ways it is
 * handled. With the start activity launched, the message is shown on screen, counted once in the
 * server's push metrics, and no service is started. With nothing launched, the background service
 * is started and posts a notification whose tap reopens the start activity with the message data.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.tools.push.MyFirebaseMessagingService;
import com.zendavio.basebookingapp.tools.push.PushBackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A received push message, with the app in front and in the background. */
public class PushTest extends AbstractStartTest {

    /**
     * Builds a data-only message in which "presentation-type" varies per test. "aerogear-push-id"
     * is the key that both the metrics and the notification's intent are checked by.
     */
    private static void receive(String presentationType) {
        RemoteMessage message = new RemoteMessage.Builder("app@fcm")
                .addData("title", "Zendavio")
                .addData("alert", "Your booking starts soon")
                .addData("presentation-type", presentationType)
                .addData("aerogear-push-id", "push-1")
                .build();
        // setupService creates the service, then onMessageReceived is called directly, without any
        // Firebase delivery.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    @Test
    public void messageWhileTheAppIsInFrontIsShownAsAskedAndReported() {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        launch();

        receive("Dialog");
        app.settle();

        assertTrue(app.visibleTexts().contains("Your booking starts soon"));
        assertEquals(Integer.valueOf(1), server().pushMetrics.get("push-1"));
        // the screen took the message: no notification service was started
        assertNull(shadowOf(application()).getNextStartedService());
    }

    @Test
    public void messageInTheBackgroundBecomesANotificationOpeningTheStart() {
        receive("Toast");
        shadowOf(Looper.getMainLooper()).idle();

        Intent serviceIntent = shadowOf(application()).getNextStartedService();
        assertEquals(PushBackgroundService.class.getName(), serviceIntent.getComponent().getClassName());
        // Runs the captured intent through onCreate and onStartCommand with flags 0 and start id
        // 1, after which the notification is expected to be posted.
        Robolectric.buildService(PushBackgroundService.class, serviceIntent).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(PushBackgroundService.NOTIFICATION_ID);
        assertEquals("Zendavio", shadowOf(notification).getContentTitle().toString());
        // posted to the app's channel (Android 8+ drops a notification without one)
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals(application().getPackageName() + "_01", notification.getChannelId());
        // The tap target is read from the pending intent: it must be the start activity, with the
        // message data in the "message" bundle extra.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("push-1", opened.getBundleExtra("message").getString("aerogear-push-id"));
    }
}
