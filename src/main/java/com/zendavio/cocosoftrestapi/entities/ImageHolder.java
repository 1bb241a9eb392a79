package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Reference to one image of an item, category or location.
 */
public class ImageHolder implements Serializable {

    private static final long serialVersionUID = 7511218427150347937L;

    private String url;

    public String getUrl() {
        return url;
    }
}
