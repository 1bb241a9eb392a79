// Stand-in for com.ixrerex.nv.view.interactors.CountryListView of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.view.interactors;

import android.content.Context;

/**
 * The screen listing the countries to choose from.
 */
public interface CountryListView {
    Context getContext();
}
