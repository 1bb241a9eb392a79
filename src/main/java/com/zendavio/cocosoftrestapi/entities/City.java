package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A city in which the provider has locations.
 */
public class City implements Serializable {

    private static final long serialVersionUID = 2245826386190154611L;

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
