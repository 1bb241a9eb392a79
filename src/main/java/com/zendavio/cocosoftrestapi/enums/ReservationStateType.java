package com.zendavio.cocosoftrestapi.enums;

/**
 * State of a reservation.
 */
public enum ReservationStateType {
    Cancelled
}
