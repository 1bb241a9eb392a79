/*
 * Builds a GET request whose result is parsed into EstimateResult, handing the customer's id and
 * the category, period, distance and insurance filters to GsonRequest as named parameters. The two
 * constructors differ only in whether a driverBirthday parameter is added at the end of the
 * parameter array.
 */
package com.zendavio.cocosoftrestapi.requests.c2_25;

import android.util.Pair;

import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

/**
 * Abstract, so callers must declare a subclass to create this request; the type argument fixes the
 * parsed result as EstimateResult.
 */
public abstract class GetEstimates extends GsonRequest<EstimateResult> {

    /**
     * Both constructors pass this as the name argument to GsonRequest.
     */
    private static final String NAME = "Estimates";

    /**
     * Sends six parameters. A null customer throws a NullPointerException here, because
     * customer.getId() runs while the array is built, before the superclass constructor.
     */
    public GetEstimates(RequestCaller requestCaller, Customer customer,
                        String categoryIds, Date from, Date until, int distance,
                        boolean insurance) {
        super(requestCaller,
                Method.GET,
                NAME,
                EstimateResult.class,
                new Pair[]{
                Tools.newParam("customerId", customer.getId()),
                Tools.newParam("categoryIds", categoryIds),
                Tools.newParam("from", from),
                Tools.newParam("until", until),
                Tools.newParam("distance", distance),
                Tools.newParam("insurance", insurance)});
    }

    /**
     * Works like the six-parameter form, with driverBirthday added as a seventh parameter after
     * insurance.
     */
    public GetEstimates(RequestCaller requestCaller, Customer customer,
                        String categoryIds, Date from, Date until, int distance,
                        boolean insurance, Date driverBirthday) {
        super(requestCaller,
                Method.GET,
                NAME,
                EstimateResult.class,
                new Pair[]{
                Tools.newParam("customerId", customer.getId()),
                Tools.newParam("categoryIds", categoryIds),
                Tools.newParam("from", from),
                Tools.newParam("until", until),
                Tools.newParam("distance", distance),
                Tools.newParam("insurance", insurance),
                Tools.newParam("driverBirthday", driverBirthday)});
    }

}
