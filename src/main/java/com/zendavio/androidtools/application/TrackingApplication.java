/*
 * Sends Piwik screen, event, search and download hits, but only when the tracking_site_id resource
 * is positive. getTracker builds one Tracker on first use and caches it in mPiwikTracker. Each
 * track method asks getTracker for it and does nothing when it gets null. Otherwise it builds the
 * hit with TrackHelper, sends it with that tracker and, when the log_trackings resource is true,
 * logs it through Logger. onCreate plants a Timber debug tree and records one download hit. The
 * memory callbacks flush pending hits, but only through a tracker that already exists.
 */
package com.zendavio.androidtools.application;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.zendavio.androidtools.ApplicationTools;
import com.zendavio.androidtools.R;
import com.zendavio.androidtools.activities.TrackingActivity;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.orhanobut.logger.Logger;

import java.util.List;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.DownloadTracker;
import org.piwik.sdk.extra.TrackHelper;

import timber.log.Timber;

/**
 * Subclass your {@code android.app.Application} with this in order to activate any tracking.
 */

public class TrackingApplication extends MultiDexApplication {

    /**
     * Filled lazily by getTracker and reused afterwards; the memory callbacks read it directly, so
     * they never cause a tracker to be created.
     */
    private Tracker mPiwikTracker;

    /**
     * A site id of zero or below turns all tracking off, e.g. 0 makes getTracker return null and
     * every track call a no-op.
     */
    public boolean isTrackingEnabled() {
        return getTrackingSiteId() > 0;
    }

    private int getTrackingSiteId() {
        return getResources().getInteger(R.integer.tracking_site_id);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        initPiwik();
    }

    private void initPiwik() {
        if (isTrackingEnabled()) {
            Timber.plant(new Timber.DebugTree());
            trackDownload();
        }
    }

    public boolean shouldLogTracking() {
        return getResources().getBoolean(R.bool.log_trackings);
    }

    public void trackScreen(TrackingActivity trackingActivity) {
        trackScreen(trackingActivity.getTrackingName(), trackingActivity.getTrackingTitle(), trackingActivity.getScreenVariables());
    }

    public void trackScreen(String trackingName, String trackScreenTitle, List<PiwikVariable> screenVariables) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            // The screen path is the tracking name with a leading slash, e.g. "home" is sent as
            // "/home".
            final TrackHelper.Screen screen = TrackHelper
                    .track().screen("/" + trackingName);

            // Title and custom variables are optional and are only attached when non-null.
            if (trackScreenTitle != null) {
                screen.title(trackScreenTitle);
            }
            if (screenVariables != null) {
                for (final PiwikVariable variable : screenVariables) {
                    screen.variable(variable.getIndex(), variable.getName(), variable.getValue());
                }
            }
            screen.with(tracker);

            if (shouldLogTracking()) {
                Logger.d("trackedScreen: " + trackingName
                        + ", " + trackScreenTitle);
            }
        }
    }

    public void trackDownload() {
        Tracker tracker = getTracker();
        if (tracker != null) {

            TrackHelper.track().download()
                    .version(ApplicationTools.getVersionName(this))
                    .identifier(new DownloadTracker.Extra.ApkChecksum(this)).with(tracker);

            if (shouldLogTracking()) {
                Logger.d("trackedDownload");
            }
        }
    }

    public void trackEvent(String category, String action, String name, Float value) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            TrackHelper.EventBuilder evBuilder = TrackHelper.track().event(category, action);
            if (name != null) {
                evBuilder.name(name);
            }
            if (value != null) {
                evBuilder.value(value);
            }
            evBuilder.with(tracker);

            if (shouldLogTracking()) {
                Logger.d("trackedEvent: " + category + ", " + action + ", " + name + ", " + value);
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single tracker; this is the only place
     * mPiwikTracker is assigned.
     */
    public synchronized Tracker getTracker() {
        if (!isTrackingEnabled()) {
            return null;
        }

        if (mPiwikTracker != null) {
            return mPiwikTracker;
        }

        // The server URL and site id both come from resources, via getTrackingUrl and
        // getTrackingSiteId.
        mPiwikTracker = Piwik.getInstance(this)
                .newTracker(TrackerConfig.createDefault(getTrackingUrl(),
                        getTrackingSiteId()));
        return mPiwikTracker;
    }

    @NonNull
    protected String getTrackingUrl() {
        return getString(R.string.tracking_url);
    }

    @Override
    public void onLowMemory() {
        // Uses the cached field instead of getTracker, so if no hit was ever tracked there is
        // nothing to dispatch and no tracker is built.
        Tracker tracker = mPiwikTracker;
        if (tracker != null) {
            tracker.dispatch();
        }
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Pending hits are flushed only when the UI is hidden or the trim level is complete; every
        // other level goes straight to super.
        if (level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_COMPLETE) {
            Tracker tracker = mPiwikTracker;
            if (tracker != null) {
                tracker.dispatch();
            }
        }
        super.onTrimMemory(level);
    }

    public void trackSearch(String keyword, String category, Integer resultCount) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            final TrackHelper.Search search = TrackHelper.track().search(keyword);

            if (category != null) {
                search.category(category);
            }

            if (resultCount != null) {
                search.count(resultCount);
            }

            search.with(tracker);
        }
    }
}
