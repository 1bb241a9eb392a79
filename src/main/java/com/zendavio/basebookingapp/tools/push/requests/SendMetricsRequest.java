package com.zendavio.basebookingapp.tools.push.requests;

import android.net.Uri;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zendavio.basebookingapp.tools.push.PushConfig;

/**
 * Reports that a push message was opened: PUT {pushServerURL}rest/registry/device/pushMessage/{id}, the id being
 * the message's "aerogear-push-id" value. Delivers true on a 2xx answer.
 */
public abstract class SendMetricsRequest extends PushRequest<Boolean> {

    public static final String PUSH_MESSAGE_ID_KEY = "aerogear-push-id";

    public SendMetricsRequest(PushConfig pushConfig, Bundle message, Response.ErrorListener listener) {
        super(Method.PUT, pushConfig, "/pushMessage/" + Uri.encode(String.valueOf(message.getString(PUSH_MESSAGE_ID_KEY))), listener);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode / 100 == 2, HttpHeaderParser.parseCacheHeaders(response));
    }
}
