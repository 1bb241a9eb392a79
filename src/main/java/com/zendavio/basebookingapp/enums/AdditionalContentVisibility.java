package com.zendavio.basebookingapp.enums;

/**
 * Where an additional content is offered: everywhere, only on the login screen or only in the login dialog.
 */
public enum AdditionalContentVisibility {
    always, onlyOnStart, onlyInDialog
}
