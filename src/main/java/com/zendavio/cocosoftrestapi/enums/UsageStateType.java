package com.zendavio.cocosoftrestapi.enums;

/**
 * Usage state of a reservation as reported by the server.
 */
public enum UsageStateType {
    NotInUseYet,
    CurrentlyInUse,
    CurrentlyInUseAndDelayed,
    CurrentlyNotUsedButHasAlreadyBeenUsedBefore,
    HasBeenUsedAndUsageIsEnded,
    HasNeverBeenUsedAndUsageTimeIsOver
}
