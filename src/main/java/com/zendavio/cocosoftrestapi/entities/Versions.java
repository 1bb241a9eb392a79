package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.androidtools.GeneralTools;

import java.io.Serializable;

/**
 * Versions of the backend (cocosoft) and of its interface server (ics). The cocosoft version,
 * a dotted number such as "2.28" or "2.29.2", decides which API features the app uses.
 */
public class Versions implements Serializable {

    private static final long serialVersionUID = -8101185452935452567L;

    private String cocosoft;
    private String ics;

    public Versions(String cocosoft, String ics) {
        this.cocosoft = cocosoft;
        this.ics = ics;
    }

    public String getCocosoft() {
        return cocosoft;
    }

    public String getIcs() {
        return ics;
    }

    private boolean isCocoSoftMin(String version) {
        return GeneralTools.versionCompare(cocosoft, version) >= 0;
    }

    /**
     * Reservations changed within the last seconds can be requested (GetReservations).
     */
    public boolean canGetReservationsWithChangesInLastXSeconds() {
        return isCocoSoftMin("2.24");
    }

    /**
     * Estimates (requests.c2_25) are served instead of the deprecated CostEstimates.
     */
    public boolean hasResourceEstimate() {
        return isCocoSoftMin("2.25");
    }

    /**
     * The map view model (requests.c2_28) is served.
     */
    public boolean hasCorrectMapModelView() {
        return isCocoSoftMin("2.28");
    }

    /**
     * Smart access finishes (requests.c29_2) are accepted.
     */
    public boolean isCocoSoftMin29_2() {
        return isCocoSoftMin("2.29.2");
    }

    /**
     * Auth tokens (requests.c29_3) are served.
     */
    public boolean isCocoSoftMin29_3() {
        return isCocoSoftMin("2.29.3");
    }
}
