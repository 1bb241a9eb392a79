package com.zendavio.androidtools.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.zendavio.androidtools.application.TrackingApplication;
import com.zendavio.androidtools.misc.PiwikVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds screen, event, search and download tracking through TrackingApplication.
 */
public abstract class TrackingActivity extends BaseActivity {

    /**
     * Returns the variables for this screen. Empty by default.
     */
    public List<PiwikVariable> getScreenVariables(){
        // A new list is returned on each call, so callers may modify it.
        return new ArrayList<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super runs first so BaseActivity setup, including the logger, is done before the screen
        // is tracked.
        super.onCreate(savedInstanceState);
        if(shouldTrackScreen()){
            // Tracking happens only at creation, not when the screen is resumed.
            trackScreen();
        }
    }

    //============================================
    // Tracking
    //============================================

    /**
     * Tracks the current screen.
     */
    public void trackScreen(){
        TrackingApplication trackingApplication = getTrackingApplication();
        if(trackingApplication != null){
            trackingApplication.trackScreen(this);
        }
    }

    /**
     * Tracks a search event.
     * @param keyword Search keyword
     * @param category Category the search term is restricted to
     * @param resultCount Number of results on search result page
     */
    public void trackSearch(String keyword, String category, Integer resultCount){
        TrackingApplication trackingApplication = getTrackingApplication();
        if(trackingApplication != null){
            trackingApplication.trackSearch(keyword, category, resultCount);
        }
    }

    /**
     * Casts current Application object into TrackingApplication and returns this object in case of success.
     * Returns null if cast throws error.
     */
    public TrackingApplication getTrackingApplication(){
        try {
            // If the application is not a TrackingApplication, the ClassCastException gives null,
            // and every track method below becomes a no-op.
            return (TrackingApplication)getApplication();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Tracks an event.
     */
    public void trackEvent(String eventCategory, String eventAction, String eventName, Float value){
        TrackingApplication trackingApplication = getTrackingApplication();
        if(trackingApplication != null){
            trackingApplication.trackEvent(eventCategory, eventAction, eventName, value);
        }
    }

    public void trackEvent(String eventCategory, String eventAction, String eventName){
        // A null value means the event is sent without a value.
        trackEvent(eventCategory, eventAction, eventName, null);
    }

    public void trackEvent(String eventCategory, String eventAction){
        trackEvent(eventCategory, eventAction, null, null);
    }

    public void trackDownload(){
        TrackingApplication trackingApplication = getTrackingApplication();
        if(trackingApplication != null){
            trackingApplication.trackDownload();
        }
    }

    /**
     * Returns name for screen that should be tracked. The default is local class name.
     */
    public String getTrackingName(){
        // getLocalClassName gives the class name relative to the app package.
        return getLocalClassName();
    }

    /**
     * Returns a readable name for the screen that shall be tracked or null if not available.
     */
    public String getTrackingTitle(){
        return null;
    }

    /**
     * Returns if screen should be tracked by calling {@link #trackScreen()} in {@link #onCreate(Bundle)}
     */
    public boolean shouldTrackScreen(){
        return true;
    }


}
