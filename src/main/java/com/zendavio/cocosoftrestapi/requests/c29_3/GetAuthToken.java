package com.zendavio.cocosoftrestapi.requests.c29_3;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Requests a token for the logged in user, which the app puts into provider web pages it opens.
 */
public abstract class GetAuthToken extends GsonRequest<String> {

    public GetAuthToken(final RequestCaller requestCaller) {
        super(requestCaller, Request.Method.GET, "AuthToken", String.class);
        // each token is fetched fresh and not kept in the cache
        setShouldCache(false);
    }
}
