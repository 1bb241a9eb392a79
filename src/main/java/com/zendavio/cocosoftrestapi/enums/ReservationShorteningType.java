package com.zendavio.cocosoftrestapi.enums;

/**
 * What happens to a reservation after its trip has finished.
 */
public enum ReservationShorteningType {
    NoShortening,
    ShortenToEndOfTrip
}
