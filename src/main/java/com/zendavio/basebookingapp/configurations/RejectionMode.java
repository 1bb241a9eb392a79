package com.zendavio.basebookingapp.configurations;

/**
 * How the configuration server judged this app version: ok, or soft (an update is suggested). A hard rejection
 * fails the request instead (see {@link HardRejectionException}).
 */
public enum RejectionMode {
    ok, soft
}
