package com.zendavio.cocosoftrestapi.enums;

/**
 * Outcome of a check. Offers are sorted by this declaration order, best first.
 */
public enum CheckResultType {
    Ok,
    Warning,
    NotOk
}
