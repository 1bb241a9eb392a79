/*
 * Sends a PATCH to Customers/{id} with the given data as JSON body and parses the reply into a
 * Customer; subclasses supply the delivery and error callbacks.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.PatchCustomerData;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Allows to patch selected fields of a {@link Customer}
 */
public abstract class PatchCustomer extends GsonRequest<Customer> {

    /**
     * Creates the request.
     */
    public PatchCustomer(final RequestCaller requestCaller, final int customerId,
                         final PatchCustomerData customerData) {

        // customerId becomes the last path segment, e.g. 7 gives Customers/7.
        super(requestCaller, Request.Method.PATCH, "Customers/" + customerId, Customer.class);

        setBodyObject(customerData);
    }
}
