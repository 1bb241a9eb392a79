/*
 * Runs a multi-step registration flow, swapping fragments in one content area according to the
 * server's status for a registration stored with Paper. With nothing stored, onCreate shows the
 * start fragment. Otherwise it shows a loading fragment while GetRegistrationRequest fetches the
 * current state. Each response is saved, then turned into a hand-off to login, the fragment for
 * the next step, or a waiting screen. addFragment keeps activeFragment in step with the visible
 * fragment, and the next button, activity results and permission results are forwarded to it.
 */
package com.zendavio.basebookingapp.activities.onboarding;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractLoginActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.onboarding.AbstractOnBoardingFragment;
import com.zendavio.basebookingapp.fragments.onboarding.IxrerexFragment;
import com.zendavio.basebookingapp.fragments.onboarding.LoadingFragment;
import com.zendavio.basebookingapp.fragments.onboarding.PendingFragment;
import com.zendavio.basebookingapp.fragments.onboarding.PersonalDataFragment;
import com.zendavio.basebookingapp.fragments.onboarding.StartupFragment;
import com.zendavio.basebookingapp.fragments.onboarding.StripeFragment;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.onboarding.entities.PersonalData;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.entities.StepStatus;
import com.zendavio.basebookingapp.tools.onboarding.enums.ServiceType;
import com.zendavio.basebookingapp.tools.onboarding.enums.Status;
import com.zendavio.basebookingapp.tools.onboarding.errors.AdditionalBrokerErrorData;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerInternalErrorException;
import com.zendavio.basebookingapp.tools.onboarding.requests.DeleteRegistrationRequest;
import com.zendavio.basebookingapp.tools.onboarding.requests.GetRegistrationRequest;
import com.zendavio.cocosoftrestapi.session.Login;

import io.paperdb.Paper;

import java.util.Map;

public class OnBoardingActivity extends AbstractLoginActivity {
    /**
     * Paper key for the stored registration. saveRegistration(null) deletes it, so
     * loadRegistration returns null and the next onCreate begins at the start fragment.
     */
    public static final String REGISTRATION_KEY = "registration";

    private Button mNextButton;
    /**
     * One dot per step state plus one extra, rebuilt by updateBottomDots each time a fragment with
     * the bottom toolbar is added.
     */
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private View mToolbarBottom;
    private View mToolbarBottomSeperator;

    /**
     * The fragment most recently passed to addFragment. onCreate always sets it before the next
     * button can be pressed.
     */
    private AbstractOnBoardingFragment activeFragment;


    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    @Override
    protected void onBaseInitialized() {

    }

    private void onNextClicked() {
        activeFragment.onNextClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        mToolbarBottom = findViewById(R.id.onboarding_bottom_toolbar);
        mNextButton = findViewById(R.id.onboarding_button_continue);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        dotsLayout = findViewById(R.id.onboarding_layout_dots);

        // A stored registration means the flow was left partway through. Its state may have
        // changed on the server, so it is refreshed before any step is shown.
        Registration registration = loadRegistration();

        if(registration == null){
            moveToStartup();
        }else {
            // do a quick sync
            addFragment(new LoadingFragment());
            syncRegistration(registration);
        }

    }

    public void syncRegistration(Registration oldRegistration){
        // Only the id of oldRegistration is sent. The response replaces the stored copy through
        // onNewRegistrationStatusReceived, and failures go to onBrokerErrorReceived.
        addRequestToQueue(new GetRegistrationRequest(this, oldRegistration.getId()) {
            @Override
            public void deliverBrokerError(BrokerError error) {
                onBrokerErrorReceived(error);
            }

            @Override
            protected void deliverResponse(Registration response) {
                onNewRegistrationStatusReceived(response);
            }
        });
    }

    public void moveToStartup(){
        addFragment(new StartupFragment());
    }

    private void interpretRegistration(Registration registration) {
        // ok hands off to login, missing dispatches on the next step, and pending shows the
        // waiting fragment. Any other status leaves the current fragment, such as the loading one,
        // on screen.
        switch (registration.getOverallStatus()) {
            case ok:
                // registration complete => start loginPage
                startLoginActivity();
                break;
            case missing:
                // do next Step
                interpretNextStep(registration);
                break;
            case pending:
                // go to waiting screen
                startPendingFragment();
                break;
        }
    }

    public PersonalData loadPersonalData(){
        // Personal data has its own key and survives until login hand-off or discarding,
        // separately from the registration.
        return Paper.book().read("personalData");
    }

    public void savePersonalData(PersonalData personalData){
        Paper.book().write("personalData", personalData);
    }

