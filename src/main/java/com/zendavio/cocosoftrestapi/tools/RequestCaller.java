package com.zendavio.cocosoftrestapi.tools;

import com.zendavio.cocosoftrestapi.requests.RequestParameter;

/**
 * Whoever starts requests: supplies the request parameters and receives the timing of each
 * request.
 */
public interface RequestCaller {

    RequestParameter getRequestParameter();

    /**
     * Called after a request has been answered.
     *
     * @param method      the Volley method of the request (Request.Method)
     * @param url         the URL of the request
     * @param timeMillis  the time the network took
     * @param succeeded   whether the request succeeded
     */
    void logNetworkRequest(int method, String url, long timeMillis, boolean succeeded);
}
