package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.RidesharingDestinationFieldBehaviour;

import java.io.Serializable;

/**
 * Provider settings for the reservation screens. Without settings from the server the ride
 * sharing, destination and insurance fields are hidden.
 */
public class ReservationDetails implements Serializable {

    private static final long serialVersionUID = 1754233151850291432L;

    private RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour;
    private Integer ridesharingDestinationCustomFieldNr;
    private boolean insuranceFieldVisible;

    public ReservationDetails() {
    }

    public RidesharingDestinationFieldBehaviour getRidesharingDestinationFieldBehaviour() {
        if (ridesharingDestinationFieldBehaviour == null) {
            ridesharingDestinationFieldBehaviour = RidesharingDestinationFieldBehaviour.NoRidesharingNoDestinationField;
        }
        return ridesharingDestinationFieldBehaviour;
    }

    /**
     * Number of the custom field that holds the destination, or null.
     */
    public Integer getRidesharingDestinationCustomFieldNr() {
        return ridesharingDestinationCustomFieldNr;
    }

    public boolean isInsuranceFieldVisible() {
        return insuranceFieldVisible;
    }
}
