package com.zendavio.basebookingapp.enums;

/**
 * The usage state the app shows for a reservation, worked out by
 * Tools.getRealUsageStateForReservation from the server's usage state, the times and the last
 * smart-access command. Upcoming is the app's own state before a reservation can be used.
 */
public enum InternalUsageState {
    Upcoming,
    NotInUseYet,
    CurrentlyInUse,
    CurrentlyInUseAndDelayed,
    CurrentlyNotUsedButHasAlreadyBeenUsedBefore,
    HasBeenUsedAndUsageIsEnded,
    HasNeverBeenUsedAndUsageTimeIsOver
}
