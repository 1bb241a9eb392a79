/*
 * Builds a GET request to the BookingData resource for one customer, with the response parsed into
 * a BookingData object; an optional period is sent as from and until parameters.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

public abstract class GetBookingData extends GsonRequest<BookingData>
{

	private static final String NAME = "BookingData";

	public GetBookingData(RequestCaller caller, int customerId, Date from, Date until) {
		super(caller, Method.GET, NAME, BookingData.class, Tools.newParam("customerId", customerId), Tools.newParam("from", from),
				Tools.newParam("until", until));
	}

	/**
	 * Sends only customerId, with no period parameters at all.
	 */
	public GetBookingData(RequestCaller caller, int customerId) {
		super(caller, Method.GET, NAME, BookingData.class, Tools.newParam("customerId", customerId));
	}

}
