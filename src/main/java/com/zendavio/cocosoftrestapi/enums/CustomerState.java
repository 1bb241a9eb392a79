package com.zendavio.cocosoftrestapi.enums;

/**
 * State of a customer account.
 */
public enum CustomerState {
    Active,
    Deleted
}
