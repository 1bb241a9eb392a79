/*
 * Turns a booking choice into available offers: makeReservation builds a ReservationRequest from a
 * map element, location or offer and posts it. The returned request id then drives a second
 * request that fetches the offers. onMakeReservationSuccessful opens the offers whose summary
 * check is not NotOk, or shows the combined reasons when none qualifies. A timer that is rebuilt
 * on each resume calls the subclass's reload every 40 seconds. The first run is timed from the
 * last successful offer load, so pausing does not reset the interval.
 */
package com.zendavio.basebookingapp.activities;

import android.text.TextUtils;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public abstract class AbstractMakeReservationActivity extends AbstractLocationListenerActivity {

    public static final int REQUEST_OPEN_OFFER = 9876;
    /**
     * Milliseconds between reloads, also used to work out the first delay after a resume.
     */
    private static final int RELOAD_TIME = 40000;
    private Timer reloadTimer;
    private TimerTask reloadTimerTask;
    /**
     * UI click flags for subclasses, both reset when every offer fails its checks.
     */
    boolean startDirectClicked = false;
    boolean bookClicked = false;
    /**
     * Set on each offer result and read in onResume to time the next reload.
     */
    private DateTime lastReloadDateTime;

    public void onMakeReservationClicked(MapElement mapElement, Date from, Date until, int reservationType, String driverId) {
        setLastUIAction("onMakeReservationClicked");

        // A map element with no available items is ignored without any message.
        if (mapElement.getNumberOfAvailableItems() == 0)
            return;

        makeReservation(mapElement, from, until, reservationType, driverId);
    }

    public boolean shouldShowProgressDialogOnMakeReservation() {
        return true;
    }

    /**
     * requestData decides which ids are set: an item element gives the item, any other element
     * type gives its location, a Location gives location and city, and an offer gives category or
     * item plus location and city. Any other object gets only customer, times, driver and type.
     */
    public void makeReservation(Object requestData, Date from, Date until, int reservationType, String driverId) {

        if (shouldShowProgressDialogOnMakeReservation())
            showProgressDialog(R.string.general_please_wait);

        ReservationRequest reservationRequest = new ReservationRequest();

        if (requestData instanceof MapElement) {
            MapElement mapElement = (MapElement) requestData;

            if (mapElement.getType() == MapElementType.Item)
                reservationRequest.setItemId(mapElement.getId());
            else
                reservationRequest.setLocationId(mapElement.getId());

            reservationRequest.setCityId(mapElement.getCityId());
        } else if (requestData instanceof Location) {
            Location location = (Location) requestData;

            reservationRequest
                    .setLocationId(location.getId())
                    .setCityId(location.getCityId());
        } else if (requestData instanceof ReservationOffer) {
            ReservationOffer reservationOffer = (ReservationOffer)requestData;

            // For a class-booked offer the category and location are used, otherwise the concrete
            // item. Location and city are set below in both cases.
            if (reservationOffer.isClassbooked())
                    reservationRequest.setCategoryId(reservationOffer.getCategory().getId()).setLocationId(reservationOffer.getLocation().getId());
            else
                reservationRequest.setItemId(reservationOffer.getItem().getId());

            reservationRequest
                    .setLocationId(reservationOffer.getLocation().getId())
                    .setCityId(reservationOffer.getCity().getId());
        }

        reservationRequest.setCustomerId(getSelectedCustomer().getId());

        // Free-floating providers ignore the passed times and book from now for the hands-on
        // duration; for example, 30 minutes gives now until now plus 30 minutes.
        if (isFreeFloatingOnly()) {
            reservationRequest.setFrom(new Date()).setUntil(DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate());
        } else {
            reservationRequest.setFrom(from).setUntil(until);
        }

        reservationRequest.setDriverId(driverId);
        reservationRequest.setReservationType(reservationType);

        // Two-step exchange: the POST only yields a request id, and the offers are fetched with
        // that id in startGetReservationOffersRequest.
        startReservationRequestRequest(reservationRequest);
    }

    public void startGetReservationOffersRequest(int requestId) {
        addRequestToQueue(new GetReservationOffers(this, requestId) {
            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> response) {
                onMakeReservationSuccessful(response.getListData());
            }

            @Override
            public void deliverRequestError(RequestError error) {
                AbstractMakeReservationActivity.this.onError(error);
            }
        });
    }

    public void startReservationRequestRequest(ReservationRequest reservationRequest) {
        addRequestToQueue(new PostReservationRequest(this, reservationRequest) {
            @Override
            public void deliverRequestId(int requestId) {
                startGetReservationOffersRequest(requestId);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                AbstractMakeReservationActivity.this.onError(error);
            }
        });
    }

    public void onMakeReservationSuccessful(ArrayList<ReservationOffer> reservationOffers) {
        // Stamped before the result is checked, so even an empty or failed result counts as a
        // reload for the timer in onResume.
        lastReloadDateTime = DateTime.now();

        ArrayList<ReservationOffer> okOffers = new ArrayList<>();
        ArrayList<ReservationOffer> notOkOffers = new ArrayList<>();

        if (reservationOffers.isEmpty()) {
            onOffersEmpty();
        } else {

            // split the not ok reservationOffers
            for (ReservationOffer reservationOffer : reservationOffers) {
                // Only the summary entry decides the split; an offer whose summary is anything
                // other than NotOk counts as ok.
                if (reservationOffer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk))
                    notOkOffers.add(reservationOffer);
                else
                    okOffers.add(reservationOffer);
            }

            if (okOffers.isEmpty()) {
                setLoading(false);
                hideProgressDialog();

                // collect not ok checkresults
                HashSet<CheckResult> errorCheckResults = new HashSet<>();
                for (ReservationOffer offer : notOkOffers) {
                    errorCheckResults.addAll(offer.getCheckResultsForCheckResultType(CheckResultType.NotOk));
                }

                // The summary entry is the aggregate result, not a reason of its own, so it is
                // left out of the messages.
                errorCheckResults.remove(CheckResult.summary);

                ArrayList<String> errorMessages = new ArrayList<>();
                for (CheckResult checkResult : errorCheckResults) {
                    errorMessages.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
                }

                // reset ui
                bookClicked = false;
                startDirectClicked = false;
                showError(TextUtils.join("\n", errorMessages));
            } else {
                // open offer
                openOffers(okOffers);
            }
        }
    }

    public void setLastReloadDateTime(DateTime lastReloadDateTime) {
        this.lastReloadDateTime = lastReloadDateTime;
    }

    public abstract void openOffers(ArrayList<ReservationOffer> reservationOffers);

    /**
     * A cancelled Timer cannot schedule again, which is why onResume always creates a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (reloadTimer != null) {
                reloadTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            reloadTimer = new Timer();
            reloadTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so reload is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                }
            };

            long delay;

            if (lastReloadDateTime != null) {

                log("LastReloadTime: " + lastReloadDateTime.toString());

                // Delay is the time left until 40 seconds after the last reload. For a reload 10
                // seconds ago, delay is 40000 minus 10000, so 30000 ms; a reload older than 40
                // seconds gives 0.
                DateTime assumedLastReload = DateTime.now().minusMillis(RELOAD_TIME);

                log("assumedLastReloadDateTime: " + assumedLastReload.toString());

                if (lastReloadDateTime.isBefore(assumedLastReload)) {
                    delay = 0;
                } else {
                    delay = lastReloadDateTime.getMillis() - assumedLastReload.getMillis();
                }
            } else {
                delay = RELOAD_TIME;
            }

            log("scheduled timer with delay: " + delay);

            // The first run comes after the computed delay and later runs every RELOAD_TIME; an
            // IllegalStateException here only gets logged.
            reloadTimer.schedule(reloadTimerTask, delay, RELOAD_TIME);
        } catch (IllegalStateException ise) {
            log("resume error");
        }
    }

    public void onOffersEmpty() {
        showError("No matching Item found!");
        hideProgressDialog();
    }

    protected abstract void reload();

    /**
     * Wraps one offer in a list so single and multiple offers open through the same openOffers.
     */
    public void openOffer(ReservationOffer reservationOffer) {
        ArrayList<ReservationOffer> reservationOffers = new ArrayList<>();
        reservationOffers.add(reservationOffer);
        openOffers(reservationOffers);
    }

    protected abstract CostEstimateResult getCostEstimateResult();

    protected abstract EstimateResult getEstimateResult();
}
