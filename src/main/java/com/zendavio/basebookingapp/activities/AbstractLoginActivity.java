/*
 * Runs the login flow: it loads a runtime configuration, applies the update-rejection and
 * CocoSoft-down checks, fetches the extended profile, and then opens MainActivity. Configuration
 * comes from the intent extra or the config webservice. If that fails, it falls back to the cached
 * copy and then to the bundled asset. startLogin leads through onRuntimeConfigLoaded,
 * continueUnlessCocoSoftDown and onInitialized, then through the profile request into
 * onLoginSuccessful, onLoginCompleted and onReady. The requestParameter built in onInitialized is
 * shared with later steps through getRequestParameter. Loading is switched on at the start, and
 * every branch that stops the flow before MainActivity switches it off again.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.application.TrackingApplication;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RejectionMode;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class AbstractLoginActivity extends AbstractWebserviceActivity {

    /**
     * Intent extra key holding a parcelable RuntimeConfiguration; when it is present, startLogin
     * uses it and skips the config webservice. onReady copies all incoming extras, this one
     * included, into the MainActivity intent.
     */
    public static final String EXTRA_RUNTIME_CONFIG = "runtime_config";

    private int startedRequests = 0;

    /**
     * Returns the first customer whose state is Active, or else the first element. The list must
     * not be empty, since get(0) throws on an empty list; onLoginSuccessful only calls it when the
     * size is above zero.
     */
    public static Customer getFirstActiveCustomerIfPresent(List<Customer> customerList) {
        for (Customer customer : customerList) {
            if (customer.getState() == CustomerState.Active) {
                return customer;
            }
        }
        return customerList.get(0);
    }

    /**
     * Loads the runtime configuration (from the intent extra 'runtime_config' or the config
     * webservice, falling back to the cached or bundled configuration) and continues the login.
     */
    void startLogin(Login login) {

        // The cache is only cleared while online, so an offline start can still reach the cached
        // configuration checked below.
        if (GeneralTools.isOnline(this))
            CacheAdapter.clear(this);

        final String apiKey = getString(R.string.api_key);
        final String configUrl = getString(R.string.config_url);

        // Missing build resources stop the flow before loading starts, so no loading state has to
        // be undone here.
        if (apiKey.length() == 0) {
            showError("Error! No api key specified!");
            return;
        }

        if (configUrl.length() == 0) {
            showError("Error! No config url specified!");
            return;
        }

        // Offline is only fatal when no configuration is cached. Offline with a cached
        // configuration carries on, and the request's error listener then falls back to that
        // cached copy.
        if (!GeneralTools.isOnline(this) && getRuntimeConfiguration() == null) {
            showError(
                    R.string.error_no_internet_connection_message,
                    R.string.error_no_internet_connection_action_title,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    }
            );
            return;
        }

        // Loading stays on until a dialog, an error branch or onReady ends the flow.
        setLoading(true);

        if (getIntent().hasExtra(EXTRA_RUNTIME_CONFIG)) {
            onRuntimeConfigLoaded(getIntent().<RuntimeConfiguration>getParcelableExtra(EXTRA_RUNTIME_CONFIG), login);
        } else {
            addRequestToQueue(new GetRuntimeConfigurationRequest(apiKey, configUrl, getVersionName(), Tools.getBaseAppVersion(this), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // HTTP 409 is the server's hard rejection: the only way forward is the update
                    // dialog, and no fallback configuration is tried.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 409) {
                        setLoading(false);
                        showHardRejectionDialog();
                    } else {
                        // Fallback order for any other error: cached configuration first, then the
                        // bundled asset, and only if both are missing an error depending on the
                        // response.
                        RuntimeConfiguration runtimeConfiguration = getRuntimeConfiguration();
                        if (runtimeConfiguration != null) {
                            onRuntimeConfigLoaded(runtimeConfiguration, login);
                        } else {
                            String runtimeConfigJsonString = Tools.loadAssetJSONString(AbstractLoginActivity.this, "fallbackRuntimeConfig.json");
                            // A parse failure is swallowed and leaves runtimeConfiguration null,
                            // so a broken asset falls through to the error branches below.
                            try {
                                runtimeConfiguration = GetRuntimeConfigurationRequest.gson.fromJson(runtimeConfigJsonString, RuntimeConfiguration.class);
                            } catch (Exception ignored) {
                            }
                            if (runtimeConfiguration != null) {
                                onRuntimeConfigLoaded(runtimeConfiguration, login);
                            } else {
                                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 404) {
                                    showError("Runtime config not found!");
                                    setLoading(false);
                                } else {
                                    // No network response while the device reports being online is
                                    // treated as a configurator timeout rather than a connectivity
                                    // problem.
                                    if (volleyError.networkResponse == null && GeneralTools.isOnline(AbstractLoginActivity.this)) {
                                        showError(R.string.error_message_configurator_timeout);
                                        setLoading(false);
                                    } else {
                                        // Remaining failures are wrapped with the URL and method
                                        // so onError gets the same RequestError type as the REST
                                        // requests.
                                        RequestError requestError = new RequestError();
                                        requestError.setVolleyError(volleyError, configUrl, "GET");
                                        onError(requestError);
                                    }
                                }
                            }
                        }
                    }
                }
            }) {
                // A successful fetch goes straight on, without touching the cached or bundled
                // copies.
                @Override
                protected void deliverResponse(RuntimeConfiguration runtimeConfiguration) {
                    onRuntimeConfigLoaded(runtimeConfiguration, login);
                }
            });
        }
    }

    /**
     * Shown only for HTTP 409. Loading is already off, and its single button opens the store
     * listing without continuing the login.
     */
    private void showHardRejectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        builder.setMessage(getString(R.string.error_dialog_message_app_update_necessary_android));

        // Add the button
        builder.setPositiveButton(R.string.info_dialog_button_app_update_available_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openAppInGooglePlay();
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        builder.show();
    }

    /**
     * "Ignore" continues the login with this configuration. "Update", or back, stops loading
     * without continuing.
     */
    private void showSoftRejectionDialog(final RuntimeConfiguration runtimeConfiguration, final Login login) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        builder.setMessage(getString(R.string.info_dialog_message_app_update_available_android));

        // Add the button
        builder.setNegativeButton(getString(R.string.info_dialog_button_app_update_available_ignore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                continueUnlessCocoSoftDown(runtimeConfiguration, login);
            }
        });

        // Add the button
        builder.setPositiveButton(getString(R.string.info_dialog_button_app_update_available_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openAppInGooglePlay();
                setLoading(false);
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setLoading(false);
            }
        });

        // Create the AlertDialog
        builder.show();
    }

    /**
     * The configuration is cached before any dialog, so a later fallback and the trial-name
     * comparison mentioned in onInitialized see this copy.
     */
    private void onRuntimeConfigLoaded(RuntimeConfiguration runtimeConfiguration, final Login login) {
        log("onRuntimeConfigLoaded");

        CacheAdapter.setRuntimeConfiguration(this, runtimeConfiguration);

        // In soft mode the CocoSoft-down check runs once the user ignores the update in the soft
        // rejection dialog.
        if (runtimeConfiguration.getRejectionMode() == RejectionMode.soft) {
            showSoftRejectionDialog(runtimeConfiguration, login);
        } else {
            continueUnlessCocoSoftDown(runtimeConfiguration, login);
        }
    }

    /**
     * With the CocoSoft-down flag set, the flow ends here with loading off; the user has to start
     * the login again.
     */
    private void continueUnlessCocoSoftDown(RuntimeConfiguration runtimeConfiguration, Login login) {
        if (runtimeConfiguration.getGeneralConfiguration().getCocoSoftDown()) {
            setLoading(false);
            showCocoSoftIsDownDialog();
        } else {
            onInitialized(runtimeConfiguration, login);
        }
    }

    /**
     * The OK button only dismisses the dialog, and nothing resumes the login.
     */
    private void showCocoSoftIsDownDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        builder.setMessage(getString(R.string.info_cocosoft_is_down_message));

        // Add the button
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        builder.show();
    }

    /**
     * Called after the {@link GetExtendedProfile} request has delivered a profile.
     */
    public void onLoginSuccessful() {

        enrichCrashlytics("version", getString(R.string.base_booking_app_version_name));

        Profile profile = getProfile();

        List<Customer> customerList = profile.getCustomers();

        Login login = getRequestParameter().getLogin();

        // Credentials are persisted only outside trial mode. A new Login carries just username and
        // password, so nothing else from the request's login object gets stored.
        if (!isInTrialMode()) {
            Login newLogin = new Login();
            newLogin.setUsername(login.getUsername());
            newLogin.setPassword(login.getPassword());

            PreferenceAdapter.setLogin(getSecurePreferences(), newLogin);
        }
        // The system user id goes to crash reports and, when a tracker exists, becomes the
        // analytics user id; profiles without a system user skip both.
        if (profile.getSystemuser() != null) {
            final int id = profile.getSystemuser().getId();
            enrichCrashlytics("logged_in_systemuser", id);
            final TrackingApplication trackingApplication = getTrackingApplication();
            if (trackingApplication != null && trackingApplication.getTracker() != null){
                trackingApplication.getTracker().setUserId(String.valueOf(id));
            }
        }

        setProviderConfiguration(profile.getProviderConfiguration());

        // set customer
        int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
        // Looks for the stored default customer id in the profile. The loop has no break, so if
        // ids repeated, the last match would win.
        Customer customer = null;
        for (Customer tempCustomer : customerList) {
            if (tempCustomer.getId() == defaultCustomerId) {
                customer = tempCustomer;
            }
        }
        // When the stored id is not in the list, the first active customer, else the first
        // customer, becomes the new stored default. With an empty list the selected customer stays
        // null.
        if(customer == null && customerList.size() > 0) {
            customer = getFirstActiveCustomerIfPresent(customerList);
            PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), customer.getId());
        }
        setSelectedCustomer(customer);

        // Do nicht auf  reservations "sitzen" bleiben
        if (GeneralTools.isOnline(this)) {
            // Offline, the existing reservations are left as they are; online, they are replaced
            // by the server's list, with null treated as none.
            ArrayList<Reservation> remoteReservationList = profile.getCurrentReservations();
            if (remoteReservationList == null)
                remoteReservationList = new ArrayList<Reservation>();
            setReservations(remoteReservationList);
            sortReservations();
        }

        onLoginCompleted();
    }

    /**
     * Null until onInitialized builds it; onLoginSuccessful reads the login from it to persist
     * credentials.
     */
    private RequestParameter requestParameter;

    @Override
    public RequestParameter getRequestParameter() {
        return requestParameter;
    }

    private void onInitialized(final RuntimeConfiguration runtimeConfiguration, final Login login) {

        log("onInitialized");

        // Custom trial credentials replace the login only if all three conditions hold. The passed
        // Login is mutated, so the retry at the 500 branch reuses the replaced credentials. The build's trial
        // name is asked here: isTrialLogin already compares with the custom name of the configuration cached above.
        if (login.getUsername().equals(getString(R.string.trial_username)) && runtimeConfiguration.getGeneralConfiguration().getEnableCustomTrialCredentials() && runtimeConfiguration.getGeneralConfiguration().hasValidTrialCredentials()){
            login.setUsername(runtimeConfiguration.getGeneralConfiguration().getCustomTrialUsername());
            login.setPassword(runtimeConfiguration.getGeneralConfiguration().getCustomTrialPassword());
        }
        // The base URL, timeout and retries come from the runtime configuration, so every later
        // REST request uses the server-provided endpoint. The last argument tags the client as
        // Android plus the full version name.
        requestParameter = new RequestParameter(
                login,
                runtimeConfiguration.getGeneralConfiguration().getBaseUrl(),
                runtimeConfiguration.getGeneralConfiguration().getTimeout(),
                runtimeConfiguration.getGeneralConfiguration().getRetries(),
                getResources().getBoolean(R.bool.logging),
                "A - " + getCompleteVersionName()
        );

        // Cached so the parameters are available beyond this activity instance.
        CacheAdapter.setRequestParameter(this, requestParameter);

        // get customers from server
        int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());

        GetExtendedProfile getProfileRequest;

        // A stored default customer makes the profile request for that customer; otherwise the
        // profile is requested without a customer id.
        if (defaultCustomerId >= 0) // when there is a defaultCustomerId
        {
            getProfileRequest = new GetExtendedProfile(
                    this,
                    defaultCustomerId,
                    true,
                    true,
                    true,
                    true,
                    Locale.getDefault()) {
                @Override
                protected void deliverResponse(Profile profile) {
                    if (!checkCustomers(profile)) return;

                    setProfile(profile);

                    onLoginSuccessful();

                }

                @Override
                public void deliverRequestError(RequestError error) {
                    // If a profile is already set, the error is ignored and login completes with
                    // that profile.
                    if (getProfile() != null)
                    {
                        onLoginSuccessful();
                    }else {

                        // HTTP 500 for the stored customer drops the stored id and reruns
                        // onInitialized with the same, possibly trial-replaced, login. Any other
                        // error goes to onError.
                        if(error.getVolleyError() != null && error.getVolleyError().networkResponse != null && error.getVolleyError().networkResponse.statusCode == 500) {
                            PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
                            onInitialized(runtimeConfiguration, login);
                        }
                        else
                            AbstractLoginActivity.this.onError(error);

                    }
                }
            };
        } else {
            // Without a stored customer there is no retry path: every error goes directly to
            // onError.
            getProfileRequest = new GetExtendedProfile(this, true, true, true, true, Locale.getDefault()) {
                @Override
                protected void deliverResponse(Profile profile) {
                    if (!checkCustomers(profile)) return;

                    setProfile(profile);

                    onLoginSuccessful();
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    AbstractLoginActivity.this.onError(error);
                }
            };
        }

        // Queued through the singleton with this activity as context, unlike the config request
        // that used addRequestToQueue.
        getVolleySingleton().addRequestToQueue(getProfileRequest, this);
    }

    /**
     * A null or empty customer list blocks login. The profile is then not stored, a dialog offers
     * the call centre, and false tells the caller to stop.
     */
    private boolean checkCustomers(Profile profile) {
        List<Customer> customersList = profile.getCustomers();

        if (customersList == null || customersList.isEmpty()) {
            new AlertDialog.Builder(this, getDialogStyle())
                    .setTitle(R.string.login_no_customer_title)
                    .setMessage(R.string.login_no_customer_message)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.login_no_customer_call_callcenter_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onCallcenterButtonClicked();
                        }
                    })
                    .show();

            // Runs right after show(), without waiting for the user, so the login screen is usable
            // again behind the dialog.
            setLoading(false);
            return false;
        }
        return true;
    }

    /**
     * Push registration uses the system user id as a string and is skipped without a system user;
     * onReady runs in both cases.
     */
    public void onLoginCompleted() {
        if (getProfile().getSystemuser() != null)
            registerDeviceOnPushServer(getProfile().getSystemuser().getId() + "");
        onReady();
    }

    /**
     * Picks at most one reservation to hand to MainActivity, then replaces this activity with it.
     */
    private void onReady() {

        log("onReady");

        ArrayList<Reservation> possibleReservations = new ArrayList<Reservation>();
        for (Reservation reservation: getReservations()) {
            if (isRunning(reservation)) {
                possibleReservations.add(reservation);
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);

        // Among running reservations, the first one whose car is currently opened wins; otherwise
        // the first running one is passed. With none running, no reservation extra is set.
        if (!possibleReservations.isEmpty()) {
            Reservation currentReservation = null;
            for (Reservation reservation : possibleReservations) {
                if (isInDrive(reservation)) {
                    currentReservation = reservation;
                    break;
                }
            }
            if (currentReservation != null) {
                intent.putExtra("reservation", currentReservation);
            } else {
                intent.putExtra("reservation", possibleReservations.get(0));
            }
        }

        startActivity(intent);
        useNextTransition();
        // finish after startActivity keeps the login screen out of the back stack.
        finish();
    }

    /**
     * Running means strictly between the opening time and until: not at or before the opening
     * time, and not at or after until.
     */
    private boolean isRunning(Reservation possibleReservation) {
        return !isTooEarly(possibleReservation) && !isTooLate(possibleReservation);
    }

    /**
     * A reservation counts as in drive when the last cached smart-access command result for it
     * shows the item as opened.
     */
    private boolean isInDrive(Reservation reservation) {
        return Tools.isItemOpened(reservation, CacheAdapter.loadLastSmartAccessCommandResult(reservation));
    }

    /**
     * Too late from the until instant itself onward, since isBefore is false at equality.
     */
    private boolean isTooLate(Reservation possibleReservation) {
        DateTime graceTime = possibleReservation.getUntilUtc().plusMinutes(0);
        return !DateTime.now(DateTimeZone.UTC).isBefore(graceTime);
    }

    private boolean isTooEarly(Reservation possibleReservation) {
        possibleReservation.getFromUtc().getChronology();
        // By default the car opens fixed_grace_time minutes before the start; for example, with
        // 15, a 10:00 start opens at 09:45. A non-null time from the reservation's behaviour
        // replaces this default.
        DateTime graceTime = possibleReservation.getFromUtc().minusMinutes(getResources().getInteger(R.integer.fixed_grace_time));
        DateTime utcTimeWhenCarCanBeOpened = graceTime;
        if (possibleReservation.getBehaviour() != null) {
            DateTime tUtcTimeWhenCarCanBeOpened = possibleReservation.getBehaviour().getUtcTimeWhenCarCanBeOpened();
            if (tUtcTimeWhenCarCanBeOpened != null) {
                utcTimeWhenCarCanBeOpened = tUtcTimeWhenCarCanBeOpened;
            }
        }
        // The opening instant itself still counts as too early; in the example, 09:45:00 is too
        // early and one millisecond later is running.
        return !DateTime.now(DateTimeZone.UTC).isAfter(utcTimeWhenCarCanBeOpened);
    }

    /**
     * Uses the build's trial credentials; onInitialized may swap them for custom trial credentials
     * from the configuration.
     */
    public void startTrialLogin() {
        if (!isTrialPossible()){
            showError("Trial not possible");
            return;
        }
        if (GeneralTools.isOnline(this))
            CacheAdapter.clear(this);
        startLogin(new Login(getString(R.string.trial_username), getString(R.string.trial_password)));
    }
}
