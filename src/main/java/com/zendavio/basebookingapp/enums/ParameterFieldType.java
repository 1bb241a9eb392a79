package com.zendavio.basebookingapp.enums;

/**
 * The reservation fields that are not custom fields. EditReservationActivity copies each one
 * into the matching member of PostReservationData.
 */
public enum ParameterFieldType {
    driver,
    availableForRideSharing,
    destination,
    externalRemark,
    insuranceType,
    callcenterComment
}
