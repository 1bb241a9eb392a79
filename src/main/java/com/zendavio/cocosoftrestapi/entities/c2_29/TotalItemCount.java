package com.zendavio.cocosoftrestapi.entities.c2_29;

import java.io.Serializable;

/**
 * Number of the provider's items, split into electric and other items.
 */
public class TotalItemCount implements Serializable {

    private static final long serialVersionUID = -1838502166315316262L;

    private int ev;
    private int notEv;

    public int getEv() {
        return ev;
    }

    public int getNotEv() {
        return notEv;
    }
}
