/*
 * Holds a float latitude, longitude and altitude and converts them to the Maps LatLng and Android
 * Location types, replacing out-of-range coordinates with 0, 0 so the conversions always return an
 * object. Equality and hashing compare the exact float bits of all three values.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GPSPosition implements Serializable {

	private static final long serialVersionUID = -2726329058259369491L;

    private float latitude;
	private float longitude;
	private float altitude;

	/**
	 * @return the latitude
	 */
	public float getLatitude() {
		return latitude;
	}
	/**
	 * @return the longitude
	 */
	public float getLongitude() {
		return longitude;
	}
	/**
	 * @return the altitude
	 */
	public float getAltitude() {
		return altitude;
	}
	/**
	 * Latitude 91 fails the range check, so the result is LatLng(0, 0) instead of an invalid
	 * point.
	 */
	public LatLng toLatLng() {
		if(isValidLatLng(latitude, longitude)) {
			return new LatLng(latitude, longitude);
		}
		return new LatLng(0, 0);
	}

	/**
	 * Only latitude and longitude are copied; the altitude is not set on the Location.
	 */
	public android.location.Location toLocation() {
		android.location.Location location = new android.location.Location("");
		if(isValidLatLng(latitude, longitude)) {
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		} else {
			location.setLatitude(0);
			location.setLongitude(0);
		}
		return location;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(altitude);
		result = prime * result + Float.floatToIntBits(latitude);
		result = prime * result + Float.floatToIntBits(longitude);
		return result;
	}
	/**
	 * Comparing floatToIntBits means 0.0f and -0.0f count as different, and hashCode uses the same
	 * bits, so the two methods stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPSPosition other = (GPSPosition) obj;
		if (Float.floatToIntBits(altitude) != Float
				.floatToIntBits(other.altitude))
			return false;
		if (Float.floatToIntBits(latitude) != Float
				.floatToIntBits(other.latitude))
			return false;
		return Float.floatToIntBits(longitude) == Float
				.floatToIntBits(other.longitude);
	}
	@Override
	public String toString() {
		return "GPSPosition [latitude=" + latitude + ", longitude=" + longitude
				+ ", altitude=" + altitude + "]";
	}

	/**
	 * Checks geographical coordinates for validity
	 * @param latitude geographical latitude
	 * @param longitude geographical longitude
	 * @return true if coordinates are valid
	 */
	public static boolean isValidLatLng(double latitude, double longitude) {
		// The bounds are inclusive: latitudes from -90 to 90 and longitudes from -180 to 180 pass,
		// so the point 90, 180 is valid.
		return !(latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180);
	}
}
