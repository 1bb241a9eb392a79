package com.zendavio.basebookingapp.tools;

import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.Serializable;

/**
 * The outcome of a booking, handed to the main screen: the new reservation and whether it is to be
 * opened (started) directly.
 */
public class BookResult implements Serializable {

    private Reservation reservation;
    private boolean openDirectly;

    public BookResult(Reservation reservation, boolean openDirectly) {
        this.reservation = reservation;
        this.openDirectly = openDirectly;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public boolean isOpenDirectly() {
        return openDirectly;
    }
}
