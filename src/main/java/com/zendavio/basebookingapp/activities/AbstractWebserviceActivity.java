/*
 * Gives the app's screens a shared base for calling the booking REST API through a common Volley
 * queue and for reading and writing state kept in CacheAdapter, such as configurations, profile,
 * selected customer, reservations, geofences and question definitions, with a few values memoized
 * per instance. Request failures funnel into onError, which picks one snackbar message, while
 * no-op hooks such as onBaseInitialized, onCustomerSelected, onGeoFencesReady and
 * onSmartAccessFinishSent let subclasses react to results. Lifecycle order matters: onCreate
 * applies the theme and builds the push receiver, onResume registers it and runs one-time view
 * setup, onPause unregisters it, and finish and onDestroy cancel this activity's queued requests.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.activities.TrackingActivity;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.exceptions.NoAppFoundException;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.analytics.AnalyticsCategory;
import com.zendavio.basebookingapp.analytics.AnalyticsReservationAction;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.EstimateDialogFragment;
import com.zendavio.basebookingapp.fragments.ImageDialogFragment;
import com.zendavio.basebookingapp.fragments.LoginDialogFragment;
import com.zendavio.basebookingapp.fragments.PriceInfoDialogFragment;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.ActionErrorMessage;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.CocosoftInternalErrorException;
import com.zendavio.basebookingapp.tools.Connectivity;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.basebookingapp.tools.SlowRequestException;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.chrome_tabs.CustomTabActivityHelper;
import com.zendavio.basebookingapp.tools.chrome_tabs.WebviewFallback;
import com.zendavio.basebookingapp.tools.push.PresentationType;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.geojson.Feature;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.GetGeoFences;
import com.zendavio.cocosoftrestapi.requests.GetQuestionDefinitions;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.requests.c29_2.PutSmartAccessFinish;
import com.zendavio.cocosoftrestapi.requests.c29_3.GetAuthToken;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public abstract class AbstractWebserviceActivity extends TrackingActivity implements RequestCaller, CustomTabActivityHelper.ConnectionCallback {

    /**
     * Sentinel id for the synthetic "all customers" entry that setupCustomerSpinner puts at
     * position 0; subclasses can compare a selected customer's id with it to recognise that entry.
     */
    public static final int ALL_CUSTOMERS_CUSTOMER_ID = -1;

    /**
     * Request codes matched in onActivityResult: the first together with
     * QuestionFragment.ANSWERS_SENT, the second together with
     * CustomerSelectionActivity.RESULT_CUSTOMER_SELECTED.
     */
    private static final int REQUEST_ANSWER_QUESTIONS = 1667;
    private static final int REQUEST_CODE_CUSTOMER_SELECTION = 6666;

    private static final String SCHEME = "package";

    /**
     * Maximum number of customers to be displayed in the spinner. For more customers, an activity is used.
     */
    private static final Integer CUSTOMER_SPINNER_MAX = 5;

    /**
     * Static, so changing it affects every activity in the process; while true,
     * openAdditionalContentURL sends every item to a custom tab and ignores the item's opening and
     * camera modes.
     */
    public static boolean useChromeCustomTabs = true;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so this activity
     * handles push broadcasts only while it is resumed.
     */
    private BroadcastReceiver pushReceiver;

    /**
     * Memoized copies of the cached configurations, filled lazily by their getters on first use.
     */
    private ProviderConfiguration providerConfiguration;
    private RuntimeConfiguration runtimeConfiguration;

    /**
     * Filled once by getLayers; holds an empty list when the layers JSON is absent or fails to
     * parse.
     */
    private ArrayList<Layer> layers;

    /**
     * Set in onLoginSuccessful from the cached request parameter and written back to the cache;
     * getRequestParameter itself reads the cache, not this field.
     */
    private RequestParameter requestParameter;

    /**
     * Resolved lazily through getVolleySingleton; all queuing and cancelling of requests in this
     * class goes through it.
     */
    private VolleySingleton volleySingleton;

    /**
     * Last login dialog reported through onLoginSuccessful, kept so hideLoginDialog can dismiss it
     * later.
     */
    private LoginDialogFragment loginDialogFragment;

    /**
     * Whether the additional information text view is expanded
     */
    private boolean addInfoExpanded;

    private static final int REQUEST_CODE_FINE_LOCATION = 2;
    private HashSet<Polygon> geoFences = new HashSet<>();
    /**
     * Guards the one-time view setup in onResume; onCreate resets it, so a recreated activity runs
     * that setup again.
     */
    private boolean baseInitialized = false;

    /**
     * Static variant for callers that only hold an activity; it takes the window token of the
     * decor view, so it also works when no view has focus, unlike the private hideKeyboard below.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            if(activity.getWindow() != null) {
                if (activity.getWindow().getDecorView() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }

    }

    public HashSet<Polygon> getGeoFences() {
        return geoFences;
    }

    /**
     * Check if cocosoft server only supports free floating business mode.
     * @return True if free floating mode is only FreeFloatingOnly, false otherwise.
     */
    public boolean isFreeFloatingOnly() {
        return getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
    }

    /**
     * Builds a countdown text from one of two format resources, chosen by whether the moment lies
     * in the future or past, filled with the span from getAbbreviatedTimeSpan and the moment
     * itself. The moment is shown as time only when it falls on today and as date plus time
     * otherwise. Span and direction are measured against the current clock, so the text has to be
     * rebuilt to stay current.
     */
    public String formatRelativeDateTimeSpan(Date untilUtc) {
        DateTime dateTime = new DateTime(untilUtc);
        String timeString = DateFormat.getTimeFormat(this).format(untilUtc);
        String suffix;
        if(DateUtils.isToday(untilUtc.getTime())) {
            suffix = timeString;
        }
        else {
            suffix = DateFormat.getDateFormat(this).format(untilUtc) + " " + timeString;
        }

        int reservation_time_countdown_format;
        if(dateTime.isAfterNow()) {
            reservation_time_countdown_format = R.string.reservation_time_countdown_format_future;
        }
        else {
            reservation_time_countdown_format = R.string.reservation_time_countdown_format_past;
        }
        String dateString = Tools.messageFormat(getString(reservation_time_countdown_format), getAbbreviatedTimeSpan(untilUtc.getTime()), suffix);
        return dateString;
    }

    /**
     * Only exactly 1 takes the singular resource; 0 and every other value take the plural one,
     * e.g. 0 gives the plural unit.
     */
    public String formatDigitInUnit(int digit, @StringRes int pluralUnit, @StringRes int singularUnit) {
        if(digit == 1)
            return digit + " " + getString(singularUnit);
        else {
            return digit + " " + getString(pluralUnit);
        }
    }

    /**
     * Splits the absolute distance between now and the timestamp into whole days, hours and
     * minutes, dropping a day or hour part that is zero but always adding the minute part.
     * Example: 93,900,000 ms gives 1 day, leaving 7,500,000 ms, then 2 hours, leaving 300,000 ms,
     * then 5 minutes. Under one minute the result is 0 with the minute unit; seconds are
     * truncated, and past and future give the same text because of Math.abs.
     */
    public String getAbbreviatedTimeSpan(long timestamp) {
        long duration = Math.abs(System.currentTimeMillis() - timestamp);
        long day = 24 * 60 * 60 * 1000;
        long hour = 60 * 60 * 1000;
        long minute = 60 * 1000;
        String result = "";
        if(duration >= day) {
            result += formatDigitInUnit((int) (duration / day), R.string.days, R.string.day);
            duration = duration % day;
            result += " ";
        }
        if(duration >= hour) {
            result += formatDigitInUnit((int) (duration / hour), R.string.hours, R.string.hour);
            duration = duration % hour;
            result += " ";
        }
        // The minute part is appended without a trailing space, so the result never ends in a
        // space even when days and hours were added.
        result += formatDigitInUnit((int)(duration / minute), R.string.minutes, R.string.minutes);
        return result;
    }

    /**
     * Read from CacheAdapter on first call and then kept for the life of this activity instance,
     * so later cache updates are not seen through this getter.
     */
    public RuntimeConfiguration getRuntimeConfiguration() {
        if(runtimeConfiguration == null) {
            runtimeConfiguration = CacheAdapter.getRuntimeConfiguration(this);
        }
        return runtimeConfiguration;
    }

    /**
     * Not memoized: each call reads CacheAdapter, so a login stored by onLoginSuccessful shows up
     * at once.
     */
    @Override
    public RequestParameter getRequestParameter() {
        return CacheAdapter.getRequestParameter(this);
    }

    public MapLayout getMapLayout() {
        return CacheAdapter.getMapLayout(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Priority 2 only matters for ordered broadcasts: this receiver then runs before
        // lower-priority ones and can stop the broadcast with abortBroadcast.
        IntentFilter filter = new IntentFilter("com.zendavio.bookingapp.GOT_PUSH");
        filter.setPriority(2);
        registerInternalReceiver(pushReceiver, filter);

        // First resume after onCreate only: every EditText and Button under base_layout is handed
        // to addEditableView, and base_progress_view, when the layout has one, is registered as
        // loading view with its current visibility.
        if(!baseInitialized) {
            View view = findViewById(R.id.base_layout);
            if(view != null && view instanceof ViewGroup) {
                findAndAddEditableViews((ViewGroup) view);
            }
            View progressView = findViewById(R.id.base_progress_view);
            if(progressView != null) {
                setLoadingView(progressView, progressView.getVisibility());
            }
        }

        // onBaseInitialized runs after that registration, so subclasses can rely on it; the flag
        // is set only after the hook returns, so an exception in the hook leaves it false and the
        // setup repeats on the next resume.
        if(!baseInitialized) {
            onBaseInitialized();
            baseInitialized = true;
        }
    }

    /**
     * Tracks a UX event for a map element or layer element.
     * @param list_position Position of the cluster item in a list.
     */
    public final void trackClusterItemEvent(AnalyticsUXAction event, ClusterItem clusterItem, int list_position) {
        // The two type checks are independent; an item that is neither a MapElement nor a
        // LayerElement is not tracked at all. Map element labels also carry the configured base
        // URL and the list position.
        if(clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement) clusterItem;
            trackEvent(AnalyticsCategory.UX.name(), event.name(), AnalyticsTools.getMapElementEventLabelString(mapElement, list_position, getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl()));
        }
        if(clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) clusterItem;
            trackEvent(AnalyticsCategory.UX.name(), event.name(), AnalyticsTools.getLayerElementEventLabelString(layerElement, list_position));
        }
    }

    /**
     * Final and catching every Exception, so a failure inside analytics tracking is printed and
     * never reaches the calling UI code.
     */
    @Override
    public final void trackEvent(String category, String action, String label) {
        try {
            super.trackEvent(category, action, label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean useAnalytics() {
        return CacheAdapter.getUseAnalytics();
    }

    /**
     * Called once from onResume after the base views are registered; subclasses put setup here
     * that depends on that registration.
     */
    protected abstract void onBaseInitialized();

    /**
     * Dark when the background color resource counts as dark per GeneralTools; onCreate and
     * getDialogStyle both choose their styles from this result.
     */
    public boolean isDarkTheme() {
        return GeneralTools.isColorDark(getResources().getColor(R.color.background));
    }

    @Override
    public int getDialogStyle() {
        return isDarkTheme() ? R.style.AppTheme_Dark_Dialog : R.style.AppTheme_Dialog;
    }

    /**
     * Returns a full descriptive name of the version, consisting of the app version, the REST API version and the base app version.
     */
    public String getCompleteVersionName() {
        // Shape of the result: the app version, then in parentheses the REST version string
        // resource and the base app version joined by a hyphen.
        return getVersionName() + " (" + getString(R.string.rest_version_name) + "-" + Tools.getBaseAppVersion(this) + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and action bar are built
        // with it; dark or light follows the background color, and every style type other than
        // normal gets the NoActionBar variant.
        if(isDarkTheme()) {
            if(getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme_Dark);
            }
            else {
                setTheme(R.style.AppTheme_Dark_NoActionBar);
            }
        }
        else {
            if(getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme);
            }
            else {
                setTheme(R.style.AppTheme_NoActionBar);
            }
        }
        super.onCreate(savedInstanceState);

        baseInitialized = false;

        // Nammu needs the activity before any askForPermission call; the answers come back through
        // onRequestPermissionsResult, which forwards them to it.
        Nammu.init(this);
        ActionBar actionBar = getSupportActionBar();

        // The back arrow is tinted with the action bar text color; the matching tap handling lives
        // in onOptionsItemSelected, which is also gated by useHomeAsBack.
        if(useHomeAsBack() && actionBar != null) {
            Drawable indicator = getResources().getDrawable(R.drawable.ic_arrow_back);
            int color = getResources().getColor(R.color.actionbar_text);
            if (indicator != null) {
                indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(indicator);
        }

        // Any exception while adding the version to crash reports is swallowed, so crash-report
        // setup cannot stop the activity from being created.
        try {
            if(useCrashlytics()) {
                enrichCrashlytics("version", getCompleteVersionName());
            }

        } catch (Exception e) {

        }

        // Reads the bundle stored under "message" and hands it to onPushMessageReceived;
        // abortBroadcast then keeps lower-priority receivers of an ordered broadcast from getting
        // the same push.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle message = intent.getBundleExtra("message");
                onPushMessageReceived(message);
                abortBroadcast();
            }
        };
    }

    public VolleySingleton getVolleySingleton() {
        if(volleySingleton == null) {
            volleySingleton = VolleySingleton.getInstance();
        }
        return volleySingleton;
    }

    public boolean shouldLogNetwork() {
        return getResources().getBoolean(R.bool.logging);
    }

    /**
     * The activity itself is passed with the request, and the same object is later handed to
     * cancelRequests in finish, onDestroy and onLoginSuccessful.
     */
    public void addRequestToQueue(Request<?> request) {
        if(shouldLogNetwork()) {
            log("addRequestToQueue " + request.getUrl());
        }
        getVolleySingleton().addRequestToQueue(request, this);
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled so their callbacks are not delivered to a destroyed
        // activity; an IllegalStateException from the queue is ignored, and progress dialog and
        // loading state are cleared before the base class tears down.
        try {
            getVolleySingleton().cancelRequests(this);
        }
        catch (IllegalStateException e) {

        }
        hideProgressDialog();
        setLoading(false);
        super.onDestroy();
    }

    public enum SnackbarStyle {
        Info, Error;
    }

    /**
     * Depth-first walk of the view tree: EditText and Button children are registered and not
     * searched further, any other ViewGroup is descended into, and plain views are skipped.
     */
    private void findAndAddEditableViews(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if(child instanceof EditText || child instanceof Button) {
                addEditableView(child);
            }
            else if (child instanceof ViewGroup) {
                findAndAddEditableViews((ViewGroup) child);
            }
        }
    }

    public void showError(int id) {
        showError(getString(id));
    }

    /**
     * The text is parsed as an ActionErrorMessage; only when both a URL and a URL title are
     * present does the snackbar show the parsed message with an action that opens the URL,
     * otherwise the unparsed text is shown as given.
     */
    public void showError(final String errorMessage) {
        final ActionErrorMessage actionErrorMessage = ActionErrorMessage.fromString(errorMessage);

        String message;
        String actionTitle = null;
        View.OnClickListener onClickListener = null;

        if(actionErrorMessage.getUrl().isEmpty() || actionErrorMessage.getUrlTitle().isEmpty()) {
            message = errorMessage;
        }
        else {
            message = actionErrorMessage.getMessage();
            actionTitle = actionErrorMessage.getUrlTitle();
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(actionErrorMessage.getUrl());
                }
            };
        }
        showMessage(message, SnackbarStyle.Error, actionTitle, onClickListener);
    }

    public void showError(int errorMessage, int actionTitle, View.OnClickListener onClickListener) {
        showError(getString(errorMessage), getString(actionTitle), onClickListener);
    }

    /**
     * Clears progress and loading state first, then shows exactly one message, checked in this
     * order: HTTP 401, HTTP 500 or above (also logged to crash reports), a server error body, a
     * Volley error without response, a Volley error with any other status, and finally a generic
     * error.
     */
    public void onError(RequestError requestError) {
        hideProgressDialog();
        setLoading(false);

        // Any exception here, such as a missing Volley error or network response, just skips the
        // two status-code checks and falls through to the rules below.
        try {
            if (requestError.getVolleyError().networkResponse.statusCode == 401) {
                showError(R.string.error_unauthorized);
                return;
            } else if (requestError.getVolleyError().networkResponse.statusCode >= 500) {
                showError(R.string.error_message_cocosoft_internal_server_error);
                logCocosoftError(requestError);
                return;
            }
        } catch (Exception e) {

        }

        if(requestError.getCocosoftErrorResponse() != null) {
            // The server's success code is mapped to a string resource; -1 means there is no
            // mapping, and then the server's message text or, when that is null, the raw code is
            // shown.
            int errorId = Tools.getMessageResIdForSuccesscode(this, requestError.getCocosoftErrorResponse().getSuccessCode());
            if(errorId != -1) {
                showError(errorId);
            }
            else {
                String message = requestError.getCocosoftErrorResponse().getMessage();
                if(message != null) {
                    showError(message);
                }
                else {
                    showError("Unknown success code: " + requestError.getCocosoftErrorResponse().getSuccessCode());
                }
            }
        }
        else if(requestError.getVolleyError() != null) {
            VolleyError volleyError = requestError.getVolleyError();
            // No network response means no HTTP answer arrived: while the device is online this is
            // shown as a timeout, otherwise as the no-connection error with a settings action.
            if(volleyError.networkResponse == null) {
                if(GeneralTools.isOnline(this)) {
                    showError(R.string.error_message_cocosoft_timeout);
                }
                else {
                    showNoInternetConnectionError();
                }
            }
            else {
                showError(Tools.messageFormat(getString(R.string.error_unknown_network_response), volleyError.networkResponse.statusCode));
            }
        }
        else {
            showError(getString(R.string.error_unknown));
        }
    }

    /**
     * The snackbar action opens the system settings screen so the user can turn on a connection.
     */
    public void showNoInternetConnectionError() {
        showError(R.string.error_no_internet_connection_message, R.string.error_no_internet_connection_action_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Unlike the static variant, this does nothing when no view has focus.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Attaches the request URL, the method and every response header as custom crash-report keys,
     * then records one non-fatal report with method, URL and status code. Any exception on the
     * way, for example a missing network response, ends the logging silently.
     */
    public void logCocosoftError(RequestError requestError) {
        try {
            log("start logging cocosoft error!");
            NetworkResponse response = requestError.getVolleyError().networkResponse;

            enrichCrashlytics("invers-url", requestError.getUrl());
            enrichCrashlytics("invers-method", requestError.getMethod());

            for (Map.Entry<String, String> entry: response.headers.entrySet()) {
                enrichCrashlytics(entry.getKey(), entry.getValue());
            }
            logCocosoftError(requestError.getMethod() + " on " + requestError.getUrl() + " returned " + response.statusCode);
        } catch (Exception e) {

        }
    }

    /**
     * The local log line is always written; the non-fatal report is sent only when crash reporting
     * is enabled, initialising Fabric first when needed.
     */
    public void logCocosoftError(String error) {
        log("CocosoftError: " + error);
        if(useCrashlytics()) {
            initCrashlyticsIfNecessary();
            Crashlytics.logException(new CocosoftInternalErrorException(error));
        }
    }

    public void showError(String errorMessage, String actionError, View.OnClickListener onClickListener) {
        showMessage(errorMessage, SnackbarStyle.Error, actionError, onClickListener);
    }

    public void showInfo(int infoId) {
        showInfo(getString(infoId));
    }

    public void showInfo(String info) {
        showMessage(info, SnackbarStyle.Info, null, null);
    }

    /**
     * The keyboard is hidden first so it does not cover the snackbar, which is attached to the
     * content view and uses LENGTH_LONG. The action button appears only when both title and
     * listener are given, and the colors come from the error or info color resources.
     */
    public void showMessage(String message, SnackbarStyle style, String actionTitle, View.OnClickListener onClickListener) {
        hideKeyboard();
        View decorView = getWindow().getDecorView().findViewById(android.R.id.content);
        final Snackbar snackbar = Snackbar.make(decorView, message, Snackbar.LENGTH_LONG);
        switch (style) {
            case Error:
                snackbar.setActionTextColor(getResources().getColor(R.color.error_text));
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.error_back));
                break;
            case Info:
                snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_info_text));
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_info_back));
                break;
        }
        if(actionTitle != null && onClickListener != null) {
            snackbar.setAction(actionTitle, onClickListener);
        }
        //Allow immediate suppressing of snackbar when clicked
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public Profile getProfile() {
        return CacheAdapter.getProfile(this);
    }

    /**
     * Removes deleted customers from the list returned by profile.getCustomers before the profile
     * is handed to the cache.
     */
    public void setProfile(Profile profile) {
        removeDeletedCustomersFromList(profile, profile.getCustomers());
        CacheAdapter.setProfile(this, profile);
    }

    /**
     * Deleted entries are collected first and removed afterwards, because removing inside the
     * for-each loop over the same list would throw ConcurrentModificationException. One report is
     * logged per call, not per deleted customer, and a failure while building its text is ignored.
     */
    public void removeDeletedCustomersFromList(Profile profile, List<Customer> customers) {
        ArrayList<Customer> deleted = new ArrayList<>();
        for (Customer customer : customers) {
            if(customer.getState() == CustomerState.Deleted) {
                deleted.add(customer);
            }
        }
        if(!deleted.isEmpty()) {
            try {
                logCocosoftError("Found deleted customer, systemuserId: " + profile.getSystemuser().getId());
            } catch (Exception e) {

            }
        }
        customers.removeAll(deleted);
    }

    public Customer getSelectedCustomer() {
        return CacheAdapter.getSelectedCustomer(this);
    }

    /**
     * Returns true when nothing was selected before or the new customer differs by equals. The
     * customer is stored both in the cache and, as default customer id, in the secure preferences,
     * even when the selection is unchanged.
     */
    public boolean setSelectedCustomer(Customer customer) {
        enrichCrashlytics("lastUsedCustomerId", customer.getId());

        boolean isChange = true;
        Customer selectedCustomer = getSelectedCustomer();
        if(selectedCustomer != null) {
            isChange = !selectedCustomer.equals(customer);
        }

        CacheAdapter.setSelectedCustomer(this, customer);
        PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), customer.getId());

        return isChange;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hides the keyboard when a finger lifts or moves outside the focused EditText; focused
        // views whose class is in android.webkit are left alone. The raw screen point is shifted
        // into the view's parent coordinates and compared with its bounds: a view at screen x 100
        // with left 20 and a touch at raw x 90 gives x = 90 + 20 - 100 = 10, which is left of 20,
        // so the keyboard is hidden.
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.") ) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                hideKeyboard(this);
        }
        // The event is passed on in every case, so closing the keyboard does not swallow the
        // touch.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Memoized like getRuntimeConfiguration; the result can be null when nothing is cached, which
     * getCallcenterNumber and openURLInChromeCustomTab check for.
     */
    public ProviderConfiguration getProviderConfiguration() {
        if(providerConfiguration == null) {
            providerConfiguration = CacheAdapter.getProviderConfiguration(this);
        }
        return providerConfiguration;
    }

    public void setProviderConfiguration(ProviderConfiguration providerConfiguration) {
        CacheAdapter.setProviderConfiguration(this, providerConfiguration);
    }

    public ArrayList<Reservation> getReservations() {
        return CacheAdapter.getReservations(this);
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        CacheAdapter.setReservations(this, reservations);
    }

    /**
     * Reservations are matched by equals; a match is replaced at its old index without resorting,
     * while an unknown one goes through addReservation, which appends it, stores the list and
     * sorts.
     */
    public void saveReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        if(reservations.contains(reservation)) {
            reservations.set(reservations.indexOf(reservation), reservation);
        }
        else {
            addReservation(reservation);
        }
        setReservations(reservations);
    }

    public void addReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        reservations.add(reservation);
        CacheAdapter.setReservations(this, reservations);
        sortReservations();
    }

    public void removeReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        reservations.remove(reservation);
        setReservations(reservations);
    }

    /**
     * Orders by end time descending, so the reservation ending latest comes first, and writes the
     * sorted list back to the cache.
     */
    public void sortReservations() {
        ArrayList<Reservation> reservations = getReservations();
        Collections.sort(reservations, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation lhs, Reservation rhs) {
                return rhs.getUntilUtc().compareTo(lhs.getUntilUtc());
            }
        });
        setReservations(reservations);
    }

    public void paintIconInView(View view) {
        ViewTools.paintImageInView(view, getResources().getColor(R.color.main_icon));
    }

    public void paintInfoBubble(View view) {
        ViewTools.paintImageInView(view, getResources().getColor(R.color.info_bubble));
    }

    public void paintIconInFAB(View view) {
        ViewTools.paintImageInView(view, getResources().getColor(R.color.fab_front));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button acts as back only when useHomeAsBack returns true; otherwise the
        // base class handles the item.
        if(id == android.R.id.home && useHomeAsBack()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclasses return true to get both the tinted back arrow set up in onCreate and the
     * home-as-back handling.
     */
    protected boolean useHomeAsBack() {
        return false;
    }

    public String formatMoneyAmount(double amount) {
        // Needs a cached provider configuration, since the currency symbol comes from it.
        return Tools.formatMoneyAmount(amount, getProviderConfiguration().getCurrencySymbol());
    }

    /**
     * Deserializes the layers JSON.
     */
    public ArrayList<Layer> getLayers() {
        // Loaded once per instance: a missing JSON or a parse failure leaves an empty list, which
        // is stored as well, so loading is not retried by later calls.
        if(layers == null) {
            String layersJSON = Tools.loadLayersJSON(this);
            ArrayList<Layer> layers = new ArrayList<>();
            if(layersJSON != null) {
                try {
                    layers = GetRuntimeConfigurationRequest.gson.fromJson(layersJSON, new TypeToken<ArrayList<Layer>>(){}.getType());
                } catch (Exception e) {

                }
            }
            this.layers = layers;
        }
        return layers;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result to Nammu, which matches it to the callback given in
        // askForPermission.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Read in onCreate before super.onCreate to choose between a theme with action bar and a
     * NoActionBar theme.
     */
    public abstract StyleType getStyleType();

    public void onAdditionalContentClicked(AdditionalContent item) {
        // The action is recorded for crash reports before validation; items with a null or empty
        // value are ignored, and any type other than URL, EMAIL or PHONE does nothing.
        setLastUIAction("onAdditionalContentClicked");
        if(item == null || item.getValue() == null || item.getValue().isEmpty()) {
            return;
        }
        switch (item.getType()) {
            case URL:
                openAdditionalContentURL(item);
            break;
            case EMAIL:
                openMailApp(item.getValue());
            break;
            case PHONE:
                dialPhoneNumber(item.getValue());
            break;
        }
    }

    public void openURLInChromeCustomTab(final String title, String url) {
        // When the provider configuration and its versions are present, the version check passes
        // and the URL holds a {token} placeholder, a token is fetched first and the method calls
        // itself with the placeholder replaced, by the token on success or by an empty string on
        // failure. The new URL no longer contains the placeholder, so the second call takes the
        // else branch and opens the tab.
        if (getProviderConfiguration() != null && getProviderConfiguration().getVersions() != null && getProviderConfiguration().getVersions().isCocoSoftMin29_3() && url.contains("{token}")) {
            addRequestToQueue(new GetAuthToken(this) {
                @Override
                protected void deliverResponse(String token) {
                    openURLInChromeCustomTab(title, url.replaceAll("\\{token\\}", token));
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    openURLInChromeCustomTab(title, url.replaceAll("\\{token\\}", ""));
                }
            });
        } else {
            String urlWithSuffix = url.replaceAll("\\{token\\}", "");

            // Toolbar colors follow the action bar and status bar color resources, and the start
            // and exit animations are paired so the tab enters and leaves like a pushed screen.
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.actionbar));
            intentBuilder.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.statusbar));
            intentBuilder.addDefaultShareMenuItem();
            intentBuilder.setShowTitle(true);
            intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp));

            intentBuilder.setStartAnimations(this, R.anim.slide_right_in, R.anim.stack_to_back);
            intentBuilder.setExitAnimations(this, R.anim.stack_to_front, R.anim.stack_right_out);
            CustomTabActivityHelper.openCustomTab(
                    this, intentBuilder.build(), title, Uri.parse(url.startsWith("http") ? urlWithSuffix : "http://" + urlWithSuffix),
                    new WebviewFallback());
        }
    }

    public void openAdditionalContentURL(final AdditionalContent item) {
        final String url = item.getValue();
        final String title = Tools.getTitleForAdditionalContent(this, item);

        // With custom tabs enabled every item goes to a tab. Otherwise items marked internal open
        // in WebViewActivity, after asking for camera and storage permissions when the item's
        // camera mode is set and not unused; external or unset items go to openURL.
        if (useChromeCustomTabs) {
            openURLInChromeCustomTab(title, url);
        } else {

            if(item.getOpeningMode() != null && item.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
                if(item.getCameraPermissionMode() != null && item.getCameraPermissionMode() != AdditionalContent.CameraPermissionMode.unused) {
                    Nammu.askForPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            openURLInternal(title, item.getValue());
                        }

                        @Override
                        public void permissionRefused() {
                            // A refusal still opens the page when camera use is optional, with a
                            // short warning toast; for any other mode the page stays closed and an
                            // error with a settings action leads to the app's details screen.
                            if(item.getCameraPermissionMode() == AdditionalContent.CameraPermissionMode.optional) {
                                openURLInternal(title, item.getValue());
                                Toast.makeText(AbstractWebserviceActivity.this, R.string.warning_camera_permission_missing, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                showError(R.string.warning_camera_permission_missing, R.string.general_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openInstalledAppDetails();
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    openURLInternal(title, item.getValue());
                }
            }
            else {
                openURL(url);
            }
        }
    }

    public void onAddInfoClicked(View view) {
        // Toggles a collapsed text view: when ViewTools reports it as marqueed, maxLines animates
        // up to 40 over 200 ms and the expanded state is remembered, and a later tap on the
        // expanded view animates back to 2 lines. A view that is neither marqueed nor expanded is
        // left untouched.
        if(view instanceof TextView) {
            TextView textView = (TextView) view;
            if (ViewTools.isMarqueed(textView)) {

                ObjectAnimator.ofInt(textView, "maxLines", 40).setDuration(200).start();

                addInfoExpanded = true;
            }
            else if(addInfoExpanded) {
                ObjectAnimator.ofInt(textView, "maxLines", 2).setDuration(200).start();
                addInfoExpanded = false;
            }
        }
    }

    public void onCircleImageClicked(View view) {
        new ImageDialogFragment()
                .show(getSupportFragmentManager().beginTransaction(), "image");
    }

    /**
     * Fallback chain: the provider's contact phone number, else the callcenter_number string
     * resource whenever the configuration, its contact information or the number is missing.
     */
    public String getCallcenterNumber() {
        ProviderConfiguration providerConfiguration = getProviderConfiguration();
        if(providerConfiguration != null) {
            if(providerConfiguration.getContactInformation() != null) {
                String phoneNumber = providerConfiguration.getContactInformation().getPhoneNumber();
                if (phoneNumber != null)
                    return phoneNumber;
            }
        }
        return getString(R.string.callcenter_number);
    }

    public void onCallcenterButtonClicked() {
        dialPhoneNumber(getCallcenterNumber());
    }

    public void dialPhoneNumber(String number) {
        // ACTION_DIAL only fills in the dialer without calling; the resolveActivity check skips
        // startActivity when no app handles it, which would otherwise throw
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Makes sure question definitions for the reservation are cached before
     * onQuestionDefinitionsLoaded runs. Offline it continues at once, since that method then uses
     * an empty list; when the definitions are already cached it also continues at once; otherwise
     * it loads them behind a progress dialog.
     */
    public void loadAndShowQuestionDefinitions(final Reservation reservation, final SendVCSForReservationActivity.Command command) {
        if(!GeneralTools.isOnline(this)) {
            onQuestionDefinitionsLoaded(reservation, command);
        }
        else if(!CacheAdapter.containsQuestionDefinitions(this, reservation.getId())) {
            showProgressDialog(R.string.general_please_wait);
            addRequestToQueue(new GetQuestionDefinitions(this, reservation.getId(), Locale.getDefault()) {
                @Override
                protected void deliverResponse(ArrayList<QuestionDefinition> response) {
                    CacheAdapter.addQuestionDefinitions(AbstractWebserviceActivity.this, reservation.getId(), response);
                    onQuestionDefinitionsLoaded(reservation, command);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    // A 404 is taken as the reservation having no question definitions and
                    // continues the flow; any other failure goes to
                    // onQuestionDefinitionsLoadingFailed.
                    if(requestError.getVolleyError() != null
                            && requestError.getVolleyError().networkResponse != null
                            && requestError.getVolleyError().networkResponse.statusCode == 404) {
                        onQuestionDefinitionsLoaded(reservation, command);
                    }
                    else {
                        onQuestionDefinitionsLoadingFailed();
                    }
                }
            });
        }
        else {
            onQuestionDefinitionsLoaded(reservation, command);
        }
    }

    /**
     * Starting a trip asks the questions meant for before PIN input and before key withdrawal, any
     * other command those meant for after the end of the trip; offline an empty list is used. The
     * smart access screen is chosen only when the runtime configuration enables it and the
     * reservation has smart-access-compatible device capabilities and smart access data; otherwise
     * the VCS screen gets the same wrapper under "data". Both start with REQUEST_CODE_VCS.
     */
    protected void onQuestionDefinitionsLoaded(Reservation reservation, SendVCSForReservationActivity.Command command) {
        ArrayList<QuestionAskTime> askTimes = new ArrayList<>();
        if(command == SendVCSForReservationActivity.Command.start) {
            askTimes.add(QuestionAskTime.BeforeInputOfPin);
            askTimes.add(QuestionAskTime.BeforeKeyWithdrawal);
        }
        else {
            askTimes.add(QuestionAskTime.AfterEndOfTrip);
        }
        ArrayList<QuestionDefinition> questionDefinitions;
        if(!GeneralTools.isOnline(this)) {
            questionDefinitions = new ArrayList<>();
        }
        else {
            questionDefinitions = CacheAdapter.getQuestionDefinitions(this, reservation.getId(), askTimes);
        }

        hideProgressDialog();

        if(getRuntimeConfiguration().getReservationConfiguration().shouldUseSmartAccess() && reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().isSmartAccessCompatible() && reservation.getSmartAccess() != null) {
            Intent intent = new Intent(this, SmartAccessActivity.class);
            QuestionActivityDataWrapper data = new QuestionActivityDataWrapper(reservation, command, questionDefinitions);
            intent.putExtra("data", data);
            startActivityForResult(intent, ReservationDetailActivity.REQUEST_CODE_VCS);
        }
        else {
            Intent intent = new Intent(this, SendVCSForReservationActivity.class);
            QuestionActivityDataWrapper data = new QuestionActivityDataWrapper(reservation, command, questionDefinitions);
            intent.putExtra("data", data);
            startActivityForResult(intent, ReservationDetailActivity.REQUEST_CODE_VCS);
        }
    }

    /**
     * No-op hook for subclasses, called when loading question definitions fails with anything
     * other than a 404.
     */
    protected void onQuestionDefinitionsLoadingFailed() {

    }

    /**
     * No-op hook for subclasses, called from onActivityResult with the answers returned by the
     * question screen.
     */
    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handled results return early, so the base class sees neither; the intent data is
        // read without a null check, so these result codes have to arrive with an intent.
        if(requestCode == REQUEST_ANSWER_QUESTIONS && resultCode == QuestionFragment.ANSWERS_SENT) {
            ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers = data.getParcelableArrayListExtra("answers");
            onQuestionsAnswered(answers);
            return;
        }
        if(requestCode == REQUEST_CODE_CUSTOMER_SELECTION && resultCode == CustomerSelectionActivity.RESULT_CUSTOMER_SELECTED) {
            Customer customer = (Customer) data.getSerializableExtra("selected_customer");
            onCustomerSelected(customer);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean useCrashlytics() {
        // Needs both the fabric boolean resource and the runtime analytics setting to be on.
        return isFabricEnabled() && getRuntimeConfiguration().getAnalyticsConfiguration().getEnableCrashlytics();
    }

    public void loadGeoFence(Integer geoFenceId) {
        HashSet<Integer> ids = new HashSet<>();
        ids.add(geoFenceId);
        loadGeoFences(ids);
    }

    public void loadGeoFences(HashSet<Integer> geoFenceIds) {
        // Only ids not yet in the cache are requested, joined by commas into one request, and
        // duplicate ids collapse in the sets. When all are cached, onGeoFencesReady runs
        // synchronously; a failed request is ignored, so onGeoFencesReady is then not called.
        HashSet<Integer> missingIds = new HashSet<>();
        for (Integer geoFenceId : geoFenceIds) {
            if(!CacheAdapter.containsGeoFence(this, geoFenceId)) {
                missingIds.add(geoFenceId);
            }
        }
        String idList = TextUtils.join(",", missingIds);
        if(idList.isEmpty()) {
            //All geofences already loaded
            onGeoFencesReady();
            return;
        }
        addRequestToQueue(new GetGeoFences(this, idList) {
            @Override
            protected void deliverResponse(ListResponse<FeatureCollection> response) {
                onGeoFencesLoaded(response.getListData());
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        });
    }

    /**
     * Adds the feature collections to the cache on a new background thread and only afterwards
     * posts onGeoFencesReady to the UI thread, so the hook can read them from the cache.
     */
    public void onGeoFencesLoaded(final ArrayList<FeatureCollection> featureCollections) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheAdapter.addGeoFences(featureCollections);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onGeoFencesReady();
                    }
                });
            }
        }).start();
    }

    /**
     * Hook for subclasses, called on the UI thread once all requested geofences are in the cache.
     */
    public void onGeoFencesReady() {

    }

    public void paintGeoFenceAndZoomToIt(int geoFenceId, GoogleMap map, LatLng focus) {
        // When the geofence polygon can be drawn, the camera fits its bounds, widened to include
        // focus if given, using the screen size and 200 px padding; otherwise it centres on focus
        // at the map_zoom_for_item zoom level.
        LatLngBounds latLngBounds = getLatLngBoundsFromPolygon(paintGeoFence(geoFenceId, map));
        if(latLngBounds != null) {
            if(focus != null) {
                latLngBounds = latLngBounds.including(focus);
            }
            Point screenSize = getScreenSize();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, screenSize.x, screenSize.y, 200));
        }
        else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, getResources().getInteger(R.integer.map_zoom_for_item)));
        }
    }

    public LatLngBounds getLatLngBoundsFromPolygon(Polygon polygon) {
        // Returns null for a missing or empty polygon; LatLngBounds.Builder.build throws
        // IllegalStateException when no point was included, which the emptiness check avoids.
        boolean safe = polygon != null;
        if(safe) {
            safe = !polygon.getPoints().isEmpty();
        }
        if(safe) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng loc : polygon.getPoints()) {
                builder.include(loc);
            }
            return builder.build();
        }
        return null;
    }

    public Polygon paintGeoFence(int geoFenceId, GoogleMap map) {
        // Any exception while building or adding the polygon is printed and turned into a null
        // result, which paintGeoFenceAndZoomToIt treats as having no polygon.
        try {
            PolygonOptions polygonOptions = createGeoFencePolygonOptionsForLocation(geoFenceId);
            final Polygon polygon = map.addPolygon(polygonOptions);
            return polygon;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer geoFenceId) {
        // Only the first feature of the cached collection is used: its outer ring becomes the
        // polygon and each non-empty inner ring a hole, with stroke and fill from the map
        // configuration. Returns null when the geofence is not cached or has no feature list.
        log("createGeoFencePolygonOptionsForLocation start");
        FeatureCollection featureCollection = CacheAdapter.getGeoFence(this, geoFenceId);
        log("createGeoFencePolygonOptionsForLocation fc loaded");
        if(featureCollection != null && featureCollection.getFeatures() != null) {
            final Feature feature = (Feature) featureCollection.getFeatures().get(0);

            final ArrayList<LatLng> locations = feature.getGeometry().getPolygonOuterPoints();
            PolygonOptions options = new PolygonOptions()
                    .addAll(locations)
                    .strokeColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeColor())
                    .strokeWidth(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeWidth().intValue())
                    .fillColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceFillColor());
            ArrayList<ArrayList<LatLng>> innerPolygons = feature.getGeometry().getPolygonInnerPoints();
            for (ArrayList<LatLng> pol : innerPolygons) {
                if(!pol.isEmpty()) {
                    options.addHole(pol);
                }
            }
            return options;
        }
        return null;
    }

    /**
     * Lets handleSslError report the user's choice: onContinue for the continue button, onCancel
     * for cancel and for opening in the browser.
     */
    public abstract static class SSLErrorCallback {
        public abstract void onCancel();

        public abstract void onContinue();
    }

    @Override
    public void finish() {
        // Cancels this activity's pending requests before finishing so their callbacks are not
        // delivered to a closing screen; any exception from the queue is ignored.
        try {
            getVolleySingleton().cancelRequests(this);
        } catch (Exception e) {

        }
        super.finish();
    }

    public void showReservationDetails(Reservation reservation, boolean showCheckInCheckOutOfFormer, boolean immediateCheckin, int requestCode, boolean finishCurrentActivity) {
        Intent intent;
        // Reservations currently in use, delayed or not, open DriveActivity; all others open
        // ReservationDetailActivity with the just_created and startDirect flags. A requestCode
        // above 0 starts the screen for a result, the current activity can be finished right
        // after, and the next-screen transition is applied in every case.
        if(reservation.getUsageState() == UsageStateType.CurrentlyInUse || reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {
            intent = new Intent(this, DriveActivity.class);
            intent.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
        } else {
            intent = new Intent(this, ReservationDetailActivity.class);
            intent.putExtra(ReservationDetailActivity.EXTRA_RESERVATION, reservation);
            intent.putExtra("just_created", showCheckInCheckOutOfFormer);
            intent.putExtra("startDirect", immediateCheckin);
        }
        if(requestCode > 0) {
            startActivityForResult(intent, requestCode);
        }
        else {
            startActivity(intent);
        }
        if(finishCurrentActivity) {
            finish();
        }
        useNextTransition();
    }

    public void colorizeButton(AppCompatButton button, int color, int textColor) {
        // Tints the background through ViewCompat so the color applies to AppCompat buttons; the
        // second overload leaves the text color as it is.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
        button.setTextColor(textColor);
    }

    public void colorizeButton(AppCompatButton button, int backgroundColor) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(backgroundColor));
    }

    /**
     * Returns the customer selection mode for the current profile.
     * Gone: if there is only one customer available.
     * PrivateBusinessSwitch: if exactly two customers with one driver each and of different types are available.
     * Spinner: if at most CUSTOMER_SPINNER_MAX customers are available.
     * Activity: In all other cases, an activity with a customer list is shown.
     */
    public CustomerSelectionMode getCustomerSelectionMode() {
        // Example: 2 available customers, each with exactly one driver and of two different types,
        // give privateBusinessSwitch; with equal types the set holds one entry and the code falls
        // through to spinner, since 2 is at most 5. Six available customers give activity. Types
        // are collected only from customers with exactly one driver.
        if(getProfile().getAvailableCustomers() == 1) {
            return CustomerSelectionMode.gone;
        }
        //Choice between private and business customer
        else if(getProfile().getAvailableCustomers() == 2 && getProfile().getCustomers() != null && getProfile().getCustomers().size() == 2) {
            Set<Object> customerTypes = new HashSet<>();
            for (Customer customer : getProfile().getCustomers()) {
                if(customer.getDrivers() != null && customer.getDrivers().size() == 1) {
                    customerTypes.add(customer.getType());
                }
            }
            if(customerTypes.size() == 2) {
                return CustomerSelectionMode.privateBusinessSwitch;
            }
        }
        //Everything else
        if(getProfile().getAvailableCustomers() <= CUSTOMER_SPINNER_MAX) {
            return CustomerSelectionMode.spinner;
        }
        return CustomerSelectionMode.activity;
    }

    public void setupCustomerSpinner(Spinner spinner, final boolean simpleCustomerTitle, boolean showAllOption) {
        log("setupCustomerSpinner");

        // Builds the adapter from the profile's customers, optionally with the "all customers"
        // entry at position 0, which is then selected instead of the stored selection. The
        // selection is set without animation before the listener is attached, and every later
        // pick, the "all" entry included, goes to onCustomerSelected.
        final CustomerAdapter customerAdapter = new CustomerAdapter(this, getProfile().getCustomers(), simpleCustomerTitle);
        if(showAllOption) {
            customerAdapter.addCustomer(0, new Customer(ALL_CUSTOMERS_CUSTOMER_ID, getString(R.string.customers_all_customers)));
        }
        spinner.setAdapter(customerAdapter);
        if(showAllOption) {
            spinner.setSelection(0);
        }
        else {
            spinner.setSelection(customerAdapter.getPosition(getSelectedCustomer()), false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCustomerSelected(customerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void openURLInternal(String title, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
        useNextTransition();
    }

    public void showCustomerSelectionActivity(boolean useNextTransition) {
        // The chosen customer returns through onActivityResult to onCustomerSelected; the flag
        // picks between the next-screen and slide-up transitions.
        startActivityForResult(new Intent(this, CustomerSelectionActivity.class), REQUEST_CODE_CUSTOMER_SELECTION);
        if(useNextTransition) {
            useNextTransition();
        }
        else {
            useSlideUpTransition();
        }
    }

    public void sendDefaultMail(String receiver) {
        // The subject falls back to the app name and the configured start content may be missing;
        // two blank lines separate it from the version lines. The app version line is skipped if
        // looking up this app's own package throws NameNotFoundException, while the Android
        // release is always added.
        String emailSubject = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailSubject();
        if (emailSubject == null) emailSubject = getString(R.string.app_name);


        String emailContent = "";

        if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent() != null)
            emailContent += getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent();
        emailContent += "\n\n";

        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
            emailContent += "\nApp Version: " + getCompleteVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        emailContent += "\nAndroid Version: " + Build.VERSION.RELEASE;

        openMailApp(receiver, emailSubject, emailContent);
    }

    /**
     * Build switches read from boolean resources: multi-provider mode, debugging and Fabric crash
     * reporting.
     */
    public boolean isMultiprovider() {
        return getResources().getBoolean(R.bool.multiprovider);
    }

    public boolean isDebugging() {
        return getResources().getBoolean(R.bool.debug);
    }

    public boolean isFabricEnabled() {
        return getResources().getBoolean(R.bool.fabric);
    }

    public void setLastUIAction(String action) {
        // Stores the last UI action as a crash-report key; failures are printed and ignored.
        try {
            enrichCrashlytics("last_ui_action", action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enrichCrashlytics(String key, Object value) {
        // Does nothing unless crash reporting is enabled and both key and value are non-null.
        // Booleans, doubles, floats and integers get typed keys; everything else, longs included,
        // is stored through toString.
        if(useCrashlytics() && key != null && value != null) {
            initCrashlyticsIfNecessary();

            if(value instanceof Boolean)
                Crashlytics.setBool(key, (Boolean) value);
            else if(value instanceof Double)
                Crashlytics.setDouble(key, (Double) value);
            else if(value instanceof Float)
                Crashlytics.setFloat(key, (Float) value);
            else if(value instanceof Integer)
                Crashlytics.setInt(key, (Integer) value);
            else
                Crashlytics.setString(key, value.toString());
        }
    }

    public void initCrashlyticsIfNecessary() {
        // Initialises Fabric with crash reporting and Answers the first time it is needed, and
        // only while the fabric flag is on.
        if(!Fabric.isInitialized() && isFabricEnabled()) {
            Fabric.with(this, new Crashlytics(), new Answers());
        }
    }

    @Override
    public void onBackPressed() {
        setLastUIAction("onBackPressed");
        super.onBackPressed();
    }

    public String formatDateOnly(Date date) {
        return formatDateOnly(new DateTime(date));
    }

    public String formatDateOnly(DateTime dateTime) {
        return Tools.formatDateOnly(this, dateTime);
    }

    /**
     * Hook called with the customer picked in the spinner or returned from the selection activity;
     * for the spinner's "all" entry it receives the sentinel customer.
     */
    public void onCustomerSelected(Customer selectedCustomer) {

    }

    @Override
    public void logNetworkRequest(int statusCode, String urlSuffix, long timeMillis, boolean cached) {
        try {
            // Reports a request as slow only when slow-request logging is enabled and its duration
            // reaches the configured threshold; e.g. with a threshold of 3000 ms a 3000 ms request
            // is reported and a 2999 ms one is not. Configuration errors are printed and ignored.
            if(getRuntimeConfiguration().getGeneralConfiguration().getEnableLoggingOfSlowRequests() && timeMillis >= getRuntimeConfiguration().getGeneralConfiguration().getSlowRequestTime()) {
                logSlowNetworkRequest(statusCode, urlSuffix, timeMillis, cached);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logSlowNetworkRequest(int statusCode, String urlSuffix, long timeMillis, boolean cached) {
        try {
            if(useCrashlytics()) {
                // Connection mode and speed are added as crash-report keys before the non-fatal
                // report, so it shows the network state at that moment.
                enrichCrashlytics("connectionMode", Connectivity.getCurrentConnectionMode(this).name());
                enrichCrashlytics("connectionFast", Connectivity.isConnectedFast(this));
                SlowRequestException e = new SlowRequestException(statusCode, urlSuffix, timeMillis, cached);
                Crashlytics.logException(e);
                log("logSlowNetworkRequest " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTrialPossible() {
        // Never possible in multi-provider builds; otherwise it needs the trial_mode flag plus
        // non-empty trial username and password resources.
        if(isMultiprovider()) {
            return false;
        }
        else {
            String trialUsername = getString(R.string.trial_username);
            String trialPassword = getString(R.string.trial_password);

            return getResources().getBoolean(R.bool.trial_mode) && !trialUsername.isEmpty() && !trialPassword.isEmpty();
        }
    }

    public void showLoginDialog(Bundle extras) {
        LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(extras);
        loginDialogFragment.show(getSupportFragmentManager().beginTransaction(), "login");
    }

    /**
     * Remembers the dialog for hideLoginDialog, cancels requests still queued by this activity,
     * and stores the new login in the cached request parameter.
     */
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        this.loginDialogFragment = loginDialogFragment;
        getVolleySingleton().cancelRequests(this);
        requestParameter = getRequestParameter();
        requestParameter.setLogin(login);
        CacheAdapter.setRequestParameter(this, requestParameter);
    }

    /**
     * Hook for subclasses to react to a changed login.
     */
    public void onLoginChanged() {

    }

    public void hideLoginDialog() {
        // Exceptions from dismiss are ignored, so hiding an already closed dialog has no effect.
        if(loginDialogFragment != null) {
            try {
                loginDialogFragment.dismiss();
            } catch (Exception e) {

            }
        }
    }

    public boolean isInTrialMode() {
        // Checks the login held in the cached request parameter.
        return isTrialLogin(getRequestParameter().getLogin());
    }

    public boolean isTrialLogin(Login login) {
        // The configured custom trial username replaces the resource one only when custom
        // credentials are enabled and valid; the comparison with the login's username is exact and
        // case-sensitive.
        String trialUsername = getString(R.string.trial_username);
        if(getRuntimeConfiguration() != null
                && getRuntimeConfiguration().getGeneralConfiguration() != null
                && getRuntimeConfiguration().getGeneralConfiguration().getEnableCustomTrialCredentials()
                && getRuntimeConfiguration().getGeneralConfiguration().hasValidTrialCredentials()) {
            trialUsername = getRuntimeConfiguration().getGeneralConfiguration().getCustomTrialUsername();
        }
        return login.getUsername().equals(trialUsername);
    }

    public ArrayList<AdditionalContent> getAdditionalContentForLogin(AdditionalContentVisibility visibility) {
        // An asset of at most 10 characters, or none, counts as absent; then register and
        // forgot-password links are built from string resources, each only if its URL is
        // non-empty, both opening externally. Otherwise the asset is parsed, and a parse failure
        // leaves the list empty. Items survive only when their visibility is always or equals the
        // requested one.
        String additionalValuesJSON = Tools.loadAssetJSONString(this, "additionalValuesLogin.json");
        ArrayList<AdditionalContent> additionalContent = new ArrayList<>();
        if(additionalValuesJSON == null || additionalValuesJSON.length() <= 10) {
            String registerURL = getString(R.string.register_url);
            if(!registerURL.isEmpty()) {
                additionalContent.add(new AdditionalContent(getString(R.string.login_register), AdditionalContentType.URL, registerURL, AdditionalContent.OpeningMode.external));
            }
            String forgotPasswordURL = getString(R.string.forgot_password_url);
            if(!forgotPasswordURL.isEmpty()) {
                additionalContent.add(new AdditionalContent(getString(R.string.login_forgot_password), AdditionalContentType.URL, forgotPasswordURL, AdditionalContent.OpeningMode.external));
            }
        }
        else {
            try {
                additionalContent = GetRuntimeConfigurationRequest.gson.fromJson(additionalValuesJSON, new TypeToken<ArrayList<AdditionalContent>>(){}.getType());
            } catch (Exception e) {

            }
        }

        ArrayList<AdditionalContent> itemsToRemove = new ArrayList<>();
        for (AdditionalContent item : additionalContent) {
            if(item.getVisibility() != AdditionalContentVisibility.always && item.getVisibility() != visibility) {
                itemsToRemove.add(item);
            }
        }
        additionalContent.removeAll(itemsToRemove);
        return additionalContent;
    }

    public void showEstimateDialog(CostEstimate estimate) {
        EstimateDialogFragment estimateDialog = EstimateDialogFragment.newInstance(estimate);
        estimateDialog.show(getSupportFragmentManager().beginTransaction(), "estimate");
    }

    public void showPriceInfoDialog(PriceInfo priceInfo, Integer plannedDistance) {
        // Nothing is shown for price info without details.
        if(priceInfo.getDetails() == null) {
            return;
        }
        PriceInfoDialogFragment priceInfoDialog = PriceInfoDialogFragment.newInstance(priceInfo, plannedDistance);
        priceInfoDialog.show(getSupportFragmentManager().beginTransaction(), "priceinfo");
    }

    public void showEndtimeShorterWarningDialog(final ReservationOffer reservationOffer, final ReservationRequest reservationRequest) {
        // Shows the requested and the offered from-until ranges side by side; yes and no go to the
        // two subclass hooks. Loading state is cleared before the dialog appears.
        AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();
        setLoading(false);

        String requestedUntil = Tools.formatShortDateAndTime(this, reservationRequest.getFrom()) + " - " + Tools.formatShortDateAndTime(this, reservationRequest.getUntil());
        String bookedUntil = Tools.formatShortDateAndTime(this, reservationOffer.getFrom()) + " - " + Tools.formatShortDateAndTime(this, reservationOffer.getUntil());

        alertDialogBuilder.setMessage(Tools.messageFormat(getString(R.string.reservation_extension_shorter_warning), requestedUntil, bookedUntil));
        alertDialogBuilder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onEndtimeShorterWarningContinue(reservationOffer, reservationRequest);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onEndtimeShorterWarningCancel(reservationOffer, reservationRequest);
            }
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public void showCallcenterCommentDialog(final ReservationOffer reservationOffer, String warning, final ReservationRequest reservationRequest) {
        // The positive button gets a null listener and is rewired in onShow, because a listener
        // set through the builder always closes the dialog; the replacement closes it only for a
        // non-empty comment and shows a toast otherwise. The dialog cannot be cancelled, so cancel
        // is the only other way out.
        AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();
        setLoading(false);
        alertDialogBuilder.setTitle(R.string.book_callcentercomment_dialog_title);
        alertDialogBuilder.setMessage(warning);
        final AppCompatEditText input = new AppCompatEditText(this);
        input.setHint(R.string.book_callcentercomment_input_hint);
        //Default material padding
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
        // Material dialog padding on the left and right and 10 px on top line the input up with
        // the message.
        alertDialogBuilder.setView(input, padding, 10, padding, 0);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onCallcenterDialogCancelled(reservationOffer);
            }
        });
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = input.getText().toString();
                        if(!message.isEmpty()) {
                            onCallcenterCommentEntered(reservationOffer, message, reservationRequest);
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(AbstractWebserviceActivity.this, R.string.book_callcenter_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    public void showInfoDialog(CharSequence infoText) {
        // Both overloads clear the loading state first; the title is set only when given.
        showInfoDialog(null, infoText);
    }

    public void showInfoDialog(String title, CharSequence infoText) {
        AlertDialog.Builder builder = createAlertDialogBuilder();
        setLoading(false);
        builder.setMessage(infoText);
        if(title != null) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    @NonNull
    public AlertDialog.Builder createAlertDialogBuilder() {
        // Builder with the dark or light dialog style from getDialogStyle, used by the dialogs in
        // this class.
        return new AlertDialog.Builder(this, getDialogStyle());
    }

    /**
     * Gets a list of error messages from the warnings of the reservation offer.
     * If there are no warnings, null is returned.
     */
    public String getWarningsForReservationOffer(ReservationOffer reservationOffer) {
        // Example: warnings summary plus one other check give the title, then a line with " -" and
        // the other check's text; summary itself is never listed. Null is returned only when there
        // are no warnings at all, so a list holding only summary gives the bare title.
        ArrayList<CheckResult> warnings = reservationOffer.getCheckResultsForCheckResultType(CheckResultType.Warning);
        if(!warnings.isEmpty()) {
            String warningString = getString(R.string.reservation_callcentercomment_title);
            warnings.remove(CheckResult.summary);
            for (CheckResult warning : warnings) {
                warningString += "\n" + " -";
                warningString += getString(Tools.getErrorStringRessourceIdForCheckResult(warning));
            }
            return warningString;
        }
        return null;
    }

    public boolean hasVCSRight() {
        return getProfile().getSystemuser().hasVirtualCardSwipeRight();
    }

    public void startDirectionsViaIntent(LatLng latLng, DirectionsMode directionsMode) {
        // A NoAppFoundException from the directions intent becomes a snackbar error instead of
        // reaching the caller.
        try {
            startDirectionsViaIntent(latLng.latitude, latLng.longitude, directionsMode);
        } catch (NoAppFoundException e) {
            showError("No app found to handle directions");
        }
    }

    public void handleSslError(WebView view, final SslErrorHandler handler, final SslError error, final SSLErrorCallback callback) {
        // Each of the three buttons calls cancel on the SSL handler before reporting: continue
        // calls onContinue, open-in-browser opens the failing URL through openURL and calls
        // onCancel, and cancel only calls onCancel.
        AlertDialog.Builder builder = createAlertDialogBuilder();

        String sslErrorMessage = getString(R.string.webview_ssl_error_message);
        builder.setMessage(sslErrorMessage)
                .setPositiveButton(getString(R.string.webview_ssl_error_button_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handler.cancel();
                                callback.onContinue();
                            }
                        })
                .setNeutralButton(getString(R.string.webview_ssl_error_button_open_in_browser),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                handler.cancel();
                                openURL(error.getUrl());
                                dialogInterface.dismiss();
                                callback.onCancel();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handler.cancel();
                                callback.onCancel();
                            }
                        });
        builder.show();
    }

    /**
     * Registers a receiver that only broadcasts of this app reach: unexported from Android 13 on,
     * before that behind the app's own signature permission.
     */
    protected void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
    }

    public void registerDeviceOnPushServer(final String alias) {
        log("registerDeviceOnPushServer - " + alias);
        getMyApplication().setupPushAlias(alias);
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public void unregisterDeviceOnPushServer() {
        getMyApplication().tryUnregisterPush();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; an exception, such as unregistering a receiver
        // that was not registered, is ignored.
        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {

        }
    }

    public void onPushMessageReceived(Bundle message) {
        // The message is first handed to the application, then shown according to its
        // presentation-type key; a missing or unknown value makes valueOf throw and the default
        // SnackBar stays. The shown text comes from the alert key.
        getMyApplication().pushMessageReceived(message);
        log("got message");
        String text = message.getString("alert");
        PresentationType presentationType = PresentationType.SnackBar;
        try {
            presentationType = PresentationType.valueOf(message.getString("presentation-type"));
        }
        catch (Exception e) {

        }
        switch (presentationType) {
            case Dialog:
                showPushInfoDialog(message);
                break;
            case Toast:
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                break;
            case SnackBar:
                showInfo(text);
                break;
            default:
                break;
        }
    }

    public void showPushInfoDialog(Bundle message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        // The title is set only when the bundle contains one; the OK button just dismisses.
        if(message.containsKey("title")) {
            builder.setTitle(message.getString("title"));
        }
        builder.setMessage(message.getString("alert"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @NonNull
    public Point getScreenSize() {
        // Size of the default display in pixels, used by paintGeoFenceAndZoomToIt as map size when
        // fitting bounds.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public void trackReservationEvent(AnalyticsReservationAction action, String label) {
        trackEvent(AnalyticsCategory.Reservation.name(), action.name(), label);
    }

    public void trackUXEvent(AnalyticsUXAction action) {
        // Tracks the action with a null label.
        trackUXEvent(action, null);
    }

    public void trackUXEvent(AnalyticsUXAction action, String label) {
        trackEvent(AnalyticsCategory.UX.name(), action.name(), label);
    }

    @Override
    public void onCustomTabsConnected() {

    }

    @Override
    public void onCustomTabsDisconnected() {

    }

    public boolean hasSavedLogin() {
        // A saved login counts only when it carries a username.
        Login savedLogin = PreferenceAdapter.getLogin(getSecurePreferences());
        return savedLogin != null && savedLogin.getUsername() != null;
    }

    /**
     * Look up and apply style file from assets folder.
     */
    public void applyStyleToGoogleMapIfPresent(GoogleMap googleMap) {
        try {
            // Lists the asset root to test for map_style.json before loading it; on an IOException
            // the map keeps its current style.
            String[] assets = getResources().getAssets().list("");
            if(Arrays.asList(assets).contains("map_style.json")) {
                googleMap.setMapStyle(new MapStyleOptions(Tools.loadAssetJSONString(this, "map_style.json")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isInstantTrialLogin() {
        // Needs both the instant_trial_login flag and isTrialPossible.
        return getResources().getBoolean(R.bool.instant_trial_login) && isTrialPossible();
    }

    /**
     * get textColorPrimary attribute for theme.
     */
    public int getTextColorPrimary() {
        int color = -1;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // Resolves textColorPrimary in the current theme and reads a color from the resolved
        // value; -1 is returned when no color is found, and the TypedArray is recycled after use.
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int[] attributeId = { android.R.attr.textColorPrimary };
        TypedArray a = obtainStyledAttributes(typedValue.data, attributeId);
        color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public void sendAllSmartAccessFinishes() {

        // Does nothing unless the provider configuration's version check passes; then every cached
        // smart access result is checked for an outstanding finish.
        if (!getProviderConfiguration().getVersions().isCocoSoftMin29_2()) {
            return;
        }

        log("Sending SmartAccessFinshes that are outstanding (if any).");
        for (final Map.Entry<String, SmartAccessCommandResult> entry: CacheAdapter.getAllSmartAccessCommandResults().entrySet()) {
            // An entry is resent only if its GPS position was not transmitted yet, it is an
            // EndTrip command of a reservation that was used, and it was either never tried or
            // first tried under 14 days ago. Example: a first try 10 days ago is retried, one 15
            // days ago is skipped on every later run.
            if (entry.getValue().getGpsPositionTransmittedTime() == null && (entry.getValue().getGpsPositionTransmitFirstTry() == null || entry.getValue().getGpsPositionTransmitFirstTry().withPeriodAdded(Period.days(14), 1).isAfter(DateTime.now())) && entry.getValue().getCommand() == SmartAccessCommand.EndTrip && entry.getValue().isReservationWasUsed()) {

                // The first-try time, when present, is sent as command time, so every retry
                // reports the moment of the first attempt rather than now.
                DateTime commandSentTime = DateTime.now();
                if (entry.getValue().getGpsPositionTransmitFirstTry() != null) {
                    commandSentTime = entry.getValue().getGpsPositionTransmitFirstTry();
                }

                // Cache keys are reservation ids as strings and are parsed back to int for the
                // request and for the callbacks.
                addRequestToQueue(new PutSmartAccessFinish(this, Integer.parseInt(entry.getKey()), commandSentTime.toDate(), entry.getValue().getGpsPosition()) {

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        // On failure only the first-try time is recorded if missing, which starts
                        // the 14-day retry window; the entry stays untransmitted, so a later call
                        // tries it again.
                        SmartAccessCommandResult loadedLastSmartAccessCommandResult = CacheAdapter.loadLastSmartAccessCommandResult(Integer.parseInt(entry.getKey()));
                        if (loadedLastSmartAccessCommandResult.getGpsPositionTransmitFirstTry() == null) {
                            loadedLastSmartAccessCommandResult.setGpsPositionTransmitFirstTry(DateTime.now());
                            CacheAdapter.saveLastSmartAccessCommandResult(Integer.parseInt(entry.getKey()), loadedLastSmartAccessCommandResult);
                        }

                        log("Couldn't send SmartAccessFinish for reservation #" + entry.getKey());
                        onSmartAccessFinishSent(Integer.parseInt(entry.getKey()), false);
                    }

                    @Override
                    protected void deliverResponse(Reservation response) {
                        // On success the transmitted time is set, which excludes the entry from
                        // later runs, and a missing first-try time is filled in as well.
                        SmartAccessCommandResult loadedLastSmartAccessCommandResult = CacheAdapter.loadLastSmartAccessCommandResult(Integer.parseInt(entry.getKey()));
                        loadedLastSmartAccessCommandResult.setGpsPositionTransmittedTime(DateTime.now());
                        if (loadedLastSmartAccessCommandResult.getGpsPositionTransmitFirstTry() == null) {
                            loadedLastSmartAccessCommandResult.setGpsPositionTransmitFirstTry(DateTime.now());
                        }
                        CacheAdapter.saveLastSmartAccessCommandResult(Integer.parseInt(entry.getKey()), loadedLastSmartAccessCommandResult);

                        log("Successfully sent SmartAccessFinish for reservation #" + entry.getKey());
                        onSmartAccessFinishSent(Integer.parseInt(entry.getKey()), true);
                    }
                });

                log("Scheduled SmartAccessFinish for reservation #" + entry.getKey());
            }
        }
    }

    /**
     * Hook called after each smart access finish request with its reservation id and outcome.
     */
    public void onSmartAccessFinishSent(int reservationId, boolean success) {

    }

    /**
     * No-op hook for subclasses that load an image into the view.
     */
    public void loadImage(ImageView imageView) {

    }

    /**
     * Hook called with the non-empty comment from the callcenter comment dialog.
     */
    public void onCallcenterCommentEntered(ReservationOffer reservationOffer, String comment, ReservationRequest request) {

    }

    /**
     * Hook called when the callcenter comment dialog is cancelled.
     */
    public void onCallcenterDialogCancelled(ReservationOffer reservationOffer) {

    }

    /**
     * Hooks for the no and yes buttons of the shorter end time warning dialog.
     */
    protected void onEndtimeShorterWarningCancel(ReservationOffer reservationOffer, ReservationRequest request) {

    }

    protected void onEndtimeShorterWarningContinue(ReservationOffer reservationOffer, ReservationRequest request) {

    }
}