    /**
     * Stored email and password are written as the login into secure preferences before
     * LoginActivity starts, and the Paper copy is then deleted. finish() removes this screen, so
     * back from login does not return here.
     */
    private void startLoginActivity() {
        // registration was successful => do login

        PersonalData personalData  = loadPersonalData();
        if(personalData != null) {
            Login login = new Login(personalData.getEmailAddress(), personalData.getPassword());
            PreferenceAdapter.setLogin(getSecurePreferences(), login);
            Paper.book().delete("personalData");
        }

        Intent loginActivityIntent;
        loginActivityIntent = new Intent(this, LoginActivity.class);
        startActivity(loginActivityIntent);
        useNextTransition();
        finish();

    }

    private void startPendingFragment() {
        addFragment(new PendingFragment());
    }

    private void interpretNextStep(Registration registration) {
        // A step type with no case here leaves the current fragment unchanged.
        switch (registration.getNextStep().getType()){
            case idCheck:
                selectIdChecker(registration);
                break;
            case payment:
                selectPayment(registration);
                break;
            case personalData:
                startPersonalDataFragment();
                break;
        }
    }

    public void setActiveFragment(AbstractOnBoardingFragment newActiveFragment){
        log("Setting active fragment to " + newActiveFragment.getName());
        this.activeFragment = newActiveFragment;
    }

