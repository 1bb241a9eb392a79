// Stand-in for com.ixrerex.nv.models.MerchantSettingsModel of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.models;

import com.ixrerex.nv.data.document.NVDocumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The merchant's settings; by default every document type and no variant.
 */
public class MerchantSettingsModel {

    private final boolean dataExtractionOnMobileOnly = false;
    private final List<NVDocumentType> supportedDocumentTypes = Arrays.asList(NVDocumentType.values());
    private final String documentVariant = null;

    public boolean isDataExtractionOnMobileOnly() {
        return dataExtractionOnMobileOnly;
    }

    public List<NVDocumentType> getSupportedDocumentTypes() {
        return new ArrayList<>(supportedDocumentTypes);
    }

    public String getDocumentVariant() {
        return documentVariant;
    }
}
