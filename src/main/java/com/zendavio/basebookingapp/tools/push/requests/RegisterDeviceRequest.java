/*
 * Sends the installation as a UTF-8 JSON body to the registry root and turns the answer back into
 * an installation. Subclasses still have to implement Volley's deliverResponse to receive the
 * result.
 */
package com.zendavio.basebookingapp.tools.push.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.zendavio.basebookingapp.tools.push.PushConfig;
import com.zendavio.basebookingapp.tools.push.PushInstallation;

import java.nio.charset.StandardCharsets;

/**
 * Registers (or updates) this device's installation: POST {pushServerURL}rest/registry/device with the
 * installation as JSON; the server answers with the stored installation.
 */
public abstract class RegisterDeviceRequest extends PushRequest<PushInstallation> {

    /**
     * One Gson instance serves all requests; Gson is thread-safe, and parsing runs on a Volley
     * worker thread.
     */
    private static final Gson gson = new Gson();
    private final PushInstallation installation;

    public RegisterDeviceRequest(PushConfig pushConfig, PushInstallation installation, Response.ErrorListener listener) {
        super(Method.POST, pushConfig, "", listener);
        this.installation = installation;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return gson.toJson(installation).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<PushInstallation> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the Content-Type header, falling back to UTF-8 when
            // the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // An empty or blank body counts as success and delivers the installation that was
            // sent.
            PushInstallation stored = json.trim().isEmpty() ? installation : gson.fromJson(json, PushInstallation.class);
            return Response.success(stored, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
