package com.zendavio.cocosoftrestapi.enums;

/**
 * The checks the server runs on a reservation offer; summary is the overall result.
 */
public enum CheckResult {
    summary,
    beginMaximum,
    beginMinimum,
    bookingQuotaCheck,
    changeReservationData,
    changeStartDatebackBeforeBegin,
    changeStartPostponeBeforeBegin,
    changeStopDatebackAfterEnd,
    changeStopDatebackBeforeBegin,
    changeStopPostponeAfterEnd,
    changeStopPostponeBeforeBegin,
    durationMaximum,
    durationMinimum,
    nonMovableReservationsWillBeCancelled,
    revokeReservation,
    terminationDate,
    itemNormallyNotAllowedForCustomer
}
