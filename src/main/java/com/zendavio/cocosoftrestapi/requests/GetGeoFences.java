/*
 * Fetches the GeoFences resource for the locations named in the single locationIds string, with
 * the response parsed into a ListResponse of GeoJSON FeatureCollection; setShouldCache(false) is
 * called on each instance.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class GetGeoFences extends GsonRequest<ListResponse<FeatureCollection>> {


	public GetGeoFences(RequestCaller caller, String locationIds) {
		super(caller, Method.GET, "GeoFences", 
				new TypeToken<ListResponse<FeatureCollection>>() {
		}.getType(), 
				Tools.newParam("locationIds", locationIds));
		setShouldCache(false);
	}

}
