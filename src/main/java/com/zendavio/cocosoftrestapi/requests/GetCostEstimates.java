/*
 * Builds a GET request to the CostEstimates resource, with the response parsed into a
 * CostEstimateResult. Both constructors send the customer's id, the categoryIds string, the
 * from/until period, km and the insurance flag, and the second also sends driverBirthday. The
 * class is marked deprecated and, being abstract, needs a subclass.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

@Deprecated
public abstract class GetCostEstimates extends GsonRequest<CostEstimateResult> {

	private static final String NAME = "CostEstimates";

	public GetCostEstimates(RequestCaller caller, Customer customer, String categoryIds, Date from, Date until, int km, boolean insurance) {
		// customer is dereferenced for its id, so passing null throws a NullPointerException
		// before any request exists.
		super(caller, Method.GET, NAME, CostEstimateResult.class,
				Tools.newParam("customerId", customer.getId()), 
				Tools.newParam("categoryIds", categoryIds), 
				Tools.newParam("from", from),	
				Tools.newParam("until", until),
				Tools.newParam("km", km),
				Tools.newParam("insurance", insurance));
	}
	
	public GetCostEstimates(RequestCaller caller, Customer customer, String categoryIds, Date from, Date until, int km, boolean insurance, Date driverBirthday) {
		super(caller, Method.GET, NAME, CostEstimateResult.class,
				Tools.newParam("customerId", customer.getId()), 
				Tools.newParam("categoryIds", categoryIds), 
				Tools.newParam("from", from),	
				Tools.newParam("until", until),
				Tools.newParam("km", km),
				Tools.newParam("insurance", insurance),
				Tools.newParam("driverBirthday", driverBirthday));
	}
}
