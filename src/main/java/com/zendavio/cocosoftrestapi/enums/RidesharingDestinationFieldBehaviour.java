package com.zendavio.cocosoftrestapi.enums;

/**
 * How the reservation screens show the ride sharing checkbox and the destination field. Only with
 * RidesharingDestinationFieldMandatoryIfRidesharing does the destination field depend on the
 * ride sharing checkbox.
 */
public enum RidesharingDestinationFieldBehaviour {
    NoRidesharingNoDestinationField(false, false, false),
    NoRidesharingDestinationFieldMandatory(false, true, true),
    RidesharingDestinationFieldAlwaysMandatory(true, true, true),
    RidesharingDestinationFieldMandatoryIfRidesharing(true, true, true);

    private final boolean rideSharingVisible;
    private final boolean destinationFieldVisible;
    private final boolean destinationFieldMandatory;

    RidesharingDestinationFieldBehaviour(boolean rideSharingVisible, boolean destinationFieldVisible,
                                         boolean destinationFieldMandatory) {
        this.rideSharingVisible = rideSharingVisible;
        this.destinationFieldVisible = destinationFieldVisible;
        this.destinationFieldMandatory = destinationFieldMandatory;
    }

    public boolean isRideSharingVisible() {
        return rideSharingVisible;
    }

    public boolean isDestinationFieldVisible() {
        return destinationFieldVisible;
    }

    public boolean isDestinationFieldMandatory() {
        return destinationFieldMandatory;
    }
}
