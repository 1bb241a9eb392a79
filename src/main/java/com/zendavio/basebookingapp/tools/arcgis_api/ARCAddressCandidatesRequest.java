/*
 * Volley GET request that turns an ARCSuggestion into address candidates. It calls
 * findAddressCandidates under ARCSuggestionsRequest.baseUrl with the suggestion's text and
 * magicKey, then parses the JSON body into an ARCAddressCandidatesResult. The class is abstract,
 * so a subclass decides how the parsed result is delivered. baseUrl must be set before either
 * constructor runs.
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

public abstract class ARCAddressCandidatesRequest extends Request<ARCAddressCandidatesResult> {

    public static Gson gson = new GsonBuilder().create();


    public ARCAddressCandidatesRequest(ARCSuggestion suggestion, Response.ErrorListener errorListener) {
        super(Request.Method.GET, Tools.createURL(ARCSuggestionsRequest.baseUrl,
                "findAddressCandidates",
                Tools.newParam("singleLine", suggestion.text),
                Tools.newParam("magicKey", suggestion.magicKey),
                Tools.newParam("f", "json")
        ), errorListener);
    }

    /**
     * This overload adds a "longitude,latitude" pair, so latitude 52.1 and longitude 4.3 are sent
     * as "4.3,52.1".
     */
    public ARCAddressCandidatesRequest(ARCSuggestion suggestion, LatLng location, Response.ErrorListener errorListener) {
        super(Request.Method.GET, Tools.createURL(ARCSuggestionsRequest.baseUrl,
                "findAddressCandidates",
                Tools.newParam("singleLine", suggestion.text),
                Tools.newParam("magicKey", suggestion.magicKey),
                Tools.newParam("f", "json"),
                Tools.newParam("location", location.longitude + "," + location.latitude)
        ), errorListener);
    }

    @Override
    protected Response<ARCAddressCandidatesResult> parseNetworkResponse(final NetworkResponse response) {
        String result = "";

        try {
            // The body is decoded with the charset named in the response headers. If that charset
            // is unsupported, result stays "", Gson returns null for that empty input, and the
            // null is still passed on as a success.
            result = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ARCAddressCandidatesResult suggestionsResult = gson.fromJson(result, ARCAddressCandidatesResult.class);

        return Response.success(suggestionsResult, HttpHeaderParser.parseCacheHeaders(response));
    }
}
