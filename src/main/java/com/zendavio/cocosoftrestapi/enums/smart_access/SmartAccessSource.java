package com.zendavio.cocosoftrestapi.enums.smart_access;

/**
 * Channel a smart access command result came through. Parcelled by ordinal, so the order must stay.
 */
public enum SmartAccessSource {
    Bluetooth
}
