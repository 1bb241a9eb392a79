package com.zendavio.basebookingapp.analytics;

/**
 * Actions of the tracked map events. The name is sent as it is.
 */
public enum AnalyticsMapAction {
    camera_changed
}
