/*
 * Fetches the driving credits as a list response from the "DrivingCredits" endpoint with GET.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.DrivingCredit;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Loads the driving credits of the logged in user.
 */
public abstract class GetDrivingCredits extends GsonRequest<ListResponse<DrivingCredit>> {

	public GetDrivingCredits(RequestCaller caller) {
		// The anonymous TypeToken subclass keeps the generic type ListResponse<DrivingCredit> at
		// runtime, which a plain class literal would lose.
		super(caller, Method.GET, "DrivingCredits", new TypeToken<ListResponse<DrivingCredit>>() {
		}.getType());
		// With caching off, each call reaches the server instead of returning a stored list.
		setShouldCache(false);
	}

}
