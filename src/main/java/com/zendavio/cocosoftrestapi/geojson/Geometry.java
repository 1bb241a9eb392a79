/*
 * Holds a GeoJSON geometry as its type plus the raw Gson coordinate array, and converts it into
 * Maps LatLng values when asked. Each getter reads the JSON array again, turning GeoJSON's
 * [longitude, latitude] order into LatLng(latitude, longitude). Points go through
 * getCoordinatesAsPoint. Polygon and MultiPolygon both go through getFirstPolygonRings, where ring
 * 0 gives the outer boundary and any later rings the holes. A getter called on the wrong kind of
 * geometry returns null.
 */
package com.zendavio.cocosoftrestapi.geojson;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class Geometry {

	private JsonArray coordinates;
	private GeometryType type;

	public JsonArray getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(JsonArray jsonArray) {
		this.coordinates = jsonArray;
	}

	public GeometryType getType() {
		return type;
	}

	public void setType(GeometryType type) {
		this.type = type;
	}

	public LatLng getCoordinatesAsPoint() {
		if (!type.equals(GeometryType.Point)) { return null; }
		// Index 1 is latitude and index 0 is longitude, so [13.4, 52.5] becomes LatLng(52.5,
		// 13.4).
		return new LatLng(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble());
	}

	public ArrayList<LatLng> getPolygonOuterPoints() {
		if (!isSomeKindOfPolygon()) { return null; }
		ArrayList<LatLng> ret = new ArrayList<LatLng>();
		JsonArray jsonOuterPoints = getFirstPolygonRings().get(0).getAsJsonArray();
		
		for (JsonElement jsonPoint : jsonOuterPoints) {
			ret.add(new LatLng(jsonPoint.getAsJsonArray().get(1).getAsDouble(), jsonPoint
					.getAsJsonArray().get(0).getAsDouble()));

		}
		return ret;
	}
	private boolean isSomeKindOfPolygon()
	{
		// Calling equals on the constant makes a null type yield false, so the polygon getters
		// return null instead of throwing.
		return (GeometryType.Polygon.equals(type) || GeometryType.MultiPolygon.equals(type));
	}
	private JsonArray getFirstPolygonRings()
	{
		// A MultiPolygon nests its polygons one level deeper; use the rings of the first one.
		return GeometryType.MultiPolygon.equals(type) ? coordinates.get(0).getAsJsonArray() : coordinates;
	}
	public ArrayList<ArrayList<LatLng>> getPolygonInnerPoints() {
		if (!isSomeKindOfPolygon()) { return null; }
		ArrayList<ArrayList<LatLng>> ret = new ArrayList<ArrayList<LatLng>>();
		
		JsonArray rings = getFirstPolygonRings();
		if (rings.size() > 1) {
			// Starts at 1 because ring 0 is the outer boundary; a single-ring polygon gives an
			// empty list, not null.
			for (int i = 1; i < rings.size(); i++) {
				JsonArray jsonInnerPoints = rings.get(i).getAsJsonArray();
				ArrayList<LatLng> innerArrayList = new ArrayList<LatLng>();
				for (JsonElement jsonPoint : jsonInnerPoints) {
					innerArrayList.add(new LatLng(jsonPoint.getAsJsonArray().get(1).getAsDouble(),
							jsonPoint.getAsJsonArray().get(0).getAsDouble()));

				}
				ret.add(innerArrayList);
			}
		}
		return ret;
	}
}
