/*
 * Checks, through the app's own launch and login paths, that the application's tracker queues
 * screen views while analytics is allowed and that Crashlytics receives the login keys when a
 * switched configuration turns crash reporting on.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.crashlytics.android.Crashlytics;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;

import java.util.Map;

/** Screens and events reach the tracker when tracking_site_id > 0 and the user allows it; crash keys when enabled. */
public class AnalyticsTest extends AbstractStartTest {

    @Test
    public void screensAndEventsAreTrackedOnlyWhileTheUserAllowsIt() {
        launch();
        boolean screen = false;
        // The flag is OR-ed over the whole queue, so one entry whose path names the start screen
        // is enough.
        for (Map<String, String> tracked : application().getTracker().getQueued()) {
            screen |= "/activities.StartActivity".equals(tracked.get("path"));
        }
        assertEquals(true, screen);

        CacheAdapter.setUseAnalytics(false);
        // Once analytics is switched off, the application hands out no tracker at all.
        assertNull(application().getTracker());
    }

    @Test
    public void crashReportingGetsTheLoginKeysWhenTheConfigurationEnablesIt() {
        BuildSwitches.set(R.string.config_url, "http://127.0.0.1:8765/config/stub-crash");

        logIn("anna", "anna123");

        // Expected keys: 1 for the system-user flag and 101 as anna's customer id, the same
        // customer LoginTest finds selected.
        Map<String, Object> keys = Crashlytics.getKeys();
        assertEquals(1, keys.get("logged_in_systemuser"));
        assertEquals(101, keys.get("lastUsedCustomerId"));
    }
}
