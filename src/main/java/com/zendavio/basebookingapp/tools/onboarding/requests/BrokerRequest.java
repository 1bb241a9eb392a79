/*
 * Base for Volley requests to the onboarding broker: the constructor builds the URL from a string
 * resource, a path name and optional pairs. Volley asks it for the broker headers and for a body,
 * which is the object set by setBodyObject turned into JSON by the shared Gson. Success bodies are
 * parsed into the class passed in. Failure bodies become a BrokerError or ValidationError, tagged
 * with URL, method and Volley error, and go to deliverBrokerError. Subclasses still supply
 * deliverResponse and deliverBrokerError.
 */
package com.zendavio.basebookingapp.tools.onboarding.requests;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.androidtools.ApplicationTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.onboarding.errors.AdditionalBrokerErrorData;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.errors.ValidationError;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BrokerRequest<T> extends Request<T> {

    /**
     * One Gson instance, shared by every broker request, serializes bodies and parses both success
     * and error responses.
     */
    public static Gson gson = new GsonBuilder().create();

    private static final String PROTOCOL_CHARSET = "utf-8";
    private String apiKey;
    private Class<T> cls;

    private AbstractWebserviceActivity context;
    private Object bodyObject;

    public BrokerRequest(AbstractWebserviceActivity context, int method, String name, Class<T> cls,
                         Pair<String, String>... pairs) {
        // No error listener is passed to Volley; errors reach subclasses through the overridden
        // deliverError instead.
        super(method, Tools.createURL(context.getString(R.string.onboarding_broker_base_url), name, pairs)
                , null);
        this.context = context;
        apiKey = context.getString(R.string.onboarding_broker_api_key);
        this.cls = cls;
    }

    protected AbstractWebserviceActivity getContext() {
        return context;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    // body

    public void setBodyObject(Object o) {
        bodyObject = o;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without a body object this falls back to Volley's default body, which is built from
        // getParams().
        if (bodyObject != null) {
            String s = gson.toJson(bodyObject);
            context.logJson(s);
            try {
                return s.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("Test", "error");
            }
            return null;
        } else {
            return super.getBody();
        }
    }

    // response

    @SuppressLint("HardwareIds")
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Broker-ApiKey", apiKey);
        headers.put("X-Broker-AppVersion", ApplicationTools.getVersionName(context));
        headers.put("X-Broker-BaseAppVersion", com.zendavio.basebookingapp.tools.Tools.getBaseAppVersion(context));
        headers.put("X-Broker-OS", "android");
        // The lint annotation covers reading ANDROID_ID, which is sent as the device id header.
        headers.put("X-Broker-DeviceId", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        Locale locale = Locale.getDefault();
        // Language and country joined by a hyphen, e.g. en and US give en-US.
        headers.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String s = "";
        try {
            // Decodes with the charset named in Content-Type, which Volley's HttpHeaderParser
            // defaults to ISO-8859-1; on failure s stays empty.
            s = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Response.success(gson.fromJson(s, cls), HttpHeaderParser.parseCacheHeaders(response));
    }

    // error

    public void deliverError(VolleyError error) {
        BrokerError brokerError = new BrokerError();
        if (error.networkResponse != null) {
            try {
                String s = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                context.logJson(s);
                // HTTP 422 bodies are parsed as ValidationError, every other status as a plain
                // BrokerError.
                if (error.networkResponse.statusCode == 422) {
                    brokerError = gson.fromJson(s, ValidationError.class);
                } else {
                    brokerError = gson.fromJson(s, BrokerError.class);
                }
            } catch (Exception e) {
                // Any decoding or JSON failure leaves brokerError as the empty BrokerError created
                // above.
                e.printStackTrace();
            }
        }
        // an empty error body parses to null
        if (brokerError == null) {
            brokerError = new BrokerError();
        }
        // Attaches the request URL, the method name and the raw Volley error, so the handler has
        // that context even when the body could not be parsed.
        brokerError.setAdditionalBrokerErrorData(new AdditionalBrokerErrorData(getUrl(), Tools.getNameOfMethod(getMethod()), error));
        deliverBrokerError(brokerError);
    }

    /**
     * Receives every failure of this request, always non-null and carrying
     * AdditionalBrokerErrorData.
     */
    public abstract void deliverBrokerError(BrokerError error);
}
