/*
 * Holds the provider's contact data, read through getters, and each has-method tells whether a
 * value is worth showing. Text values are checked through has, the address only through a null
 * check.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Contact data of the provider. A value counts as present when it is non-null and not empty.
 */
public class ContactInformation implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after class changes that would
     * alter the computed id; a mismatch makes deserialization fail.
     */
    private static final long serialVersionUID = -2622950427213386001L;

    private String phoneNumber;
    private String phoneName;
    private Address address;
    private String businessHours;
    private String website;
    private String emailAddress;

    /**
     * Null and "" count as absent, while a string of spaces such as " " counts as present.
     */
    private static boolean has(String value) {
        return value != null && !value.isEmpty();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasPhoneNumber() {
        return has(phoneNumber);
    }

    public String getPhoneName() {
        return phoneName;
    }

    public boolean hasPhoneName() {
        return has(phoneName);
    }

    public Address getAddress() {
        return address;
    }

    public boolean hasAddress() {
        // Only checks for null, so an address whose street, zip code and city are all null still
        // counts as present.
        return address != null;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public boolean hasBusinessHours() {
        return has(businessHours);
    }

    public String getWebsite() {
        return website;
    }

    public boolean hasWebsite() {
        return has(website);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean hasEmailAddress() {
        return has(emailAddress);
    }

    /**
     * Postal address of the provider.
     */
    public static class Address implements Serializable {

        private static final long serialVersionUID = 4520470120372617352L;

        private String street;
        private String zipCode;
        private String city;

        public String getStreet() {
            return street;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getCity() {
            return city;
        }
    }
}
