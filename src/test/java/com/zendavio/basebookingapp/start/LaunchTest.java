/*
 * Launches StartActivity three ways and checks where it routes: to onboarding on a plain first
 * start, to the login screen when the onboarding key is blanked, and to provider selection when
 * the multiprovider switch is on. The deep-link launch also checks that the URL and the push
 * bundle travel on in the login intent and that the push id is counted once on the server.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Launch and routing from StartActivity. */
public class LaunchTest extends AbstractStartTest {

    @Test
    public void firstStartGoesToOnboardingAndTracksTheAppStart() {
        launch();

        assertTrue(app.current() instanceof OnBoardingActivity);
        boolean appStartTracked = false;
        for (Map<String, String> tracked : application().getTracker().getQueued()) {
            // An entry counts only when both its action and its name match, so an app_start
            // tracked with other parameters does not satisfy the check.
            appStartTracked |= "app_start".equals(tracked.get("action")) && "without parameters".equals(tracked.get("name"));
        }
        assertTrue(appStartTracked);
    }

    @Test
    public void withoutOnboardingTheLoginGetsTheDeepLinkAndExtrasAndAPushMessageSendsMetrics() {
        // An empty onboarding broker key skips onboarding, so the launch lands on the login
        // screen.
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        Bundle message = new Bundle();
        message.putString("alert", "Your car is ready");
        message.putString("aerogear-push-id", "msg-7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("zendaviobooking://reservations"))
                .putExtra("message", message);

        launch(intent);

        assertTrue(app.current() instanceof LoginActivity);
        Intent loginIntent = app.current().getIntent();
        assertEquals("zendaviobooking://reservations", loginIntent.getStringExtra(StartActivity.URL_STRING));
        assertEquals("Your car is ready", loginIntent.getBundleExtra("message").getString("alert"));
        // The message bundle's aerogear-push-id is the key of the server's push metrics; a count
        // of 1 means the open was reported exactly once.
        assertEquals(Integer.valueOf(1), server().pushMetrics.get("msg-7"));
    }

    @Test
    public void multiproviderBuildGoesToProviderSelection() {
        BuildSwitches.set(R.bool.multiprovider, true);

        launch();

        assertTrue(app.current() instanceof ProviderSelectionActivity);
    }
}
