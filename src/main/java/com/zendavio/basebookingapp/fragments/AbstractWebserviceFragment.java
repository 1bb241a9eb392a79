/*
 * Gives each screen fragment one place to reach its host activity: most methods forward to the
 * AbstractWebserviceActivity returned by getParent, so requests, dialogs, messages, reservations,
 * customer selection, maps and analytics all run through the activity and its state. The fragment
 * itself keeps only the cached parent reference. A few helpers avoid host methods and use static
 * tools instead, for the status bar height, analytics labels and the cached smart access result.
 * Empty or minimal methods such as onLocationPermissionRefused, onCustomerSelected and
 * onLoginSuccessful are hooks for subclasses, and onResume registers the fragment as active when
 * the host is a MainActivity.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.ActivityTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

public abstract class AbstractWebserviceFragment extends Fragment {

    /**
     * Cached host activity, filled on the first getParent call that finds the fragment attached
     * and never reset afterwards.
     */
    private AbstractWebserviceActivity parent;

    /**
     * Returned as AbstractWebserviceActivity; a host of another type fails the cast with
     * ClassCastException on the first call.
     */
    public AbstractWebserviceActivity getParent() {
        // Before attachment getActivity() returns null, so parent stays null and the next call
        // tries again instead of keeping null.
        if(parent == null) {
            parent = (AbstractWebserviceActivity) getActivity();
        }
        return parent;
    }

    public abstract int getMenuItemId();

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume keeps MainActivity's active fragment pointing at the
        // fragment resumed last; other hosts are left alone.
        AbstractWebserviceActivity parent = getParent();
        if(parent instanceof MainActivity) {
            ((MainActivity) parent).setActiveFragment(this);
        }
    }

    /******************************* Auxiliary methods *******************************/

    public boolean isDarkTheme() {
        // Like most methods here this forwards to the host, so it needs the fragment attached:
        // unattached, getParent() returns null and the call throws NullPointerException.
        return getParent().isDarkTheme();
    }

    public boolean isFreeFloatingOnly() {
        return getParent().isFreeFloatingOnly();
    }

    public boolean isTrialPossible() {
        return getParent().isTrialPossible();
    }

    public void openAppInGooglePlay() {
        getParent().openAppInGooglePlay();
    }

    public void sendDefaultMail(String mail) {
        getParent().sendDefaultMail(mail);
    }

    public boolean isMultiprovider() {
        return getParent().isMultiprovider();
    }

    public void openInstalledAppDetails() {
        getParent().openInstalledAppDetails();
    }

    public void logJson(String json) {
        getParent().logJson(json);
    }

    public void log(String message) {
        // Logging failures, including a null parent after detach, are caught and only printed, so
        // a log call never throws to its caller.
        try {
            getParent().log(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void log(Object message) {
        // Same as the String overload, but any exception is dropped without output.
        try {
            getParent().log(message);
        } catch (Exception e) {

        }
    }

    public boolean isDebugging() {
        return getParent().isDebugging();
    }

    public void setLastUIAction(String action) {
        getParent().setLastUIAction(action);
    }

    public void enrichCrashlytics(String key, Object value) {
        getParent().enrichCrashlytics(key, value);
    }

    public String formatDateOnly(Date date) {
        // Both overloads, for java.util.Date and Joda DateTime, use the host's date formatting.
        return getParent().formatDateOnly(date);
    }

    public String formatDateOnly(DateTime date) {
        return getParent().formatDateOnly(date);
    }

    /******************************* Volley *******************************/

    public void addRequestToQueue(Request<?> request) {
        // The fragment holds no request queue of its own; requests are handed to the host.
        getParent().addRequestToQueue(request);
    }

    public VolleySingleton getVolleySingleton() {
        // Exposes the host's VolleySingleton for code that needs more than queuing a request.
        return getParent().getVolleySingleton();
    }

    /******************************* Loading *******************************/

    public void setLoading(boolean loading) {
        getParent().setLoading(loading);
    }

    public void setLoadingView(View loadingView) {
        getParent().setLoadingView(loadingView);
    }

    public void setLoadingView(View loadingView, int idToShow) {
        getParent().setLoadingView(loadingView, idToShow);
    }

    /******************************* Editable views *******************************/

    public void addEditableView(View editableView) {
        // Editable views are registered with and toggled by the host, not tracked by the fragment.
        getParent().addEditableView(editableView);
    }

    public void enableEditableViews(boolean enabled) {
        getParent().enableEditableViews(enabled);
    }

    /******************************* Error handling & notification *******************************/

    public void onError(RequestError error) {
        // Error display is the host's; this fragment adds no handling of its own.
        getParent().onError(error);
    }

    public void showError(int errorResId) {
        getParent().showError(errorResId);
    }

    public void showError(int errorResId, int actionTextResId, View.OnClickListener listener) {
        getParent().showError(errorResId, actionTextResId, listener);
    }

    public void showError(String error) {
        getParent().showError(error);
    }

    public void requestLocationPermission() {
        // The request is made by the host activity, not by the fragment.
        getParent().requestLocationPermission();
    }

    /**
     * Does nothing by default, so a refusal has no effect in the fragment unless a subclass
     * overrides this.
     */
    public void onLocationPermissionRefused() {
        //to override
    }

    public boolean hasLocationPermission() {
        return getParent().hasLocationPermission();
    }

    public void showError(String message, String actionText, View.OnClickListener listener) {
        getParent().showError(message, actionText, listener);
    }

    public void showInfo(int infoResId) {
        getParent().showInfo(infoResId);
    }

    public void showInfo(String infoMessage) {
        getParent().showInfo(infoMessage);
    }

    public void showMessage(String message, short length, AbstractWebserviceActivity.SnackbarStyle style, String actionText, View.OnClickListener listener) {
        getParent().showMessage(message, style, actionText, listener);
    }

    /******************************* Provider data *******************************/

    public Profile getProfile() {
        // Profile, customers, configuration and reservations are all read from and written to the
        // host; the fragment keeps no copy, so every fragment of the same host uses one source.
        return getParent().getProfile();
    }


    public Customer getSelectedCustomer() {
        return getParent().getSelectedCustomer();
    }

    public boolean setSelectedCustomer(Customer customer) {
        return getParent().setSelectedCustomer(customer);
    }

    public ProviderConfiguration getProviderConfiguration() {
        return getParent().getProviderConfiguration();
    }

    public ArrayList<Reservation> getReservations() {
        return getParent().getReservations();
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        getParent().setReservations(reservations);
    }

    public void saveReservation(Reservation reservation) {
        getParent().saveReservation(reservation);
    }

    public void addReservation(Reservation reservation) {
        getParent().addReservation(reservation);
    }

    public void removeReservation(Reservation reservation) {
        getParent().removeReservation(reservation);
    }

    public void sortReservations() {
        getParent().sortReservations();
    }

    /******************************* UI *******************************/

    public void paintIconInView(View v) {
        getParent().paintIconInView(v);
    }

    public void paintInfoBubble(View v) {
        getParent().paintInfoBubble(v);
    }

    public void paintIconInFAB(View fab) {
        getParent().paintIconInFAB(fab);
    }

    public void useSlideUpTransition() {
        getParent().useSlideUpTransition();
    }

    public void useSlideDownTransition() {
        getParent().useSlideDownTransition();
    }

    public void useSlideLeftInTransition() {
        getParent().useSlideLeftInTransition();
    }

    public void useNextTransition() {
        getParent().useNextTransition();
    }

    public void useBackTransition() {
        getParent().useBackTransition();
    }

    public boolean isInTrialMode() {
        return getParent().isInTrialMode();
    }

    public int getStatusBarHeight() {
        // Computed by ActivityTools from the host activity rather than by a host method.
        return ActivityTools.getStatusBarHeight(getParent());
    }

    public String formatRelativeDateTimeSpan(Date date) {
        return getParent().formatRelativeDateTimeSpan(date);
    }

    public String formatMoneyAmount(double amount) {
        // Money formatting is the host's, so amounts use one format across fragments.
        return getParent().formatMoneyAmount(amount);
    }

    public ArrayList<Layer> getLayers() {
        return getParent().getLayers();
    }

    public void onAdditionalContentClicked(AdditionalContent additionalContent) {
        getParent().onAdditionalContentClicked(additionalContent);
    }


    public void onAddInfoClicked(View parentView) {
        getParent().onAddInfoClicked(parentView);
    }

    public void loadImage(ImageView imageView) {
        getParent().loadImage(imageView);
    }

    public void onCircleImageClicked(View view) {
        getParent().onCircleImageClicked(view);
    }

    public String getCallcenterNumber() {
        return getParent().getCallcenterNumber();
    }

    public void onCallcenterButtonClicked() {
        getParent().onCallcenterButtonClicked();
    }

    public void callPhoneNumber(String phoneNumber) {
        getParent().dialPhoneNumber(phoneNumber);
    }

    public void loadGeoFence(Integer geoFenceId) {
        getParent().loadGeoFence(geoFenceId);
    }

    public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer geoFenceId) {
        return getParent().createGeoFencePolygonOptionsForLocation(geoFenceId);
    }

    public void loadGeoFences(HashSet<Integer> geoFenceIds) {
        getParent().loadGeoFences(geoFenceIds);
    }

    public void startDirectionsViaIntent(LatLng position, DirectionsMode mode) {
        getParent().startDirectionsViaIntent(position, mode);
    }

    public void showReservationDetails(Reservation reservation, boolean compactMode, boolean hideHeaderCollapsing,
                                       int index, boolean mapVisibility) {
        getParent().showReservationDetails(reservation, compactMode, hideHeaderCollapsing, index, mapVisibility);
    }

    public void showLoginDialog(Bundle args) {
        getParent().showLoginDialog(args);
    }

    /**
     * Default reaction to a login hides the progress dialog, then the login dialog; an override
     * that skips super must hide both itself.
     */
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        //to override
        hideProgressDialog();
        hideLoginDialog();
    }

    public void hideLoginDialog() {
        getParent().hideLoginDialog();
    }

    public void showProgressDialog(int messageResId) {
        getParent().showProgressDialog(messageResId);
    }

    public void showProgressDialog(String actionTitle) {
        getParent().showProgressDialog(actionTitle);
    }

    public void hideProgressDialog() {
        getParent().hideProgressDialog();
    }

    public CustomerSelectionMode getCustomerSelectionMode() {
        return getParent().getCustomerSelectionMode();
    }

    public void setupCustomerSpinner(Spinner customerSpinner, boolean includeHint, boolean forProfile) {
        // The host fills and wires the given spinner; includeHint and forProfile are passed
        // through unchanged.
        getParent().setupCustomerSpinner(customerSpinner, includeHint, forProfile);
    }

    public void openMailApp(String feedbackEmailAdress) {
        getParent().openMailApp(feedbackEmailAdress);
    }

    public void openMailApp(String feedbackEmailAdress, String subject, String body) {
        getParent().openMailApp(feedbackEmailAdress, subject, body);
    }

    /**
     * The default ignores the selection, so a fragment sees customer changes only if it overrides
     * this.
     */
    public void onCustomerSelected(Customer currentCustomer) {
        // to be overridden
    }

    public void openURL(String url) {
        getParent().openURL(url);
    }

    public void openURLInternal(String url, String title) {
        getParent().openURLInternal(url, title);
    }

    public void showCustomerSelectionActivity(boolean changeForProfile) {
        getParent().showCustomerSelectionActivity(changeForProfile);
    }

    public RequestParameter getRequestParameter() {
        return getParent().getRequestParameter();
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return getParent().getRuntimeConfiguration();
    }

    public SecurePreferences getSecurePreferences() {
        // Secure preferences are the host's instance; the fragment opens none of its own.
        return getParent().getSecurePreferences();
    }

    public void showEstimateDialog(CostEstimate costEstimate) {
        getParent().showEstimateDialog(costEstimate);
    }

    public void showPriceInfoDialog(PriceInfo priceInfo, Integer plannedDistance) {
        getParent().showPriceInfoDialog(priceInfo, plannedDistance);
    }

    public void showInfoDialog(String title, String message) {
        getParent().showInfoDialog(title, message);
    }

    public void showInfoDialog(String message) {
        getParent().showInfoDialog(message);
    }

    public MapLayout getMapLayout() {
        return getParent().getMapLayout();
    }

    public void trackEvent(AnalyticsUXAction action, ClusterItem item, int itemPosition) {
        // This cluster-item overload maps to the host's trackClusterItemEvent, distinct from the
        // category/action/label overload below.
        getParent().trackClusterItemEvent(action, item, itemPosition);
    }

    public String getMapElementEventLabelString(MapElement mapElement, int itemPosition) {
        // The map element label also embeds the base URL from the runtime configuration's general
        // section, which needs the host; the layer element label below does not.
        return AnalyticsTools.getMapElementEventLabelString(mapElement, itemPosition,
                getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl());
    }

    public String getLayerElementEventLabelString(LayerElement layerElement, int itemPosition) {
        return AnalyticsTools.getLayerElementEventLabelString(layerElement, itemPosition);
    }

    public void trackEvent(String category, String action, String label) {
        getParent().trackEvent(category, action, label);
    }

    public void trackUXEvent(AnalyticsUXAction action) {
        getParent().trackUXEvent(action);
    }

    public void trackUXEvent(AnalyticsUXAction action, String label) {
        getParent().trackUXEvent(action, label);
    }

    @NonNull
    public Point getScreenSize() {
        // Declared non-null, relying on the host's getScreenSize to return a value.
        return getParent().getScreenSize();
    }

    public void applyStyleToGoogleMapIfPresent(GoogleMap googleMap) {
        getParent().applyStyleToGoogleMapIfPresent(googleMap);
    }

    public SmartAccessCommandResult loadLastSmartAccessCommandResult(Reservation reservation) {
        // Reads the static cache directly, so unlike most helpers here it does not touch getParent
        // and works while the fragment is detached.
        return CacheAdapter.loadLastSmartAccessCommandResult(reservation);
    }

    /**
     * Defaults to an empty name; AbstractMainFragment makes it abstract for its subclasses.
     */
    public String getName() {
        //to override
        return "";
    }

    @NonNull
    public String getAnalyticsLabelForBoolean(boolean visibility) {
        // Needs no host, so it can be used before attachment.
        return visibility ? "on" : "off";
    }
}
