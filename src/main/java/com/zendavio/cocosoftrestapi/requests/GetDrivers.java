/*
 * Fetches one customer's drivers as a ListResponse of Driver, with the customer in the path
 * (customerId 7 gives "Customers/7/Drivers") and no query parameters.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

public abstract class GetDrivers extends GsonRequest<ListResponse<Driver>> {

	public GetDrivers(RequestCaller caller, int customerId) {
		super(caller, Method.GET, "Customers/" + customerId + "/Drivers", new TypeToken<ListResponse<Driver>>() {
		}.getType());
	}

}
