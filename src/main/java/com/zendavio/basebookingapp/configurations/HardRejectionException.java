package com.zendavio.basebookingapp.configurations;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.Collections;

/**
 * The configuration server rejected this app version (status header 4001): an update is necessary. It carries
 * the HTTP status 409 that the callers check for a hard rejection.
 */
public class HardRejectionException extends VolleyError {

    public HardRejectionException() {
        super(new NetworkResponse(409, new byte[0], false, 0, Collections.emptyList()));
    }
}
