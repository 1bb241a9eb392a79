// Stand-in for org.piwik.sdk.Tracker of the Piwik Android SDK 3.x, which no registry serves; it keeps what it is given instead of sending it.
package org.piwik.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tracked screens, events, searches and downloads (each a map of its fields, with
 * "type" one of screen, event, search, download) and the user id. dispatch() writes the queued
 * ones to the log and moves them to the dispatched list.
 */
public class Tracker {

    private static final String TAG = "PiwikTracker";

    private final TrackerConfig config;
    private final List<Map<String, String>> queued = new ArrayList<>();
    private final List<Map<String, String>> dispatched = new ArrayList<>();
    private String userId;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    public synchronized void track(Map<String, String> tracked) {
        if (userId != null) {
            tracked.put("userId", userId);
        }
        queued.add(tracked);
    }

    public synchronized void dispatch() {
        for (Map<String, String> tracked : queued) {
            Log.i(TAG, config.getApiUrl() + " site " + config.getSiteId() + ": " + tracked);
        }
        dispatched.addAll(queued);
        queued.clear();
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized List<Map<String, String>> getQueued() {
        return Collections.unmodifiableList(new ArrayList<>(queued));
    }

    public synchronized List<Map<String, String>> getDispatched() {
        return Collections.unmodifiableList(new ArrayList<>(dispatched));
    }
}
