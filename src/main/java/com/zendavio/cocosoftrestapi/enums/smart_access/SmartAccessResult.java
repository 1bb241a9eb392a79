package com.zendavio.cocosoftrestapi.enums.smart_access;

/**
 * Result of a smart access command. Parcelled by ordinal, so the order must stay.
 */
public enum SmartAccessResult {
    Accepted,
    Rejected,
    Unknown
}
