/*
 * Holds the properties of a GeoJSON feature and derives display text from them. getTitle prefers
 * name over operator. getDesc returns operator only when name is present, so operator is never
 * both title and description. getWebsite falls back from website to source.
 */
package com.zendavio.cocosoftrestapi.geojson;

public class Properties {
	private String amenity;
	private String name;
	private String operator;
	private String website;
	private String source;
	private String description;
	private String imageUrl;
	private Integer locationId;

	public String getImageUrl() {
		return imageUrl;
	}
	public String getAmenity() {
		return amenity;
	}
	public String getName() {
		return name;
	}
	public String getOperator() {
		return operator;
	}
	public String getWebsite() {
		if (website != null) {
			return website;
		} else if (source != null) {
			return source;
		}
		return null;
	}
	public String getTitle() {
		String ret = null;
		if (name != null) {
			ret = name;
		} else if (operator != null) {
			ret = operator;
		}
		return ret;
	}
	public String getDesc() {
		// the operator only serves as description when a name is present
		String ret = null;
		if (name != null && operator != null) {
			ret = operator;
		}
		return ret;
	}
	public Integer getLocationId() {
		return locationId;
	}

	@Override
	public String toString() {
		// description and imageUrl are left out of this text.
		return "Properties [amenity=" + amenity + ", name=" + name + ", operator=" + operator
				+ ", website=" + website + ", source=" + source + ", locationId=" + locationId + "]";
	}
	public String getDescription() {
		return description;
	}
}
