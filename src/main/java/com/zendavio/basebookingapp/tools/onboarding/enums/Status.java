package com.zendavio.basebookingapp.tools.onboarding.enums;

/**
 * State of a registration as a whole and of each of its steps, as the broker names it.
 */
public enum Status {
    ok,
    missing,
    pending
}
