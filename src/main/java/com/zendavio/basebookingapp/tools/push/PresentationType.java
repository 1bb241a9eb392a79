package com.zendavio.basebookingapp.tools.push;

/**
 * How a push message received while the app is in front is shown (key "presentation-type").
 */
public enum PresentationType {
    Dialog, Toast, SnackBar
}
