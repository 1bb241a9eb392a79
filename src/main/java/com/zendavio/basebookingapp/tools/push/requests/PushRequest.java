/*
 * Base for the push registry calls. The constructor joins the registry root from the config's
 * server URL with a subclass's path. getHeaders adds Basic auth from the android variant ID and
 * secret, plus a JSON Accept header, to every request.
 */
package com.zendavio.basebookingapp.tools.push.requests;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.basebookingapp.tools.push.PushConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the device registry of the push server ({pushServerURL}rest/registry/device...), authenticated
 * with Basic auth of the android variant ID and secret.
 */
abstract class PushRequest<T> extends Request<T> {

    private final PushConfig pushConfig;

    PushRequest(int method, PushConfig pushConfig, String path, Response.ErrorListener listener) {
        super(method, registryUrl(pushConfig) + path, listener);
        this.pushConfig = pushConfig;
        // Turns off Volley's response cache so each call goes to the server.
        setShouldCache(false);
    }

    private static String registryUrl(PushConfig pushConfig) {
        String url = pushConfig.getPushServerURL();
        // Adds a slash only when it is missing, so a server URL with or without a trailing slash
        // yields the same registry root.
        return (url.endsWith("/") ? url : url + "/") + "rest/registry/device";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String credentials = pushConfig.getAndroid().getVariantID() + ":" + pushConfig.getAndroid().getVariantSecret();
        // NO_WRAP matters here: Base64.DEFAULT appends a line break, which would end up inside the
        // header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        headers.put("Accept", "application/json");
        return headers;
    }
}
