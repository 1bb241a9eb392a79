/*
 * Builds the parameters for creating or changing a reservation through chained setters, each of
 * which stores one value and returns this. Two public factories share one private builder and
 * differ only in the reservation id: a new reservation gets null and a change passes the existing
 * id. The booking type enters as its numeric id. The factories never set reservationTypeFree, so
 * it stays false unless setReservationTypeFree is called afterwards.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

public class ReservationRequest implements Serializable {

    private static final long serialVersionUID = 8306099604184929854L;

    /**
     * reservationId, itemId, kindId, categoryId and locationId are Integer, so they can be null;
     * customerId, cityId and reservationType are primitives and default to 0.
     */
    private Integer reservationId;
    private int customerId;
    private Date from;
    private Date until;
    private Integer itemId;
    private Integer kindId;
    private Integer categoryId;
    private Integer locationId;
    private int cityId;
    private int reservationType;
    private boolean reservationTypeFree;
    private String driverId;

    /**
     * Applies all the setters in one chain on a fresh instance. bookingType must be non-null
     * because its getId is called; otherwise a NullPointerException is thrown before any request
     * is returned.
     */
    private static ReservationRequest newReservationRequest(Integer reservationId, int customerId, Date from, Date until, Integer itemId, Integer kindId, Integer categoryId, Integer locationId,
            int cityId, BookingType bookingType, String driverId) {
        return new ReservationRequest().setReservationId(reservationId).setCustomerId(customerId).setFrom(from).setUntil(until).setItemId(itemId).setKindId(kindId).setCategoryId(categoryId)
                .setLocationId(locationId).setCityId(cityId).setReservationType(bookingType.getId()).setDriverId(driverId);
    }

    /**
     * Passes null as reservationId, which is what distinguishes a new reservation from a change.
     */
    public static ReservationRequest newMakeReservationRequest(int customerId, Date from, Date until, Integer itemId, Integer kindId, Integer categoryId, Integer locationId, int cityId,
            BookingType bookingType, String driverId) {
        return newReservationRequest(null, customerId, from, until, itemId, kindId, categoryId, locationId, cityId, bookingType, driverId);
    }

    /**
     * Takes the same arguments as newMakeReservationRequest plus the reservation to change; the id
     * is not checked for null here.
     */
    public static ReservationRequest newChangeReservationRequest(Integer reservationId, int customerId, Date from, Date until, Integer itemId, Integer kindId, Integer categoryId,
            Integer locationId, int cityId, BookingType bookingType, String driverId) {
        return newReservationRequest(reservationId, customerId, from, until, itemId, kindId, categoryId, locationId, cityId, bookingType, driverId);
    }

    public Integer getReservationId() {
        return reservationId;
    }

    /**
     * Returning this lets calls chain, as in new
     * ReservationRequest().setCustomerId(7).setCityId(2).
     */
    public ReservationRequest setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
        return this;
    }

    public int getCustomerId() {
        return customerId;
    }

    public ReservationRequest setCustomerId(int customerId) {
        this.customerId = customerId;
        return this;
    }

    public Date getFrom() {
        return from;
    }

    public ReservationRequest setFrom(Date from) {
        this.from = from;
        return this;
    }

    public Date getUntil() {
        return until;
    }

    public ReservationRequest setUntil(Date until) {
        this.until = until;
        return this;
    }

    public Integer getItemId() {
        return itemId;
    }

    public ReservationRequest setItemId(Integer itemId) {
        this.itemId = itemId;
        return this;
    }

    public Integer getKindId() {
        return kindId;
    }

    public ReservationRequest setKindId(Integer kindId) {
        this.kindId = kindId;
        return this;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public ReservationRequest setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public ReservationRequest setLocationId(Integer locationId) {
        this.locationId = locationId;
        return this;
    }

    public int getCityId() {
        return cityId;
    }

    public ReservationRequest setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }

    public int getReservationType() {
        return reservationType;
    }

    /**
     * Stores the raw id; the factories fill it from BookingType.getId.
     */
    public ReservationRequest setReservationType(int reservationType) {
        this.reservationType = reservationType;
        return this;
    }

    public boolean isReservationTypeFree() {
        return reservationTypeFree;
    }

    public ReservationRequest setReservationTypeFree(boolean reservationTypeFree) {
        this.reservationTypeFree = reservationTypeFree;
        return this;
    }

    public String getDriverId() {
        return driverId;
    }

    public ReservationRequest setDriverId(String driverId) {
        this.driverId = driverId;
        return this;
    }

}
