package com.zendavio.basebookingapp.tools.onboarding.errors;

import com.android.volley.VolleyError;

/**
 * What the app knows about a failed broker request besides the broker's answer: URL, method and
 * the Volley error.
 */
public class AdditionalBrokerErrorData {

    private String url;
    private String method;
    private VolleyError volleyError;

    public AdditionalBrokerErrorData(String url, String method, VolleyError volleyError) {
        this.url = url;
        this.method = method;
        this.volleyError = volleyError;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }
}
