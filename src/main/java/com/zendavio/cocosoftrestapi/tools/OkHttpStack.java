/*
 * Bridges Volley to OkHttp. executeRequest clones the shared client for each call with the
 * request's timeout, builds an OkHttp request from the URL, headers and method, and runs it
 * synchronously. It then turns the status, headers and body into a Volley HttpResponse.
 * setMethodAndBody maps each Volley method constant to the matching builder call and takes bodies
 * from createBody for the methods that need one.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley HTTP stack that sends the requests with OkHttp, which (unlike HttpURLConnection) also
 * supports PATCH. The request's current timeout is used for connecting, writing and reading.
 */
public class OkHttpStack extends BaseHttpStack {

    /**
     * Shared by all calls, and executeRequest never changes it, only its per-call clones.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Cloning lets each call set its own timeouts without touching those of other calls
        // running on the shared client.
        OkHttpClient callClient = client.clone();
        int timeoutMs = request.getTimeoutMs();
        callClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
        // Request headers go in first, then additionalHeaders. Because builder.header replaces an
        // earlier value of the same name, an additional header overrides the request's own.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // execute blocks the calling thread, and a connection failure or timeout throws an
        // IOException out of executeRequest.
        Response response = callClient.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        // Headers are copied by index, so a header repeated in the response, such as Set-Cookie,
        // keeps each value as its own entry.
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        // reading the whole body also releases the connection
        return new HttpResponse(response.code(), headers, response.body().bytes());
    }

    private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy method sends POST only when getBody returns a body; otherwise the builder
            // keeps its default method, GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request));
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE carry no body, so the method is set by name with a null body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            default:
                // Any other method constant fails here instead of going out with an unintended
                // method.
                throw new IllegalStateException("Unknown method type " + request.getMethod());
        }
    }

    /**
     * OkHttp needs a body for POST, PUT and PATCH; a request without one sends an empty body.
     */
    private static RequestBody createBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        // For example, a PUT whose getBody is null goes out with a zero-length body and the
        // request's content type. MediaType.parse gives null for a malformed content type, which
        // sends the body without a type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
    }
}
