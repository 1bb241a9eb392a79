// Stand-in for com.ixrerex.nv.models.SelectionModel of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.models;

import com.ixrerex.nv.data.country.Country;

/**
 * What the user chose during a scan.
 */
public class SelectionModel {

    private boolean verificationRequired;

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public void setSelectedCountry(Country country) {
    }
}
