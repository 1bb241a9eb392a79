package com.zendavio.cocosoftrestapi.enums;

/**
 * Type of the device built into an item.
 */
public enum DeviceType {
    Keymanager
}
