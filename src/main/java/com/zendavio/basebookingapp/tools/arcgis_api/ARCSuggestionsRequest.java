/*
 * Volley GET request to the geocoder's suggest endpoint that sends the typed text and parses the
 * JSON reply into an ARCSuggestionsResult with a shared Gson. ARCAddressCandidatesRequest also
 * reads the static baseUrl, so both requests depend on it being set first. The class is abstract,
 * which leaves response delivery to subclasses.
 */
package com.zendavio.basebookingapp.tools.arcgis_api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.UnsupportedEncodingException;

public abstract class ARCSuggestionsRequest extends Request<ARCSuggestionsResult> {

    public static Gson gson = new GsonBuilder().create();
    /** The geocoder's base URL (R.string.arcgis_base_url), set by the map before searching. */
    public static String baseUrl;


    public ARCSuggestionsRequest(String text, Response.ErrorListener errorListener) {
        super(Request.Method.GET, Tools.createURL(baseUrl,
                "suggest",
                Tools.newParam("text", text),
                Tools.newParam("f", "json")
        ), errorListener);
    }

    /**
     * Biases suggestions toward a point. location is sent as "longitude,latitude" and radius as
     * the distance parameter, so a radius of 5000 sends distance=5000.
     */
    public ARCSuggestionsRequest(String text, LatLng location, int radius, Response.ErrorListener errorListener) {
        super(Request.Method.GET, Tools.createURL(baseUrl,
                "suggest",
                Tools.newParam("text", text),
                Tools.newParam("f", "json"),
                Tools.newParam("location", location.longitude + "," + location.latitude),
                Tools.newParam("distance", radius)
        ), errorListener);
    }

    @Override
    protected Response<ARCSuggestionsResult> parseNetworkResponse(final NetworkResponse response) {
        String result = "";

        try {
            // An unsupported charset leaves result as "". Gson turns that into null, which is
            // still returned as a success with cache headers parsed from the response.
            result = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ARCSuggestionsResult suggestionsResult = gson.fromJson(result, ARCSuggestionsResult.class);

        return Response.success(suggestionsResult, HttpHeaderParser.parseCacheHeaders(response));
    }
}
