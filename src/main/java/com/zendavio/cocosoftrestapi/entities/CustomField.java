/*
 * Describes one configurable input field: its number, label, type, visibility and mandatory flags,
 * and a constraint set for each kind of value (text pattern and selection options, float range,
 * integer range and date range, each with a default). All values are set by the single constructor
 * and read back through getters. Equality and hashing depend on fieldNumber alone, so instances
 * can act as set elements or map keys keyed by field number.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomFieldType;

import java.io.Serializable;
import java.util.Date;

public class CustomField implements Serializable {

	private static final long serialVersionUID = -5538166732671798699L;

	private Integer fieldNumber;
	private String label;
	private String errorMessage;
	
	private CustomFieldType type;
	private boolean isVisible;
	/**
	 * Unlike the other fields this flag is public, so it can be changed after construction;
	 * isMandatory() reads this same field.
	 */
	public boolean isMandatory;
	
	private String pattern;
	private String selectionOptions;
	private Integer optionCountRequired;
	private String selectedValuesSeparator;
	private String defaultContentString;
	
	private boolean allowNullValues;
	
	/**
	 * Each value kind has its own min, max and default, and the boxed types let any of them be
	 * null; nothing in this class checks that min is at most max or that the default lies inside
	 * the range.
	 */
	private Float minFloat;
	private Float maxFloat;
	private Float defaultContentsFloat;
	
	private Integer minInt;
	private Integer maxInt;
	private Integer defaultContentsInt;
	
	private Date minDateTime;
	private Date maxDateTime;
	private Date defaultContentsDateTime;

	/**
	 * Arguments are assigned in declaration order with no validation, and the Date objects are
	 * stored as given. Several neighbours share a type (the three Floats, the three Integers, the
	 * three Dates), so swapped arguments still compile and go unnoticed.
	 */
	public CustomField(Integer fieldNumber, String label,
			String errorMessage, CustomFieldType type, boolean isVisible,
			boolean isMandatory, String pattern, String selectionOptions,
			Integer optionCountRequired, String selectedValuesSeparator, String defaultContentString,
			boolean allowNullValues, Float minFloat, Float maxFloat,
			Float defaultContentsFloat, Integer minInt,
			Integer maxInt, Integer defaultContentsInt, Date minDateTime,
			Date maxDateTime, Date defaultContentsDateTime) {
		super();
		this.fieldNumber = fieldNumber;
		this.label = label;
		this.errorMessage = errorMessage;
		this.type = type;
		this.isVisible = isVisible;
		this.isMandatory = isMandatory;
		this.pattern = pattern;
		this.selectionOptions = selectionOptions;
		this.optionCountRequired = optionCountRequired;
		this.selectedValuesSeparator = selectedValuesSeparator;
		this.defaultContentString = defaultContentString;
		this.allowNullValues = allowNullValues;
		this.minFloat = minFloat;
		this.maxFloat = maxFloat;
		this.defaultContentsFloat = defaultContentsFloat;
		this.minInt = minInt;
		this.maxInt = maxInt;
		this.defaultContentsInt = defaultContentsInt;
		this.minDateTime = minDateTime;
		this.maxDateTime = maxDateTime;
		this.defaultContentsDateTime = defaultContentsDateTime;
	}
	/**
	 * @return the fieldNumber
	 */
	public Integer getFieldNumber() {
		return fieldNumber;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * @return the type
	 */
	public CustomFieldType getType() {
		return type;
	}
	/**
	 * @return the isVisible
	 */
	public boolean isVisible() {
		return isVisible;
	}
	/**
	 * @return the isMandatory
	 */
	public boolean isMandatory() {
		return isMandatory;
	}
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	/**
	 * @return the selectionOptions
	 */
	public String getSelectionOptions() {
		return selectionOptions;
	}
	/**
	 * @return the optionCountRequired
	 */
	public Integer getOptionCountRequired() {
		return optionCountRequired;
	}
	/**
	 * @return the selectedValuesSeparator
	 */
	public String getSelectedValuesSeparator() {
		return selectedValuesSeparator;
	}
	/**
	 * @return the defaultContentString
	 */
	public String getDefaultContentString() {
		return defaultContentString;
	}
	/**
	 * @return the allowNullValues
	 */
	public boolean isAllowNullValues() {
		return allowNullValues;
	}
	/**
	 * @return the minFloat
	 */
	public Float getMinFloat() {
		return minFloat;
	}
	/**
	 * @return the maxFloat
	 */
	public Float getMaxFloat() {
		return maxFloat;
	}
	/**
	 * @return the defaultContentsFloat
	 */
	public Float getDefaultContentsFloat() {
		return defaultContentsFloat;
	}
	/**
	 * @return the minInt
	 */
	public Integer getMinInt() {
		return minInt;
	}
	/**
	 * @return the maxInt
	 */
	public Integer getMaxInt() {
		return maxInt;
	}
	/**
	 * @return the defaultContentsInt
	 */
	public Integer getDefaultContentsInt() {
		return defaultContentsInt;
	}
	/**
	 * @return the minDateTime
	 */
	public Date getMinDateTime() {
		return minDateTime;
	}
	/**
	 * @return the maxDateTime
	 */
	public Date getMaxDateTime() {
		return maxDateTime;
	}
	/**
	 * @return the defaultContentsDateTime
	 */
	public Date getDefaultContentsDateTime() {
		return defaultContentsDateTime;
	}
	/**
	 * Lists every field, printing null ones as null, so a full definition can be logged.
	 */
	@Override
	public String toString() {
		return "CustomField [fieldNumber=" + fieldNumber + ", label=" + label + ", errorMessage=" + errorMessage
				+ ", type=" + type + ", isVisible=" + isVisible + ", isMandatory=" + isMandatory + ", pattern="
				+ pattern + ", selectionOptions=" + selectionOptions + ", optionCountRequired=" + optionCountRequired
				+ ", selectedValuesSeparator=" + selectedValuesSeparator + ", defaultContentString="
				+ defaultContentString + ", allowNullValues=" + allowNullValues + ", minFloat=" + minFloat
				+ ", maxFloat=" + maxFloat + ", defaultContentsFloat=" + defaultContentsFloat + ", minInt=" + minInt
				+ ", maxInt=" + maxInt + ", defaultContentsInt=" + defaultContentsInt + ", minDateTime=" + minDateTime
				+ ", maxDateTime=" + maxDateTime + ", defaultContentsDateTime=" + defaultContentsDateTime + "]";
	}
	/**
	 * Uses only fieldNumber to stay consistent with equals: fieldNumber 5 gives 31 * 1 + 5 = 36,
	 * and a null number gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fieldNumber == null) ? 0 : fieldNumber.hashCode());
		return result;
	}
	/**
	 * Two fields are equal when they have the same class and equal fieldNumber, or both numbers
	 * are null. Label, type and constraints are ignored, so a changed definition with the same
	 * number still matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomField other = (CustomField) obj;
		if (fieldNumber == null) {
			if (other.fieldNumber != null)
				return false;
		} else if (!fieldNumber.equals(other.fieldNumber))
			return false;
		return true;
	}
	
	

}
