package com.zendavio.androidtools.enums;

/**
 * Travel mode for directions to a position.
 */
public enum DirectionsMode {
    driving, walking, bicycling
}
