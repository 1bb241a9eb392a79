/*
 * Builds a Volley GET request for the runtime configuration, sends the API key, app versions,
 * locale and device details as headers, and turns the response body into a RuntimeConfiguration
 * with Gson. The X-AppConfigurator-Status header decides the outcome: 4001 ends in a
 * HardRejectionException error, 1001 marks the configuration as a soft rejection, and anything
 * else leaves it ok. The class is abstract, so subclasses supply the delivery of the parsed
 * result.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.basebookingapp.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class GetRuntimeConfigurationRequest extends Request<RuntimeConfiguration> {

    private String apiKey;

    private String appVersion;

    private String baseAppVersion;
    public static Gson gson;

    static {
        // Maps Java field names to JSON keys with a leading capital, so baseUrl reads the key
        // BaseUrl; the instance is shared by all requests.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    }

    public GetRuntimeConfigurationRequest(String apiKey,
                                          String configUrl, String appVersion,
                                          String baseAppVersion, Response.ErrorListener listener) {

        super(Request.Method.GET, configUrl + "?withTokensPreserved=true", listener);
        this.apiKey = apiKey;
        this.appVersion = appVersion;
        this.baseAppVersion = baseAppVersion;
        // Caching is off, so every request goes to the server.
        setShouldCache(false);
    }

    @Override
    protected Response<RuntimeConfiguration> parseNetworkResponse(NetworkResponse response) {

        // If the charset is unsupported, the body stays empty, Gson returns null for it, and the
        // request ends with a ParseError.
        String parsed = "";

        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RejectionMode rejectionMode = RejectionMode.ok;

        if (response.headers.containsKey("X-AppConfigurator-Status")) {
            try {
                // A missing or non-numeric value throws inside this try and is ignored, which
                // leaves the mode ok. A 4001 returns before the body is parsed.
                int status = Integer.parseInt(response.headers.get("X-AppConfigurator-Status"));
                switch (status) {
                    case 1001:
                        rejectionMode = RejectionMode.soft;
                        break;
                    case 4001:
                        return Response.error(new HardRejectionException());
                }
            } catch (Exception e) {  }
        }

        RuntimeConfiguration config = gson.fromJson(parsed, RuntimeConfiguration.class);
        if (config == null) {
            return Response.error(new ParseError(response));
        }
        config.setRejectionMode(rejectionMode);

        return Response.success(config, HttpHeaderParser.parseCacheHeaders(response));
    }

    // Add headers to Volley request
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AppConfigurator-ApiKey", apiKey);
        headers.put("X-AppConfigurator-AppVersion", appVersion);

        Locale defaultLocale = Locale.getDefault();

        // Locale Header
        String locale = defaultLocale.getLanguage() + "-" + defaultLocale.getCountry();
        headers.put("Accept-Language", locale);

        headers.put("X-AppConfigurator-BaseAppVersion", baseAppVersion);
        headers.put("X-AppConfigurator-OS", "android");
        headers.put("X-AppConfigurator-OSVersion", Build.VERSION.RELEASE);
        headers.put("X-AppConfigurator-DeviceBrand", Tools.getDeviceBrand());
        headers.put("X-AppConfigurator-DeviceModel", Tools.getDeviceModel());
        return headers;
    }
}
