/*
 * Tests the privacy screen in two setups. With a privacy URL configured, the web view loads it,
 * and the analytics switch turns tracking off and back on. Each change is stored in CacheAdapter
 * and shows up as the last tracker event, named tracking off or tracking on. With PrivacyUrl
 * removed from the General configuration, the web view is hidden and a bundled statement appears
 * in a text view instead.
 */
package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.fragments.PrivacyFragment;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;
import org.piwik.sdk.Tracker;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivacyTest extends SideScreenTestBase {

    @Test
    public void showsThePrivacyUrlAndTheSwitchStopsAndRestartsTracking() {
        login("anna", "anna123");
        View view = open(MainActivity.PRIVACY_ID, PrivacyFragment.class).getView();
        assertTrue(shown(view, R.id.privacy_webView));
        assertEquals(server.getRootUrl() + "/web/privacy",
                shadowOf((WebView) view.findViewById(R.id.privacy_webView)).getLastLoadedUrl());

        Tracker tracker = ((MyApplication) RuntimeEnvironment.getApplication()).getTracker();
        SwitchCompat analytics = view.findViewById(R.id.privacy_switch_enable_analytics);
        assertTrue(analytics.isShown() && analytics.isChecked());
        analytics.performClick();
        assertFalse(CacheAdapter.getUseAnalytics());
        // The switch-off event is itself tracked, so it is the last entry recorded.
        assertEquals("tracking off", last(tracker).get("name"));

        // Counts the events before opening another drawer screen; an unchanged count afterwards
        // shows that screen views go untracked while analytics is off.
        int tracked = tracked(tracker).size();
        open(MainActivity.LICENSES_ID, LibrariesFragment.class);
        assertEquals("no screen event while analytics is off", tracked, tracked(tracker).size());

        // Reopening the screen builds a new view, whose switch must show the stored off state.
        view = open(MainActivity.PRIVACY_ID, PrivacyFragment.class).getView();
        analytics = view.findViewById(R.id.privacy_switch_enable_analytics);
        assertFalse(analytics.isChecked());
        analytics.performClick();
        assertTrue(CacheAdapter.getUseAnalytics());
        assertEquals("tracking on", last(tracker).get("name"));
    }

    @Test
    public void withoutAPrivacyUrlShowsTheBundledPage() {
        runtimeConfiguration().getAsJsonObject("General").remove("PrivacyUrl");
        login("anna", "anna123");
        View view = open(MainActivity.PRIVACY_ID, PrivacyFragment.class).getView();

        assertFalse(shown(view, R.id.privacy_webView));
        String page = text(view, R.id.privacy_textView);
        assertTrue(page.startsWith("Privacy statement"));
        assertTrue(page, page.contains("password and booking data"));
    }

    private static List<Map<String, String>> tracked(Tracker tracker) {
        // Joins dispatched and queued events, so an event counts whether or not it has been sent
        // yet.
        List<Map<String, String>> all = new ArrayList<>(tracker.getDispatched());
        all.addAll(tracker.getQueued());
        return all;
    }

    private static Map<String, String> last(Tracker tracker) {
        List<Map<String, String>> all = tracked(tracker);
        // Throws if nothing was tracked, since index -1 is out of range.
        return all.get(all.size() - 1);
    }
}
