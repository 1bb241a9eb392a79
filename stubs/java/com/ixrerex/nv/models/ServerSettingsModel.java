// Stand-in for com.ixrerex.nv.models.ServerSettingsModel of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.models;

import java.util.Collections;

/**
 * Settings sent by the server; by default no countries.
 */
public class ServerSettingsModel {

    private final CountryModel countryModel = new CountryModel(Collections.emptyList());

    public CountryModel getCountryModel() {
        return countryModel;
    }
}
