package com.zendavio.cocosoftrestapi.enums;

/**
 * When a question definition is asked during a trip.
 */
public enum QuestionAskTime {
    BeforeInputOfPin,
    BeforeKeyWithdrawal,
    AfterEndOfTrip
}
