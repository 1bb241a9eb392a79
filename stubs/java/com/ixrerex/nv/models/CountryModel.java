// Stand-in for com.ixrerex.nv.models.CountryModel of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.models;

import com.ixrerex.nv.data.country.Country;
import com.ixrerex.nv.data.document.NVDocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The countries the server offers.
 */
public class CountryModel {

    private final List<Country> countries;

    public CountryModel(List<Country> countries) {
        this.countries = new ArrayList<>(countries);
    }

    /**
     * @return a new list of the countries offering at least one of the supported document types
     * (all countries when supportedDocumentTypes is null); the other arguments do not narrow it
     */
    public List<Country> getCountriesFor(boolean verificationRequired, boolean dataExtractionOnMobileOnly,
                                         List<NVDocumentType> supportedDocumentTypes, String documentVariant) {
        List<Country> result = new ArrayList<>();
        for (Country country : countries) {
            if (supportedDocumentTypes == null || !Collections.disjoint(country.getDocumentTypes(), supportedDocumentTypes)) {
                result.add(country);
            }
        }
        return result;
    }
}
