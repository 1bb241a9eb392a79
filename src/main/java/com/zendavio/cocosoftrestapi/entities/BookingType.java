package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A booking type (reservation type) of the provider; at most one is the default.
 */
public class BookingType implements Serializable {

    private static final long serialVersionUID = 3310937846245128474L;

    private int id;
    private String name;
    private boolean isDefault;

    public BookingType() {
    }

    public BookingType(int id, String name, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
