// Stand-in for org.piwik.sdk.Piwik of the Piwik Android SDK 3.x, which no registry serves; trackers keep what they are given instead of sending it.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
