package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.entities.c2_29.TotalItemCount;
import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Represents the current configuration of the provider.
 */
@SuppressWarnings("unused")
public class ProviderConfiguration implements Serializable {

    /**
     * Changing serialVersionUID makes previously serialized configurations unreadable.
     */
    private static final long serialVersionUID = 4437459310745609936L;

    /* The name of the provider. */
    private String name;

    /* The symbol of the currency, like '€'. */
    private String currencySymbol;

    /* The mode of free floating. */
    private FreeFloatingMode freeFloatingMode;

    /* The parameter of a reservation. */
    private ReservationParameter reservationParameter;

    /* The custom fields of the provider. */
    private ArrayList<CustomField> customFields;

    /* The global settings of a provider. */
    private Map<String, String> globalSettings;

    /* Versions. */
    private Versions versions;

    /* Additional contact information. */
    private ContactInformation contactInformation;

    /* The details of the reservation. */
    private ReservationDetails reservationDetails;

    /* The total item counts, split into EV and non-EV items. */
    private TotalItemCount totalItemCount;

    /**
     * Instantiates a new provider configuration.
     */
    public ProviderConfiguration() {
        super();
    }

    /**
     * Gets the name of the provider.
     *
     * @return the name of the provider
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the symbol of the currency, like '€'.
     *
     * @return the currency symbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Gets the mode of free floating.
     *
     * @return the free floating mode
     */
    public FreeFloatingMode getFreeFloatingMode() {
        return freeFloatingMode;
    }

    /**
     * Gets the parameters of a reservation.
     *
     * @return the reservation parameter
     */
    public ReservationParameter getReservationParameter() {
        return reservationParameter;
    }

    /**
     * Gets the list of custom fields.
     *
     * @return the list of custom fields
     */
    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }

    /**
     * Gets the global settings of a provider.
     *
     * @return global settings of a provider
     */
    public Map<String, String> getGlobalSettings() {
        return globalSettings;
    }

    /**
     * Gets the versions, falling back to a default of "2.23" if none are set.
     */
    public Versions getVersions() {
        // A missing versions is replaced once by a Versions built from "2.23" and an empty string.
        // That instance is cached, so every later call returns it and never null.
        if(versions==null) {
            versions = new Versions("2.23", "");
        }

        return versions;
    }

    /**
     * Gets the additional contact information.
     *
     * @return the contact information
     */
    public ContactInformation getContactInformation() {
        return contactInformation;
    }

    /**
     * Gets the details of the reservation
     *
     * @return the details for the reservation
     */
    public ReservationDetails getReservationDetails() {
        // Created lazily and cached, so this never returns null, even when the configuration
        // carried no reservation details.
        if (reservationDetails == null) {
            reservationDetails = new ReservationDetails();
        }
        return reservationDetails;
    }

    public TotalItemCount getTotalItemCount() {
        return totalItemCount;
    }

    public boolean isMixedFleet() {
        // A mixed fleet needs at least one EV item and at least one non-EV item. For example, ev 3
        // with notEv 2 gives true, and ev 3 with notEv 0 gives false. A null totalItemCount gives
        // false.
        return totalItemCount != null && totalItemCount.getEv() > 0 && totalItemCount.getNotEv() > 0;
    }
}
