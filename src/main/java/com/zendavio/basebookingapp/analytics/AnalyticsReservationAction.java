package com.zendavio.basebookingapp.analytics;

/**
 * Actions of the tracked reservation events. The name is sent as it is.
 */
public enum AnalyticsReservationAction {
    started, changed, ended, revoked, vcs_sent
}
