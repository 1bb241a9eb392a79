/*
 * Fetches the offers for one request as a ListResponse of ReservationOffer. requestId is passed as
 * a query parameter to the ReservationOffers resource, and setShouldCache(false) is called on each
 * instance.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class GetReservationOffers extends GsonRequest<ListResponse<ReservationOffer>> 
{

	private static final String NAME = "ReservationOffers";

	public GetReservationOffers(RequestCaller caller, int requestId) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<ReservationOffer>>() {
		}.getType(), Tools.newParam("requestId", requestId));
		setShouldCache(false);
	}

}
