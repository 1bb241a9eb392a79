package com.zendavio.cocosoftrestapi.enums;

/**
 * Kind of customer account.
 */
public enum CustomerType {
    Private,
    Business
}
