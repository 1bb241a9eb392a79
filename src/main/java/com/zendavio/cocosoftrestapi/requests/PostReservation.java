package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Create new reservations
 *
 */
public abstract class PostReservation extends GsonRequest<String> {

    /**
     * Creates the request.
     *
     * @param requestCaller The {@link RequestCaller}
     * @param reservationData Reservation data
     */
    public PostReservation(final RequestCaller requestCaller, final PostReservationData reservationData) {

        super(requestCaller, Request.Method.POST, "Reservations", String.class);

        setBodyObject(reservationData);
    }

    /**
     * Converts the ID (that is returned within the {@code Location} response header) to an integer to call
     * {@link #deliverResponse(int)} (instead of this method).
     *
     * @param id The reservation ID
     */
    @Override
    protected void deliverResponse(String id) {
        // Integer.valueOf throws NumberFormatException for a non-numeric id, including the null
        // delivered when a 201 has no Location header.
        deliverResponse(Integer.valueOf(id));
    }

    protected abstract void deliverResponse(int reservationId);
}
