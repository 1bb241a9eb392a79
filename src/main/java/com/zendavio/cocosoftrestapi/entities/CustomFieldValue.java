package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * Typed slots for one custom field value. Any combination may be set, and unset slots are null.
 */
public class CustomFieldValue implements Serializable {

	private static final long serialVersionUID = -3027638603234559100L;

	private Integer valueInt32;
	private String valueString;
	private Float valueFloat;
	private Date valueDateTime;
	
	/**
	 * @return the valueInt32
	 */
	public Integer getValueInt32() {
		return valueInt32;
	}
	/**
	 * @param valueInt32 the valueInt32 to set
	 */
	public void setValueInt32(Integer valueInt32) {
		this.valueInt32 = valueInt32;
	}
	/**
	 * @return the valueString
	 */
	public String getValueString() {
		return valueString;
	}
	/**
	 * @param valueString the valueString to set
	 */
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
	/**
	 * @return the valueFloat
	 */
	public Float getValueFloat() {
		return valueFloat;
	}
	/**
	 * @param valueFloat the valueFloat to set
	 */
	public void setValueFloat(Float valueFloat) {
		this.valueFloat = valueFloat;
	}
	/**
	 * @return the valueDateTime
	 */
	public Date getValueDateTime() {
		return valueDateTime;
	}
	/**
	 * @param valueDateTime the valueDateTime to set
	 */
	public void setValueDateTime(Date valueDateTime) {
		this.valueDateTime = valueDateTime;
	}
	
	@Override
	public String toString() {
		return "CustomFieldValue [valueInt32=" + valueInt32 + ", valueString=" + valueString + ", valueFloat="
				+ valueFloat + ", valueDateTime=" + valueDateTime + "]";
	}
	
	public boolean isEmpty() {
		// Empty only when all four slots are unset. "" counts as unset but " " does not, and a
		// stored 0 or 0.0 makes the value non-empty.
		return valueInt32 == null && (valueString == null || valueString.equals("")) && valueFloat == null && valueDateTime == null;
	}
	
	
}
