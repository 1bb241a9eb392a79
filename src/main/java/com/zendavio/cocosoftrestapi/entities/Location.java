package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;

/**
 * The Class Location.
 */
public class Location extends AbstractImageEntity implements Serializable{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -987553632948792881L;
	
	/** The name. */
	private String name;
	/**
	 * Primitive field, so an unset city reads as 0.
	 */
	private int cityId;
	private String remark;
	private GPSPosition position;
	private Boolean hasGeoFence;

	/**
	 * Instantiates a new location.
	 *
	 */
	public Location() {
		
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the cityId
	 */
	public int getCityId() {
		return cityId;
	}

	/**
	 * @param cityId the cityId to set
	 */
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @return <code>true</code> if the location has a defined geofence
	 */
	public Boolean hasGeoFence() {
		// Unlike the other nullable flags, a missing geofence value defaults to true, and it is
		// stored back.
		if (hasGeoFence == null) {
			hasGeoFence = true;
		}
		return hasGeoFence;
	}

	/**
	 * @return the position
	 */
	public GPSPosition getPosition() {
		// Null whenever Tools.isGPSPositionLegal rejects the position, even if one is stored.
		return (Tools.isGPSPositionLegal(position))? position : null;
	}

	public boolean hasRemark() {
		return remark != null && !remark.isEmpty();
	}

    @Override
    public String toString() {
        return "Location{" +
                "name='" + name + '\'' +
                ", cityId=" + cityId +
                ", remark='" + remark + '\'' +
                ", position=" + position +
                ", hasGeoFence=" + hasGeoFence +
                '}';
    }
}
