/*
 * Fetches a map layer's GeoJSON from the layer's own URL and converts it into LayerData for that
 * layer. Volley calls parseNetworkResponse off the main thread; it decodes the body with the
 * charset named in the response headers, reads it as a FeatureCollection and maps each feature
 * that has properties into a LayerElement tagged with the layer id. Subclasses supply
 * deliverResponse to receive the result.
 */
package com.zendavio.basebookingapp.layers;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.cocosoftrestapi.geojson.Feature;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;

import java.util.ArrayList;

public abstract class GetLayerDataRequest extends Request<LayerData> {

    private Layer layer;

    public GetLayerDataRequest(Layer layer) {
        super(Method.GET, layer.getUrl(), null);
        this.layer = layer;
    }

    @Override
    protected Response<LayerData> parseNetworkResponse(NetworkResponse networkResponse) {
        String json = "";
        try {
            json = new String(networkResponse.data,
               HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch (Exception e) {
            e.printStackTrace();
        }


        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        FeatureCollection collection = gson.fromJson(json, FeatureCollection.class);

        ArrayList<LayerElement> elements = new ArrayList<>();

        for(Feature feature : collection.getFeatures()){
            if(feature.getProperties()!=null) {
                try {
                    // An exception while building one element drops just that feature, so the rest
                    // of the layer is still delivered.
                    elements.add(new LayerElement(layer.getId(), feature.getProperties().getTitle(), feature.getProperties().getDescription(), feature.getGeometry().getCoordinatesAsPoint(), feature.getProperties().getImageUrl(), feature.getProperties().getWebsite()));
                } catch (Exception e) {}
            }
        }
        // Caching follows the response's HTTP cache headers.
        return Response.success(new LayerData(layer, elements), HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
