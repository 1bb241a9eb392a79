/*
 * Builds a GET request to the MapElements resource for one customer, with the response parsed into
 * a ListResponse of MapElement, optionally narrowed by a from/until period. Both constructors call
 * setShouldCache(false) after super.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

public abstract class GetMapElements extends GsonRequest<ListResponse<MapElement>> {
	/**
	 * The parameter names are shared constants, so both constructors send identical keys and one
	 * rename changes both.
	 */
	private static final String CUSTOMER_ID = "customerId";
	private static final String FROM = "from";
	private static final String UNTIL = "until";

	private static final String MAP_ELEMENTS = "MapElements";

	public GetMapElements(RequestCaller caller, int customerId) {
		super(caller, Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {
		}.getType(), Tools.newParam(CUSTOMER_ID, customerId));
		setShouldCache(false);
	}

	/**
	 * Sends the same customerId parameter, plus from and until.
	 */
	public GetMapElements(RequestCaller caller, int customerId, Date from, Date until) {
		super(caller, Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {
		}.getType(), Tools.newParam(CUSTOMER_ID, customerId), Tools.newParam(FROM, from), Tools.newParam(UNTIL, until));
		setShouldCache(false);
	}

}
