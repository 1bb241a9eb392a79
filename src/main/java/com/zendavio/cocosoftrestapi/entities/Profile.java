package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents the user profile that contains various data.
 */
public class Profile implements Serializable {

    /**
     * Changing serialVersionUID makes previously serialized profiles unreadable.
     */
    private static final long serialVersionUID = -1918157733640964251L;

    /* The system user. */
    private Systemuser systemuser;

    /* All customers of the user. */
    private List<Customer> customers;

    /* The available number of customers that can be assigned to the user. */
    private Integer availableCustomers;

    /* The person connected with the user. */
    private Person person;

    /* The user settings. */
    private Map<String, String> userSettings;

    /* Current reservations. */
    private ArrayList<Reservation> currentReservations;

    /* Current configuration of the provider. */
    private ProviderConfiguration providerConfiguration;

    /* List of categories. */
    private ArrayList<Category> categories;

    /* Message of the day. */
    private MessageOfTheDay messageOfTheDay;
    
    /* Summary of the overdue payments of the user. */
    private OverduePaymentsSummary overduePaymentsSummary;

    /**
     * Instantiates a new profile.
     */
    public Profile() {
        super();
    }

    /**
     * Gets the system user.
     *
     * @return the system user
     */
    public Systemuser getSystemuser() {
        return systemuser;
    }

    /**
     * Gets all customers of the user.
     *
     * @return all customers of the user
     */
    public List<Customer> getCustomers() {
        return customers;
    }

    /**
     * Gets the available number of customers that can be assigned to the user.
     *
     * @return the available number of customers that can be assigned to the user.
     */
    public Integer getAvailableCustomers() {
        return availableCustomers;
    }

    /**
     * Checks if the user is allowed to connect more customers.
     *
     * @return true, for more allowed customers, otherwise false
     */
    public boolean hasMoreCustomers() {
        // Precondition: customers and availableCustomers are both non-null. A null
        // availableCustomers throws NullPointerException on unboxing. The value acts as a cap on
        // the total count, not as remaining slots. Example: 2 customers with availableCustomers 3
        // gives true, and 3 with 3 gives false.
        return this.getCustomers().size() < availableCustomers.intValue();
    }

    /**
     * Gets the user settings.
     *
     * @return the user settings
     */
    public Map<String, String> getUserSettings() {
        return userSettings;
    }

    public MessageOfTheDay getMessageOfTheDay() {
        return messageOfTheDay;
    }

    /**
     * Gets the person connected to the system user.
     *
     * @return the assigned person
     */
    public Person getPerson() {
        return person;
    }

    /**
     * Gets a list of current reservations.
     *
     * @return a list of current reservations
     */
    public ArrayList<Reservation> getCurrentReservations() {
        return currentReservations;
    }

    /**
     * Gets the current configuration of the provider.
     *
     * @return the current configuration of the provider
     */
    public ProviderConfiguration getProviderConfiguration() {
        return providerConfiguration;
    }

    /**
     * Gets the current categories.
     *
     * @return the current categories
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    public OverduePaymentsSummary getOverduePaymentsSummary() {
        return overduePaymentsSummary;
    }

    @Override
    public String toString() {
        // Every nested object is printed through its own toString, so the output grows with the
        // number of customers, reservations and categories.
        final StringBuffer sb = new StringBuffer("Profile{");
        sb.append("systemuser=").append(systemuser);
        sb.append(", customers=").append(customers);
        sb.append(", availableCustomers=").append(availableCustomers);
        sb.append(", person=").append(person);
        sb.append(", userSettings=").append(userSettings);
        sb.append(", currentReservations=").append(currentReservations);
        sb.append(", providerConfiguration=").append(providerConfiguration);
        sb.append(", categories=").append(categories);
        sb.append(", messageOfTheDay=").append(messageOfTheDay);
        sb.append(", overduePaymentsSummary=").append(overduePaymentsSummary);
        sb.append('}');
        return sb.toString();
    }
}
