/*
 * Sends a PUT to a reservation's SmartAccessFinish path, with the end time as a query parameter
 * and the GPS position as the JSON body, and parses the reply into a Reservation.
 */
package com.zendavio.cocosoftrestapi.requests.c29_2;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.c29_2.SmartAccessGpsPosition;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

/**
 * Finishes the smart access of a reservation, transmitting the end time and the GPS position.
 *
 */
public abstract class PutSmartAccessFinish extends GsonRequest<Reservation> {

    /**
     * Creates the request.
     */
    public PutSmartAccessFinish(final RequestCaller requestCaller,
                                final int reservationId,
                                final Date endTime,
                                final SmartAccessGpsPosition smartAccessGpsPosition) {

        // endTime travels in the URL through Tools.newParam rather than in the body, so its text
        // form depends on that helper and not on the Gson date adapter.
        super(requestCaller, Request.Method.PUT, "Reservations/" + reservationId + "/SmartAccessFinish", Reservation.class,
                Tools.newParam("endTime", endTime));

        setBodyObject(smartAccessGpsPosition);
    }
}
