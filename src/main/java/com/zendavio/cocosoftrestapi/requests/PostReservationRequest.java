package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Request to create a new reservation.
 *
 */
public abstract class PostReservationRequest extends GsonRequest<String> {

    /**
     * Creates the request.
     *
     * @param requestCaller       The {@link RequestCaller}
     * @param reservationRequests Reservation data
     */
    public PostReservationRequest(final RequestCaller requestCaller, final ReservationRequest reservationRequests) {

        super(requestCaller, Request.Method.POST, "ReservationRequests", String.class);

        setBodyObject(reservationRequests);
    }

    /**
     * Converts the ID (that is returned within the {@code Location} response header) to an integer to call
     * {@link #deliverRequestId(int)} (instead of this method).
     *
     * @param reservationRequestID The reservation request ID
     */
    @Override
    protected void deliverResponse(String reservationRequestID) {
        // Integer.valueOf throws NumberFormatException when the id is not numeric. This includes
        // the null delivered for a 201 without a Location header.
        deliverRequestId(Integer.valueOf(reservationRequestID));
    }

    public abstract void deliverRequestId(int reservationRequestID);
}
