/*
 * Item record with a name, licence plate, equipment identifier, remark, fuel level, range and the
 * position where its last trip ended, plus images and an id from AbstractImageEntity. The getters
 * turn a missing electric or not-in-use flag into false and hide a trip end position that
 * Tools.isGPSPositionLegal rejects. The constructor sets no id, and the inherited equality
 * compares ids, so Items built this way are all equal to one another until setId is called.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;

public class Item extends AbstractImageEntity implements Serializable {

	private static final long serialVersionUID = -7926677198814782220L;

	private String name;
	private String licencePlate;
	private String equipmentIdentifier;
	private String remark;
	private Integer fuelLevel;
	private GPSPosition latestTripEndPosition;
	private Integer locationId;
    private Boolean isItemNotInUseAndGpsPositionUpToDate;
	private Boolean isElectric;
	private Integer maxRange;

    public Item() {
    	
    }
    /**
     * The images stay null here, so hasImages() is false until setImages is called.
     */
    public Item(String name, String licencePlate, String equipmentIdentifier,
			String remark, Integer fuelLevel, GPSPosition latestTripEndPosition, Integer locationId,
            Boolean isItemNotInUseAndGpsPositionUpToDate, Boolean isElectric, Integer maxRange) {
		this.name = name;
		this.licencePlate = licencePlate;
		this.equipmentIdentifier = equipmentIdentifier;
		this.remark = remark;
		this.fuelLevel = fuelLevel;
		this.latestTripEndPosition = latestTripEndPosition;
		this.locationId = locationId;
        this.isItemNotInUseAndGpsPositionUpToDate = isItemNotInUseAndGpsPositionUpToDate;
		this.isElectric = isElectric;
		this.maxRange = maxRange;
	}

	/**
	 * Prints the raw fields, so a null flag shows as null here even though its getter reports
	 * false, and the trip end position appears even when its getter would hide it.
	 */
	@Override
	public String toString() {
		return "Item{" +
				"name='" + name + '\'' +
				", licencePlate='" + licencePlate + '\'' +
				", equipmentIdentifier='" + equipmentIdentifier + '\'' +
				", remark='" + remark + '\'' +
				", fuelLevel=" + fuelLevel +
				", latestTripEndPosition=" + latestTripEndPosition +
				", locationId=" + locationId +
                ", isItemNotInUseAndGpsPositionUpToDate=" + isItemNotInUseAndGpsPositionUpToDate +
				", isElectric=" + isElectric +
				", maxRange=" + maxRange +
				'}';
	}

	/**
	 * A null flag is stored back as false, so after the first call the field is never null;
	 * getIsItemNotInUseAndGpsPositionUpToDate works the same way.
	 */
	public Boolean getElectric() {
		if (isElectric == null) {
			isElectric = false;
		}
		return isElectric;
	}

	public Integer getMaxRange() {
		return maxRange;
	}

	public Boolean getIsItemNotInUseAndGpsPositionUpToDate() {
        if (isItemNotInUseAndGpsPositionUpToDate == null) {
            isItemNotInUseAndGpsPositionUpToDate = false;
        }
		return isItemNotInUseAndGpsPositionUpToDate;
	}

	public boolean hasRemark() {
		return remark != null && !remark.isEmpty();
	}

	/**
	 * Null and empty both mean no plate.
	 */
	public boolean hasLicensePlate() {
		return licencePlate != null && !licencePlate.isEmpty();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the licencePlate
	 */
	public String getLicencePlate() {
		return licencePlate;
	}
	/**
	 * @return the equipmentIdentifier
	 */
	public String getEquipmentIdentifier() {
		return equipmentIdentifier;
	}
	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * @return the fuelLevel
	 */
	public Integer getFuelLevel() {
		return fuelLevel;
	}
	/**
	 * @return the latestTripEndPosition
	 */
	public GPSPosition getLatestTripEndPosition() {
		// Returns null whenever Tools.isGPSPositionLegal rejects the stored position, so callers
		// must check for null.
		return (Tools.isGPSPositionLegal(latestTripEndPosition))? latestTripEndPosition : null;
	}
	/**
	 * @return the locationId
	 */
	public Integer getLocationId() {
		return locationId;
	}

}
