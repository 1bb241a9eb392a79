package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A kind of item (e.g. car, van) of the provider.
 */
public class Kind implements Serializable {

    private static final long serialVersionUID = -4100283117043611523L;

    private int id;

    public int getId() {
        return id;
    }
}
