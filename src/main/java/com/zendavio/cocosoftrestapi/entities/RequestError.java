package com.zendavio.cocosoftrestapi.entities;

import com.android.volley.VolleyError;

/**
 * A failed request: the Volley error, the URL and HTTP method of the request, and the parsed error
 * body if the server sent one.
 */
public class RequestError {

    private VolleyError volleyError;
    private String url;
    private String method;
    private CocosoftErrorResponse cocosoftErrorResponse;

    public void setVolleyError(VolleyError volleyError, String url, String method) {
        this.volleyError = volleyError;
        this.url = url;
        this.method = method;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public CocosoftErrorResponse getCocosoftErrorResponse() {
        return cocosoftErrorResponse;
    }

    public void setCocosoftErrorResponse(CocosoftErrorResponse cocosoftErrorResponse) {
        this.cocosoftErrorResponse = cocosoftErrorResponse;
    }
}
