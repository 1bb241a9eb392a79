/*
 * Describes what one device supports: its firmware version, type, VSC actions, smartcard
 * unlocking, smart access and Bluetooth. Identity is the deviceId alone. The two nullable Boolean
 * flags are replaced by false the first time they are read.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.VscAction;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceCapabilities implements Serializable {

	private static final long serialVersionUID = -4457665500158280632L;
	
	private int deviceId;
	private String deviceFirmwareVersion;
	private ArrayList<VscAction> supportedVscActions;
	private boolean canUnlockSmartcard;
	private DeviceType deviceType;
	private Boolean smartAccessCompatible;
	private Boolean hasBluetooth;

	/**
	 * @return the smartAccessCompatible
	 */
	public Boolean isSmartAccessCompatible() {
		// A missing value is stored back as false, so this getter never returns null and later
		// reads skip the check.
		if (smartAccessCompatible == null) {
			smartAccessCompatible = false;
		}
		return smartAccessCompatible;
	}
	
	/**
	 * @return hasBluetooth
	 */
	public Boolean hasBluetooth() {
		if (hasBluetooth == null) {
	        hasBluetooth = false;
        }
		return hasBluetooth;
	}

	/**
	 * @return the deviceId
	 */
	public int getDeviceId() {
		return deviceId;
	}

	/**
	 * @return the supportedVscActions
	 */
	public ArrayList<VscAction> getSupportedVscActions() {
		return supportedVscActions;
	}

	/**
	 * @return the canUnlockSmartcard
	 */
	public boolean isCanUnlockSmartcard() {
		return canUnlockSmartcard;
	}

	/**
	 * @return the deviceType
	 */
	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getDeviceFirmwareVersion() {return deviceFirmwareVersion;}

	/**
	 * The hash is 31 + deviceId, matching equals; deviceId 7 gives 38.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + deviceId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceCapabilities other = (DeviceCapabilities) obj;
		return deviceId == other.deviceId;
	}

	/**
	 * Prints only the deviceId, the supported actions and the smartcard flag; the firmware, device
	 * type and the two Boolean flags are left out.
	 */
	@Override
	public String toString() {
		return "DeviceCapabilities [deviceId=" + deviceId + ", supportedVscActions=" + supportedVscActions
				+ ", canUnlockSmartcard=" + canUnlockSmartcard + "]";
	}
	
}
