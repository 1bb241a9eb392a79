/*
 * Holds one smartcard's identifiers: an id, a name, two serial numbers, a user number with a
 * one-character extension and an organisation id. It can be built empty or fully through the
 * constructor and has no setters afterwards. Equality and hashing depend only on id.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Smartcard implements Serializable {

    private static final long serialVersionUID = 7841307410095452582L;

    private int id;

    private String name;

    /**
     * The serial numbers and the user number are long, so values beyond the int range fit.
     */
    private long cocosSerialnumber;

    private long electronicalSerialnumber;

    private long userNumber;

    private char userExtension;

    private int organisationId;

    /**
     * Leaves every field at its default: 0 for the numbers, null for name and the char zero for
     * userExtension.
     */
    public Smartcard() {
    }

    public Smartcard(int id, String name, long cocosSerialnumber, long electronicalSerialnumber, long userNumber, char userExtension, int organisationId) {
        super();
        this.id = id;
        this.name = name;
        this.cocosSerialnumber = cocosSerialnumber;
        this.electronicalSerialnumber = electronicalSerialnumber;
        this.userNumber = userNumber;
        this.userExtension = userExtension;
        this.organisationId = organisationId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCocosSerialnumber() {
        return cocosSerialnumber;
    }

    public long getElectronicalSerialnumber() {
        return electronicalSerialnumber;
    }

    public long getUserNumber() {
        return userNumber;
    }

    public char getUserExtension() {
        return userExtension;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    /**
     * Hash is 31 + id, so id 3 gives 34; equals likewise compares only id, and its exact class
     * check keeps subclasses unequal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Smartcard other = (Smartcard) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Smartcard [id=" + id + ", name=" + name + ", cocosSerialnumber=" + cocosSerialnumber + ", electronicalSerialnumber=" + electronicalSerialnumber + ", userNumber=" + userNumber + ", userExtension=" + userExtension + ", organisationId=" + organisationId + "]";
    }

}
