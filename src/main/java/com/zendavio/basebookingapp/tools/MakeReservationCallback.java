package com.zendavio.basebookingapp.tools;

import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;

/**
 * Receives the offers of a reservation request once they have been loaded.
 */
public interface MakeReservationCallback {

    void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers);
}
