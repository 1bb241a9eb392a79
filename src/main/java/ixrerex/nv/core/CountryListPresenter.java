/*
 * Loads the server, merchant and selection settings when the presenter is created, and offers a
 * sorted country list filtered by those settings. It records the chosen country in the selection
 * model and writes that model back when the presenter stops.
 */
package ixrerex.nv.core;

import com.ixrerex.core.mvp.presenter.Presenter;
import com.ixrerex.nv.data.country.Country;
import com.ixrerex.nv.models.MerchantSettingsModel;
import com.ixrerex.nv.models.SelectionModel;
import com.ixrerex.nv.models.ServerSettingsModel;
import com.ixrerex.nv.view.interactors.CountryListView;
import com.ixrerex.persistence.DataAccess;

import java.util.Collections;
import java.util.List;

public class CountryListPresenter extends Presenter<CountryListView> {

    private ServerSettingsModel serverSettings;
    private SelectionModel selection;
    private MerchantSettingsModel merchantSettings;

    @Override
    protected void onCreate() {
        super.onCreate();
        // getCountries and selectCountry read these fields, so onCreate must run before either is
        // called.
        serverSettings = DataAccess.load(getView().getContext(), ServerSettingsModel.class);
        merchantSettings = DataAccess.load(getView().getContext(), MerchantSettingsModel.class);
        selection = DataAccess.load(getView().getContext(), SelectionModel.class);
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
        // Only the selection is persisted, so a country set through selectCountry reaches storage
        // here rather than when it is chosen.
        DataAccess.update(getView().getContext(), SelectionModel.class, selection);
    }

    public List<Country> getCountries() {
        // Mobile-only extraction is passed as true only when verification is not required and the
        // merchant setting enables it.
        List<Country> countries = serverSettings.getCountryModel().getCountriesFor(selection.isVerificationRequired(), !selection.isVerificationRequired() && merchantSettings.isDataExtractionOnMobileOnly(), merchantSettings.getSupportedDocumentTypes(), merchantSettings.getDocumentVariant());
        // Sorts the returned list in place by Country's natural ordering.
        Collections.sort(countries);
        return countries;
    }

    public void selectCountry(Country country) {
        selection.setSelectedCountry(country);
    }

}
