package com.zendavio.cocosoftrestapi.enums;

/**
 * How a question definition may be answered.
 */
public enum AllowedAnswerOption {
    Digit,
    YesNo
}