    /**
     * Toolbar visibility, button label and dots are set from the new fragment before the replace
     * commits. Fragments that show the toolbar need a stored registration, because
     * updateBottomDots reads it.
     */
    private void addFragment(AbstractOnBoardingFragment fragment){
        mToolbarBottomSeperator = findViewById(R.id.onboarding_bottom_toolbar_seperator);
        if(fragment.isBottomToolbarVisible()){
            mToolbarBottom.setVisibility(View.VISIBLE);
            mToolbarBottomSeperator.setVisibility(View.VISIBLE);
            mNextButton.setText(fragment.getNextButtonTextRes());

            // update dots
            updateBottomDots();
        }else{
            mToolbarBottom.setVisibility(View.GONE);
            mToolbarBottomSeperator.setVisibility(View.GONE);
        }
        // replace removes whatever fragment held onboarding_content, so only one step is shown at
        // a time.
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.onboarding_content,  fragment, null);
        transaction.commit();
        // set global state
        setActiveFragment(fragment);
    }

    private void startPersonalDataFragment() {
        addFragment(new PersonalDataFragment());
    }

    private void selectPayment(Registration registration) {
        // Acts only when the step offers exactly one service; with zero or several services
        // nothing new is shown.
        if(registration.getNextStep().getServices().size() == 1){
            // only one -> no choice needed
            startPaymentFragment(registration.getNextStep().getServices().get(0));
        }
    }

    private void startPaymentFragment(Registration.NextStepEntity.ServicesEntity serviceEntity) {
        // Only ServiceType.stripe gets a fragment; any other service leaves the screen unchanged.
        if(serviceEntity.getService() == ServiceType.stripe){
            addFragment(new StripeFragment());
        }
    }

    private void selectIdChecker(Registration registration) {
        // Same single-service rule as selectPayment, here for the id-check step.
        if(registration.getNextStep().getServices().size() == 1){
            // only one -> no choice needed
            startIdCheckerActivity(registration.getNextStep().getServices().get(0));
        }
    }

    private void startIdCheckerActivity(Registration.NextStepEntity.ServicesEntity serviceEntity) {
        // Only ServiceType.ixrerex gets a fragment; any other service leaves the screen unchanged.
        if(serviceEntity.getService() == ServiceType.ixrerex){
            addFragment(new IxrerexFragment());
        }
    }

    public void saveRegistration(Registration registration){
        if(registration == null){
            Paper.book().delete(REGISTRATION_KEY);
        }else {
            Paper.book().write(REGISTRATION_KEY, registration);
        }
    }

    public Registration loadRegistration(){
        return Paper.book().read(REGISTRATION_KEY);
    }

    public void onBrokerErrorReceived(BrokerError brokerError) {
        VolleyError e = brokerError.getAdditionalBrokerErrorData().getVolleyError();
        // No network response means no HTTP answer arrived. The user sees a timeout message if the
        // device is online, and the no-connection error otherwise.
        if (e.networkResponse == null) {
            if (GeneralTools.isOnline(this)) {
                showError(R.string.error_message_cocosoft_timeout);
            } else {
                showNoInternetConnectionError();
            }
        } else {
            // do specific error handling to some status codes
            if (e.networkResponse.statusCode == 401) {
                showError(R.string.error_unauthorized);
                return;
            } else if (e.networkResponse.statusCode >= 500) {
                // we have a serious issue here, and we should log !
                // but show "Cocosoft is not reachable" to the user
                showError(R.string.error_message_cocosoft_internal_server_error);
                // Server-side failures are also reported through logBrokerError so they reach
                // crash reporting.
                logBrokerError(brokerError);
                return;
            } else {
                // show standard error message for unknown errors and
                // log the error response returned by the webservice
                if (brokerError.getMessage() != null
                        && brokerError.getMessage().length() > 0) {
                    showError(brokerError.getMessage());
                } else {
                    // An empty or missing broker message falls back to a formatted message with
                    // the status code, for example 404.
                    showError(Tools.messageFormat(this.getString(R.string.error_unknown_network_response),
                            e.networkResponse.statusCode));
                }
            }
        }
        log(brokerError);
        hideProgressDialog();
    }

    /**
     * Passes the URL, the method and every response header to enrichCrashlytics, then reports one
     * summary such as "GET on /x returned 503". Any exception while collecting, such as a missing
     * response, is swallowed, so error display goes on regardless.
     */
    public void logBrokerError(BrokerError brokerError) {
        try {
            log("start logging broker error!");
            AdditionalBrokerErrorData data = brokerError
                    .getAdditionalBrokerErrorData();
            NetworkResponse response = data.getVolleyError().networkResponse;
            enrichCrashlytics("broker-url", data.getUrl());
            enrichCrashlytics("broker-method", data.getMethod());
            for (Map.Entry<String, String> eH : response.headers.entrySet()) {
                enrichCrashlytics(eH.getKey(), eH.getValue());
            }
            logBrokerError(data.getMethod() + " on " + data.getUrl()
                    + " returned " + response.statusCode);
        } catch (Exception e) {
        }
    }

    /**
     * Always logs locally. A BrokerInternalErrorException is reported only when useCrashlytics()
     * is true, after making sure reporting is initialized.
     */
    public void logBrokerError(String message) {
        log("BrokerError: " + message);
        if (useCrashlytics()) {
            initCrashlyticsIfNecessary();
            Crashlytics.logException(new BrokerInternalErrorException(message));
        }
    }

    public void onNewRegistrationStatusReceived(Registration registration) {
        // Saving before interpreting means a restart resumes from this state even if
        // interpretation leaves the activity.
        saveRegistration(registration);
        interpretRegistration(registration);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(activeFragment != null){
            activeFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // On the start fragment, back leaves as usual. On any other step a dialog offers three
        // choices: discard, which clears server and local data; continue later, which keeps stored
        // data and returns to start; or stay.
        if(activeFragment != null && activeFragment instanceof StartupFragment){
            super.onBackPressed();
            return;
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());

            builder.setMessage(R.string.onboarding_back_dialog_message);
            builder.setPositiveButton(R.string.onboarding_back_dialog_discard_data, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteRegistrationAndGoBackToStart();
                }
            });
            builder.setNegativeButton(R.string.onboarding_back_dialog_continue_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    moveToStartup();
                }
            });
            builder.setNeutralButton(R.string.onboarding_back_dialog_go_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * The delete request's outcome is ignored, and local registration and personal data are
     * cleared at once without waiting for the server. A stored registration is required, since its
     * id is read.
     */
    public void deleteRegistrationAndGoBackToStart(){
        Registration reg = loadRegistration();
        addRequestToQueue(new DeleteRegistrationRequest(this, reg.getId()) {
            @Override
            public void deliverBrokerError(BrokerError error) {
            }

            @Override
            protected void deliverResponse(String response) {
                // NOOP
            }
        });
        saveRegistration(null);
        Paper.book().delete("personalData");
        moveToStartup();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        // The fragment sees permission results before the default handling runs.
        if(activeFragment != null){
            activeFragment.onMyRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Shows one dot per step state plus one, and highlights the dot at the index equal to the
     * count of states that aren't missing. For example, three states with one done give four grey
     * dots with index 1 accented; if all three are done, index 3, the last dot, is accented.
     */
    private void updateBottomDots() {
        Registration registration = loadRegistration();
        dots = new TextView[registration.getStepStates().size()+1];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Tools.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.seperator));
            dotsLayout.addView(dots[i]);
        }
        int completedSteps = 0;
        for(StepStatus stepStatus : registration.getStepStates()){
            if(stepStatus.getStatus() != Status.missing){
                completedSteps++;
            }
        }

        if (dots.length > 0)
            dots[completedSteps].setTextColor(getResources().getColor(R.color.accent));
    }


}
