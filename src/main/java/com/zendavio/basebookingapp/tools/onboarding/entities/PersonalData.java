/*
 * Holds the nine values entered in the personal data step, all set once by the constructor, with
 * getters only for the name, email address and password. It is Serializable, so the whole object
 * can be written out or passed between components in one piece.
 */
package com.zendavio.basebookingapp.tools.onboarding.entities;

import java.io.Serializable;

/**
 * Payload of the personal data step; also kept on the device to log in once the registration is
 * approved.
 */
public class PersonalData implements Serializable {

    private String firstName;
    private String lastName;
    private String emailAddress;
    private String password;
    private String street;
    private int zip;
    private String city;
    private String state;
    private String country;

    /**
     * Stores every argument as given, without checks; null strings are kept as null.
     */
    public PersonalData(String firstName, String lastName, String emailAddress, String password, String street,
                        int zip, String city, String state, String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.state = state;
        this.country = country;
    }

    /**
     * The address fields (street, zip, city, state, country) have no getters and are reached only
     * through the serialized form of the whole object.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPassword() {
        return password;
    }
}
