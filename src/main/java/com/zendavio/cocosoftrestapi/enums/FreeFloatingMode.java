package com.zendavio.cocosoftrestapi.enums;

/**
 * Free floating mode of a provider.
 */
public enum FreeFloatingMode {
    FreeFloatingOnly
}
