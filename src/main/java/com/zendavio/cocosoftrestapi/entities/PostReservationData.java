/*
 * Holds the reservation fields to send; callers fill it with the full constructor, or with the
 * no-argument constructor and setters. Smartcard, suppressSendingOfMessages, freeDriver, tempPin
 * and internalRemark have no setter, so only the constructor can set them. reservationId is the
 * only field with a getter.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.InsuranceType;

import java.util.Map;

/**
 * Body that books an offer (POST Reservations) or changes a reservation (PUT
 * Reservations/{reservationId}). Null fields are left out of the JSON.
 */
public class PostReservationData {

    private Integer reservationId;
    /**
     * A primitive int can't be null, so offerId is always part of the body, as 0 when never set.
     */
    private int offerId;
    private Boolean availableForRideSharing;
    private String destination;
    private Driver driver;
    private Smartcard smartcard;
    private Boolean suppressSendingOfMessages;
    private String freeDriver;
    private String tempPin;
    private String internalRemark;
    private String externalRemark;
    private InsuranceType insuranceType;
    private String callcenterComment;
    private Map<Integer, CustomFieldValue> customFieldValues;

    /**
     * Leaves every object field null and offerId at 0.
     */
    public PostReservationData() {
    }

    /**
     * Parameters are positional and six of them are Strings, so swapping two, for example
     * internalRemark and externalRemark, still compiles.
     */
    public PostReservationData(Integer reservationId, int offerId, Boolean availableForRideSharing, String destination,
                               Driver driver, Smartcard smartcard, Boolean suppressSendingOfMessages, String freeDriver,
                               String tempPin, String internalRemark, String externalRemark, InsuranceType insuranceType,
                               String callcenterComment, Map<Integer, CustomFieldValue> customFieldValues) {
        this.reservationId = reservationId;
        this.offerId = offerId;
        this.availableForRideSharing = availableForRideSharing;
        this.destination = destination;
        this.driver = driver;
        this.smartcard = smartcard;
        this.suppressSendingOfMessages = suppressSendingOfMessages;
        this.freeDriver = freeDriver;
        this.tempPin = tempPin;
        this.internalRemark = internalRemark;
        this.externalRemark = externalRemark;
        this.insuranceType = insuranceType;
        this.callcenterComment = callcenterComment;
        this.customFieldValues = customFieldValues;
    }

    public Integer getReservationId() {
        return reservationId;
    }

    /**
     * Setting null drops the id from the body again.
     */
    public void setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    /**
     * As a Boolean it can be null and so be left out, where a boolean would always be sent.
     */
    public void setAvailableForRideSharing(Boolean availableForRideSharing) {
        this.availableForRideSharing = availableForRideSharing;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setExternalRemark(String externalRemark) {
        this.externalRemark = externalRemark;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public void setCallcenterComment(String callcenterComment) {
        this.callcenterComment = callcenterComment;
    }

    /**
     * Keeps the caller's map itself, so changes to it before sending end up in the body.
     */
    public void setCustomFieldValues(Map<Integer, CustomFieldValue> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }
}
