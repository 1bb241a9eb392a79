package com.zendavio.cocosoftrestapi.enums;

/**
 * Kind of element on the map. Parcelled by ordinal, so the order must stay.
 */
public enum MapElementType {
    Item,
    Location
}
