/*
 * Gives every request in these tests one fixed RequestParameter and ignores network logging.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * RequestCaller of the tests: fixed request parameters (timeout 2000 ms, 1 retry).
 */
public class TestCaller implements RequestCaller {

    private final RequestParameter requestParameter;

    public TestCaller(String baseUrl) {
        // The login anna/secret and the version text "A - 1.0 (test)" are what the HTTP stack test
        // expects in the Authorization and X-App-Version headers.
        requestParameter = new RequestParameter(new Login("anna", "secret"), baseUrl, 2000, 1, false, "A - 1.0 (test)");
    }

    @Override
    public RequestParameter getRequestParameter() {
        return requestParameter;
    }

    @Override
    public void logNetworkRequest(int method, String url, long timeMillis, boolean succeeded) {
    }
}
