package com.zendavio.cocosoftrestapi.enums;

/**
 * Action of a virtual card swipe.
 */
public enum VscAction {
    Default,
    OnlyOpen,
    OnlyClose
}
