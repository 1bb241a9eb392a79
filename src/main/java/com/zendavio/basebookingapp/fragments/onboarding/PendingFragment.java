/*
 * Shows the waiting screen for a registration under review and polls the broker for it every five
 * seconds while the fragment is started. Each poll saves the returned registration and records
 * when the answer arrived. Any overall status other than pending is handed to the activity.
 * onStart builds a new Timer and derives the first delay from the recorded time, so a restart
 * neither polls too early nor waits a full period. onStop cancels the timer.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.enums.Status;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.requests.GetRegistrationRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class PendingFragment extends AbstractOnBoardingFragment {

    /**
     * Poll period in milliseconds; also used to work out the first delay after a restart.
     */
    public static final int PENDING_RELOAD_TIME = 5000;

    private Timer reloadTimer;
    /**
     * Time of the last answer received; while it is null, onStart waits a full period before the
     * first poll.
     */
    private DateTime lastReloadDateTime;
    private TimerTask reloadTimerTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_onboarding_pending);
        paintIconInView(findViewById(R.id.pending_imageView_image));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        log("onStart");
        try {
            reloadTimer = new Timer();

            reloadTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the reload is posted to
                    // the UI thread.
                    PendingFragment.this.getParent().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PendingFragment.this.reload();
                        }
                    });
                }
            };

            long initialDelay = PENDING_RELOAD_TIME;
            // Example: if the last answer came 2000 ms ago, the assumed time is now minus 5000 ms,
            // the difference is 3000 ms, and the next poll falls 5000 ms after that answer. If the
            // answer is more than 5000 ms old, the poll runs at once.
            if (lastReloadDateTime != null) {
                // Der Timer wurde schon einmal gestartet

                log("LastReloadTime: " + lastReloadDateTime.toString());
                DateTime assumedLastReloadDateTime = DateTime.now().minusMillis(PENDING_RELOAD_TIME);
                log("assumedLastReloadDateTime: " + assumedLastReloadDateTime.toString());

                if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
                    initialDelay = 0;
                } else {
                    initialDelay = lastReloadDateTime.getMillis() - assumedLastReloadDateTime.getMillis();
                }
            }

            log("scheduled timer with delay: " + initialDelay);

            // After the first run, polls repeat with a fixed delay of PENDING_RELOAD_TIME.
            reloadTimer.schedule(reloadTimerTask, initialDelay, PENDING_RELOAD_TIME);
        } catch (IllegalStateException ex) {
            // An IllegalStateException from scheduling is only logged, and no polling runs until
            // the next onStart.
            log("resume error");
        }
    }

    private void reload() {
        // Fetches the registration by its stored id; broker errors are passed to the activity.
        addRequestToQueue(new GetRegistrationRequest(getParent(), loadRegistration().getId()) {
            @Override
            public void deliverBrokerError(BrokerError error) {
                PendingFragment.this.onBrokerErrorReceived(error);
            }

            @Override
            protected void deliverResponse(Registration registration) {
                // Daten persistieren
                PendingFragment.this.saveRegistration(registration);

                // Merken wann die Antwort empfangen wurde, zum Zählen mit dem Timer
                PendingFragment.this.lastReloadDateTime = DateTime.now();

                // A pending status only refreshes the saved data and the timestamp; any other
                // status is handed to the activity.
                if (registration.getOverallStatus() != Status.pending)
                    PendingFragment.this.onNewRegistrationStatusReceived(registration);
            }
        });
    }


    @Override
    public void onStop() {
        super.onStop();

        log("onStop");
        try {
            if (reloadTimer != null) {
                // A cancelled java.util.Timer cannot be scheduled again, which is why onStart
                // creates a new one each time.
                reloadTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNextClicked() {
        // Next calls moveToStartup on the activity and leaves the waiting screen.
        getParent().moveToStartup();
    }

    @Override
    public int getNextButtonTextRes() {
        return R.string.onboarding_pending_back_to_start;
    }

    @Override
    public boolean isBottomToolbarVisible() {
        return true;
    }
}
