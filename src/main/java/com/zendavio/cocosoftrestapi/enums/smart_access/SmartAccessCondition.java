package com.zendavio.cocosoftrestapi.enums.smart_access;

/**
 * Condition a smart access device checks. The declaration order decides which failed condition is shown first.
 */
public enum SmartAccessCondition {
    Ignition,
    KeyFob,
    PrimaryCard,
    SecondaryCard,
    PreviousTrip,
    Location,
    FuelLevel,
    Doors,
    ChargeAdapter,
    Unknown
}
