/*
 * Carries one category's estimated costs as sent by the server, read only through getters, and is
 * marked deprecated.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Estimated costs of a reservation for one category (amounts in the provider's currency).
 */
@Deprecated
public class CostEstimate implements Serializable {

    private static final long serialVersionUID = -3093563417573788113L;

    /**
     * Stored as received; nothing here checks that it equals timeCost + kmCost + fees.
     */
    private double total;
    private double timeCost;
    private double kmCost;
    private double fees;
    private int kmInklusive;

    public double getTotal() {
        return total;
    }

    public double getTimeCost() {
        return timeCost;
    }

    public double getKmCost() {
        return kmCost;
    }

    public double getFees() {
        return fees;
    }

    public int getKmInklusive() {
        return kmInklusive;
    }
}
