/*
 * Builds an uncached GET request whose result is parsed into MapViewModel, handing GsonRequest the
 * customer's id, the period, the distance, the insurance flag and two exclusion flags as named
 * parameters. The two constructors differ only in whether driverBirthday is sent. Both turn off
 * response caching once the superclass is set up.
 */
package com.zendavio.cocosoftrestapi.requests.c2_28;

import android.util.Pair;

import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.c2_28.MapViewModel;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Date;

/**
 * Abstract, so callers must declare a subclass to create this request.
 */
public abstract class GetMapViewModel extends GsonRequest<MapViewModel> {

    /**
     * Both constructors pass this as the name argument to GsonRequest.
     */
    private static final String NAME = "MapViewModel";

    /**
     * Sends seven parameters. A null customer throws before the request exists, because
     * customer.getId() is evaluated while the array is built.
     */
    public GetMapViewModel(RequestCaller requestCaller, Customer customer,
                           Date from, Date until, int distance,
                           boolean insurance, boolean excludeGeoFences,
                           boolean excludeCostEstimates) {
        super(requestCaller,
                Method.GET,
                NAME,
                MapViewModel.class,
                new Pair[]{
                Tools.newParam("customerId", customer.getId()),
                Tools.newParam("from", from),
                Tools.newParam("until", until),
                Tools.newParam("distance", distance),
                Tools.newParam("insurance", insurance),
                Tools.newParam("excludeGeoFences", excludeGeoFences),
                Tools.newParam("excludeCostEstimates", excludeCostEstimates)});

        // Volley's setShouldCache(false) keeps this response out of the queue's cache, so a later
        // identical request goes to the network again. It can only follow super, which must come
        // first.
        setShouldCache(false);
    }

    /**
     * Puts driverBirthday between insurance and excludeGeoFences, giving eight parameters.
     */
    public GetMapViewModel(RequestCaller requestCaller, Customer customer,
                           Date from, Date until, int distance,
                           boolean insurance, Date driverBirthday,
                           boolean excludeGeoFences,
                           boolean excludeCostEstimates) {
        super(requestCaller,
                Method.GET,
                NAME,
                MapViewModel.class,
                new Pair[]{
                Tools.newParam("customerId", customer.getId()),
                Tools.newParam("from", from),
                Tools.newParam("until", until),
                Tools.newParam("distance", distance),
                Tools.newParam("insurance", insurance),
                Tools.newParam("driverBirthday", driverBirthday),
                Tools.newParam("excludeGeoFences", excludeGeoFences),
                Tools.newParam("excludeCostEstimates", excludeCostEstimates)});

        // Repeats the no-cache setting so that both constructors produce requests that cache the
        // same way.
        setShouldCache(false);
    }

}
