package com.zendavio.cocosoftrestapi.enums;

/**
 * Insurance chosen for a reservation.
 */
public enum InsuranceType {
    NoInsurance,
    TripInsurance
}
