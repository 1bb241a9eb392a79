// Stand-in for com.ixrerex.nv.data.country.Country of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.data.country;

import com.ixrerex.nv.data.document.NVDocumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * A country and the document types that can be scanned for it. Countries sort by name.
 */
public class Country implements Comparable<Country> {

    private final String name;
    private final List<NVDocumentType> documentTypes;

    public Country(String name, List<NVDocumentType> documentTypes) {
        this.name = name;
        this.documentTypes = new ArrayList<>(documentTypes);
    }

    public List<NVDocumentType> getDocumentTypes() {
        return new ArrayList<>(documentTypes);
    }

    @Override
    public int compareTo(Country other) {
        return name.compareTo(other.name);
    }
}
