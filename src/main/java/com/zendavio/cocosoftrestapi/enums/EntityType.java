package com.zendavio.cocosoftrestapi.enums;

/**
 * Entity whose images are served; the name is a segment of the image URL.
 */
public enum EntityType {
    Location,
    Item,
    Category
}
