package com.zendavio.cocosoftrestapi.enums;

/**
 * Which answer to a question triggers a follow-up (photos, confirmation text, hotline call).
 */
public enum AnswerCondition {
    WhenAnswerIsYes,
    WhenAnswerIsNo,
    WhenAnswerIsDigitInAssociatedDigitList
}
