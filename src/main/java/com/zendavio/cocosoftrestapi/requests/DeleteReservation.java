/*
 * Sends an HTTP DELETE for one reservation and expects a String response; the class is abstract,
 * so it is used through a subclass.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class DeleteReservation extends GsonRequest<String> {

	/**
	 * The id goes into the path, e.g. reservationId 42 gives "Reservations/42".
	 */
	public DeleteReservation(RequestCaller caller, int reservationId) {
		super(caller, Method.DELETE, "Reservations/" + reservationId, String.class);
	}

	/**
	 * Same path, plus a callcenterComment parameter.
	 */
	public DeleteReservation(RequestCaller caller, int reservationId, String callcenterComment) {
		super(caller, Method.DELETE, "Reservations/" + reservationId, String.class,
				Tools.newParam("callcenterComment", callcenterComment));
	}
}
