/*
 * Fetches a single reservation, parsed into one Reservation, with its id in the path:
 * reservationId 42 gives "Reservations/42".
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

public abstract class GetReservation extends GsonRequest<Reservation> {

	private static final String NAME = "Reservations";

	public GetReservation(RequestCaller caller, int reservationId) {
		super(caller, Method.GET, NAME + "/" + reservationId, Reservation.class);
	}

}
