/*
 * Builds a paged GET request to the Customers resource, with the response parsed into a
 * ListResponse of Customer; limit and offset pick the page, and the second constructor adds a
 * search query.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class GetCustomers extends GsonRequest<ListResponse<Customer>> {

	private static final String NAME = "Customers";

	public GetCustomers(RequestCaller caller, boolean includeCustomer, int limit, int offset) {
		// The anonymous TypeToken subclass keeps the generic type ListResponse<Customer> at
		// runtime, which a plain class literal cannot express.
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Customer>>() {
		}.getType(), Tools.newParam("includeCustomer", includeCustomer), Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}

	public GetCustomers(RequestCaller caller, String query, boolean includeCustomer, int limit, int offset) {
		super(caller, Method.GET, NAME, new TypeToken<ListResponse<Customer>>() {
		}.getType(), Tools.newParam("query", query), Tools.newParam("includeCustomer", includeCustomer),
				Tools.newParam("limit", limit), Tools.newParam("offset", offset));
	}

}
