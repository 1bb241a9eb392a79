package com.zendavio.basebookingapp.enums;

/**
 * The theme variant an activity asks for: with or without an action bar.
 */
public enum StyleType {
    normal, noActionbar
}
