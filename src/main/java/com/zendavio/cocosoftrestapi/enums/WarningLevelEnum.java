package com.zendavio.cocosoftrestapi.enums;

/**
 * Warning level of a customer's overdue payments.
 */
public enum WarningLevelEnum {
    None,
    WarningOverduePaymentsExist,
    ErrorOverduePaymentsExceedProviderMax
}
