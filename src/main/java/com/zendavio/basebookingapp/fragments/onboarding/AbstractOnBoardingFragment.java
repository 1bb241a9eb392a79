/*
 * Base class for the onboarding step fragments. It keeps the inflated root view so that
 * findViewById searches the step's own layout. It forwards registration, personal data, navigation
 * and broker-error calls to the hosting OnBoardingActivity, so every step works on the state the
 * activity holds. Subclasses must call inflateView in onCreateView before any findViewById. Each
 * subclass decides whether the bottom toolbar is shown, what the next button says and what a click
 * on it does.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.onboarding.OnBoardingActivity;
import com.zendavio.basebookingapp.fragments.AbstractWebserviceFragment;
import com.zendavio.basebookingapp.tools.onboarding.entities.PersonalData;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;

public abstract class AbstractOnBoardingFragment extends AbstractWebserviceFragment {

    /**
     * Root view stored by inflateView and read by findViewById; it stays null until inflateView
     * has run.
     */
    private View view;

    /**
     * Searches the view stored by inflateView, not the activity's views, so calling this before
     * inflateView throws a NullPointerException.
     */
    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public View inflateView(LayoutInflater inflater, ViewGroup container, int layout) {
        // Inflates with attachToRoot false, as a fragment's onCreateView requires, because the
        // fragment host attaches the returned view itself.
        this.view = inflater.inflate(layout, container, false);
        return this.view;
    }

    @Override
    public OnBoardingActivity getParent() {
        // Narrows the parent to OnBoardingActivity, so hosting an onboarding step in any other
        // activity makes this cast throw ClassCastException.
        return (OnBoardingActivity) super.getParent();
    }

    /**
     * The methods from here on, including loadRegistration below, only delegate to the host
     * activity, so all steps read and write the same stored registration and personal data.
     */
    public void saveRegistration(Registration registration) {
        getParent().saveRegistration(registration);
    }

    public void moveToStartup () {
        getParent().moveToStartup();
    }

    public PersonalData loadPersonalData() {
        return getParent().loadPersonalData();
    }

    public void savePersonalData(PersonalData personalData) {
        getParent().savePersonalData(personalData);
    }

    public void startTrialLogin () {
        getParent().startTrialLogin();
    }

    public void onNewRegistrationStatusReceived(Registration registration) {
        getParent().onNewRegistrationStatusReceived(registration);
    }

    public void logBrokerError(String message) {
        getParent().logBrokerError(message);
    }

    public void logBrokerError(BrokerError brokerError) {
        getParent().logBrokerError(brokerError);
    }

    public void onBrokerErrorReceived(BrokerError error) {
        getParent().onBrokerErrorReceived(error);
    }

    public Registration loadRegistration () {
        return getParent().loadRegistration();
    }

    @Override
    public int getMenuItemId() {
        return 0;
    }

    /**
     * Each step states whether the bottom toolbar is shown while it is on screen.
     */
    public abstract boolean isBottomToolbarVisible();

    /**
     * Empty by default; steps that act on the next button override it.
     */
    public void onNextClicked () {

    }

    /**
     * String resource used as the next button's label; steps override it to name their own action.
     */
    public int getNextButtonTextRes() {
        return R.string.onboarding_continue;
    }

    public void setupToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            // The close icon is tinted with the action bar text color using SRC_IN, which keeps
            // the icon's shape and replaces its colors; a null toolbar is left untouched.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_close);
            int color = getResources().getColor(R.color.actionbar_text);
            if (drawable != null)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            toolbar.setNavigationIcon(drawable);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close icon behaves like the back button of the host activity.
                    AbstractOnBoardingFragment.this.getParent().onBackPressed();
                }
            });
        }
    }


    /**
     * Hook with an empty default for permission results that the activity passes on;
     * IxrerexFragment overrides it to start its SDK.
     */
    public void onMyRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults) {
    }
}
