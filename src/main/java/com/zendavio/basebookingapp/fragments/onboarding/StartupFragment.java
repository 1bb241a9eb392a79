/*
 * Shows the first onboarding screen with sign-in and sign-up buttons, plus a trial button when
 * isTrialPossible allows it. Sign-in opens LoginActivity, and trial hands over to the activity's
 * trial login. Sign-up either posts a new registration to the broker or, when a registration is
 * already stored, asks the activity to sync it. setLoading swaps the title for a progress bar
 * while that work runs.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.requests.PostRegistrationRequest;

public class StartupFragment extends AbstractOnBoardingFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_onboarding_startup);

        // When isTrialPossible returns false, the trial button is set to GONE, so it takes up no
        // space in the layout.
        if (isTrialPossible()) {
            findViewById(R.id.startup_button_try).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.startup_button_try).setVisibility(View.GONE);
        }

        // Die Buttons initialisieren
        findViewById(R.id.startup_button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartupFragment.this.onSignInClicked(v);
            }
        });
        findViewById(R.id.startup_button_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartupFragment.this.onRegisterClicked(v);
            }
        });
        findViewById(R.id.startup_button_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartupFragment.this.onTryClicked(v);
            }
        });

        return view;
    }

    @Override
    public void setLoading(boolean loading) {
        // Keeps the base class's loading state and also switches between the title block and the
        // progress bar; both views must exist in the startup layout.
        super.setLoading(loading);
        if (loading) {
            findViewById(R.id.startup_title_layout).setVisibility(View.GONE);
            findViewById(R.id.startup_progress_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.startup_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.startup_progress_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isBottomToolbarVisible() {
        // The startup screen hides the bottom toolbar and uses its own buttons instead.
        return false;
    }

    public void onTryClicked(View v) {
        startTrialLogin();
    }

    public void onSignInClicked(View v) {
        // Sign-in starts LoginActivity on top of the onboarding activity.
        Intent intent = new Intent(getParent(), LoginActivity.class);
        startActivity(intent);
    }

    public void onRegisterClicked(View v) {
        // Loading is switched on before either branch, so the progress bar shows while a
        // registration is created or synced.
        setLoading(true);
        Registration registration = loadRegistration();
        // With no stored registration a new one is posted, and the broker's answer goes through
        // the same onNewRegistrationStatusReceived path that the other steps use.
        if (registration == null) {
            // Neue Registrierung anlegen
            addRequestToQueue(new PostRegistrationRequest(getParent()) {
                @Override
                public void deliverBrokerError(BrokerError error) {
                    StartupFragment.this.setLoading(true);
                    StartupFragment.this.onBrokerErrorReceived(error);
                }

                @Override
                protected void deliverResponse(Registration registration) {
                    StartupFragment.this.setLoading(true);
                    // Einheitliche Verarbeitung der Ergebnisse
                    StartupFragment.this.onNewRegistrationStatusReceived(registration);
                }
            });
        } else {
            // A stored registration is not posted again; the activity syncs it instead.
            getParent().syncRegistration(registration);
        }
    }

    public void onStartupTitleTextLinkClicked(View view) {
    }
}
