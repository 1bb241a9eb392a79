package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;

import java.util.Map;

/** Job 10: screens and events reach the tracker when tracking_site_id > 0 and the user allows it. */
public class AnalyticsTest extends AbstractStartTest {

    @Test
    public void screensAndEventsAreTrackedOnlyWhileTheUserAllowsIt() {
        launch();
        boolean screen = false;
        for (Map<String, String> tracked : application().getTracker().getQueued()) {
            screen |= "/activities.StartActivity".equals(tracked.get("path"));
        }
        assertEquals(true, screen);

        CacheAdapter.setUseAnalytics(false);
        assertNull(application().getTracker());
    }
}
