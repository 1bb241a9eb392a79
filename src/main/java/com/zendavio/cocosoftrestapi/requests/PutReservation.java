package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Allows to update a reservation.
 *
 */
public abstract class PutReservation extends GsonRequest<Reservation> {

    /**
     * Creates the request.
     *
     * @param requestCaller The {@link RequestCaller}
     * @param reservationData Updated reservation data
     */
    public PutReservation(final RequestCaller requestCaller, final PostReservationData reservationData) {

        // reservationData must not be null: its reservation id builds the URL, and the same object
        // is then sent as the body.
        super(requestCaller, Request.Method.PUT, "Reservations/" + reservationData.getReservationId(), Reservation.class);

        setBodyObject(reservationData);
    }
}
