package com.zendavio.basebookingapp.enums;

/**
 * How the customer is chosen on the map: not at all, with a private/business switch, a spinner or a separate activity.
 */
public enum CustomerSelectionMode {
    gone, privateBusinessSwitch, spinner, activity
}
