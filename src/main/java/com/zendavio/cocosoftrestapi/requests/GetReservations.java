/*
 * Builds GET requests to the Reservations collection, with the response parsed into a ListResponse
 * of Reservation. There are four forms: paged by limit and offset, or filtered by
 * onlyWithChangesWithinLastXSeconds and excludeCancelled, each either for one customer or without
 * a customerId. Every constructor calls setShouldCache(false) after super.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class GetReservations extends GsonRequest<ListResponse<Reservation>> {
	private static final String NAME = "Reservations";

	/**
	 * The overloads are told apart only by parameter types: (int, int, int) is customerId, limit
	 * and offset, while (int, int, boolean) is customerId, change window and excludeCancelled.
	 */
	public GetReservations(RequestCaller caller, int customerId, int limit, int offset) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), Tools.newParam("customerId", customerId), Tools.newParam("limit", limit), Tools.newParam("offset",
				offset));
		setShouldCache(false);
	}

	/**
	 * Sends no customerId, only limit and offset; (int, int) here differs from (int, boolean)
	 * below only by the second argument's type, so passing an int instead of a boolean silently
	 * switches to paging.
	 */
	public GetReservations(RequestCaller caller, int limit, int offset) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), Tools.newParam("limit", limit), Tools.newParam("offset", offset));
		setShouldCache(false);
	}

	/**
	 * The int window is passed unchanged under the name onlyWithChangesWithinLastXSeconds, next to
	 * the customerId and excludeCancelled flags.
	 */
	public GetReservations(RequestCaller caller, int customerId,
			int onlyWithChangesWithinLastXSeconds, boolean excludeCancelled) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), Tools.newParam("customerId", customerId), Tools.newParam("excludeCancelled",
				excludeCancelled), Tools.newParam("onlyWithChangesWithinLastXSeconds",
				onlyWithChangesWithinLastXSeconds));
		setShouldCache(false);
	}

	/**
	 * Same filter as above without a customerId.
	 */
	public GetReservations(RequestCaller caller, int onlyWithChangesWithinLastXSeconds,
			boolean excludeCancelled) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {
		}.getType(), Tools.newParam("onlyWithChangesWithinLastXSeconds",
				onlyWithChangesWithinLastXSeconds), Tools.newParam("excludeCancelled", excludeCancelled));
		setShouldCache(false);
	}
	
	
}
