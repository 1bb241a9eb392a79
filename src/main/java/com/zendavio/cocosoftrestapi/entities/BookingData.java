/*
 * Holds the lists of booking types, kinds and categories behind read-only getters, and picks a
 * default booking type by scanning the booking types in order.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingData implements Serializable {

	private static final long serialVersionUID = 985681141284868941L;

	private ArrayList<BookingType> bookingTypes;
	private ArrayList<Kind> kinds;
	private ArrayList<Category> categories;

	/**
	 * @return the bookingTypes
	 */
	public ArrayList<BookingType> getBookingTypes() {
		return bookingTypes;
	}

	/**
     * @return the kinds
     */
	public ArrayList<Kind> getKinds() {
		return kinds;
	}

	/**
     * @return the categories
     */
	public ArrayList<Category> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		return "BookingData [bookingTypes=" + bookingTypes + ", kinds=" + kinds + ", categories=" + categories + "]";
	}

	/**
	 * Returns the first entry whose isDefault() is true; if no entry is flagged, a new fallback
	 * instance is built on each call, so two calls do not return the same object.
	 */
	public BookingType getDefaultBookingType() {
		for (BookingType type : bookingTypes) {
			if(type.isDefault()) {
				return type;
			}
		}
		return new BookingType(1, "Default", true);
	}

}
