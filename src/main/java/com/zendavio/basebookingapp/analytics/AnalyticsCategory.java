package com.zendavio.basebookingapp.analytics;

/**
 * Event categories of the tracked analytics events. The name is sent as it is.
 */
public enum AnalyticsCategory {
    UX, Reservation, Map
}
