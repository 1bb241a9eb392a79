package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.VscAction;

/**
 * Body of a virtual card swipe: the reservation whose item is opened or closed, and how.
 */
public class VirtualCardSwipe {

    private int reservationId;
    private VscAction action;

    public VirtualCardSwipe(int reservationId, VscAction action) {
        this.reservationId = reservationId;
        this.action = action;
    }
}
