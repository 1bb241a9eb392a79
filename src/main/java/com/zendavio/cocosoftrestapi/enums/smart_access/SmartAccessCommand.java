package com.zendavio.cocosoftrestapi.enums.smart_access;

/**
 * Command sent to a smart access device. Parcelled by ordinal, so the order must stay.
 */
public enum SmartAccessCommand {
    BeginTrip,
    EndTrip
}
