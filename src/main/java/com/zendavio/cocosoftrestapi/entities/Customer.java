/*
 * Holds a customer with its state, type, drivers and preselected driver id. Only the two
 * constructors set fields here, and equals and hashCode both depend on the id alone.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.CustomerType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A customer (account) the logged in user may book for. Equality and hashing use only the id.
 */
public class Customer implements Serializable {

    private static final long serialVersionUID = -5464815021693532795L;

    private int id;
    private String name;
    private CustomerState state;
    private CustomerType type;
    private ArrayList<Driver> drivers;
    private String mainDriverId;

    public Customer() {
    }

    /**
     * Leaves state, type, drivers and mainDriverId null.
     */
    public Customer(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CustomerState getState() {
        return state;
    }

    public CustomerType getType() {
        return type;
    }

    public ArrayList<Driver> getDrivers() {
        // Returns the held list itself, or null when it was never set.
        return drivers;
    }

    /**
     * Id of the driver preselected for this customer, or null.
     */
    public String getMainDriverId() {
        return mainDriverId;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which keeps hash sets and maps consistent with equals.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // Only the id counts: new Customer(5, "A") equals new Customer(5, "B"). The getClass check
        // keeps a subclass instance from ever equalling a Customer.
        return id == ((Customer) obj).id;
    }
}
