package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.GeneralConfiguration;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.views.ReservationTimeView;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostReservation;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * Shows one offer from the map and books it (POST Reservations with the offer id), with the
 * confirmation the configuration asks for, and "book and start" when enabled. The offer is
 * requested again on the reload timer; when it is gone, the screen closes with
 * {@link #RESULT_OFFER_NOT_AVAILABLE}. A booked reservation is handed to the main screen as a
 * {@link BookResult}.
 */
public class BookActivity extends AbstractMakeReservationActivity {

    public static final String EXTRA_RESERVATION_OFFER = "reservationOffer";
    public static final String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";
    public static final int RESULT_OFFER_NOT_AVAILABLE = 1211;

    private ReservationOffer offer;
    private BookDataWrapper bookDataWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        setTitle(R.string.book_title);

        offer = (ReservationOffer) getIntent().getSerializableExtra(EXTRA_RESERVATION_OFFER);
        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);

        findViewById(R.id.book_button_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookClicked(false);
            }
        });
        View bookAndStart = findViewById(R.id.book_button_book_and_start);
        bookAndStart.setVisibility(getGeneralConfiguration().getEnableStartDirectly() ? View.VISIBLE : View.GONE);
        bookAndStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookClicked(true);
            }
        });
        showOffer();
    }

    private GeneralConfiguration getGeneralConfiguration() {
        return getRuntimeConfiguration().getGeneralConfiguration();
    }

    private void showOffer() {
        ImageLoaderTools.loadImageForReservationOffer(this, offer, (ImageView) findViewById(R.id.book_imageView), false, ImageSize.full);
        ((TextView) findViewById(R.id.book_textView_title)).setText(offer.getTitle());
        TextView subtitle = findViewById(R.id.book_textView_subtitle);
        if (!offer.isClassbooked() && Tools.shouldLicensePlateBeVisible(offer.getItem())) {
            subtitle.setText(offer.getItem().getLicencePlate());
        } else {
            subtitle.setText(offer.getCategory().getName());
        }
        ((TextView) findViewById(R.id.book_textView_location)).setText(offer.getLocation().getName());

        ReservationTimeView timeView = findViewById(R.id.book_reservation_time);
        timeView.setFrom(new DateTime(offer.getFrom()));
        timeView.setUntil(new DateTime(offer.getUntil()));
        timeView.setDistance(bookDataWrapper.getKm() > 0 ? Tools.formatDistance(this, bookDataWrapper.getKm() * 1000) : "");

        TextView priceView = findViewById(R.id.book_textView_price);
        priceView.setVisibility(View.GONE);
        int categoryId = offer.getCategory().getId();
        if (getEstimateResult() != null) {
            final PriceInfo priceInfo = getEstimateResult().getPriceInfoForCategoryId(categoryId);
            if (priceInfo != null) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(priceInfo.getPreferredTotalText());
                priceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPriceInfoDialog(priceInfo, bookDataWrapper.getKm() * 1000);
                    }
                });
            }
        }
        if (getCostEstimateResult() != null) {
            final CostEstimate costEstimate = getCostEstimateResult().getEstimateForCategoryId(categoryId);
            if (costEstimate != null) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(formatMoneyAmount(costEstimate.getTotal()));
                priceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEstimateDialog(costEstimate);
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation when the configuration wants it, then books.
     */
    public void onBookClicked(final boolean startDirectly) {
        setLastUIAction(startDirectly ? "onBookAndStartClicked" : "onBookClicked");
        boolean confirm = startDirectly ? getGeneralConfiguration().getShowStartDirectlyConfirmation()
                : getGeneralConfiguration().getShowBookConfirmation();
        if (!confirm) {
            book(startDirectly);
            return;
        }
        createAlertDialogBuilder()
                .setMessage(startDirectly ? R.string.book_start_directly_confirmation_message : R.string.book_confirmation_message)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        book(startDirectly);
                    }
                })
                .setNegativeButton(R.string.general_no, null)
                .show();
    }

    /**
     * An offer with warnings needs a comment for the call centre first.
     */
    private void book(boolean startDirectly) {
        bookClicked = !startDirectly;
        startDirectClicked = startDirectly;
        String warnings = getWarningsForReservationOffer(offer);
        if (warnings != null) {
            showCallcenterCommentDialog(offer, warnings, null);
        } else {
            postReservation(null);
        }
    }

    @Override
    public void onCallcenterCommentEntered(ReservationOffer reservationOffer, String comment, ReservationRequest request) {
        postReservation(comment);
    }

    @Override
    public void onCallcenterDialogCancelled(ReservationOffer reservationOffer) {
        bookClicked = false;
        startDirectClicked = false;
    }

    private void postReservation(String callcenterComment) {
        showProgressDialog(R.string.general_please_wait);
        PostReservationData data = new PostReservationData();
        data.setOfferId(offer.getId());
        if (callcenterComment != null) data.setCallcenterComment(callcenterComment);

        addRequestToQueue(new PostReservation(this, data) {
            @Override
            protected void deliverResponse(int reservationId) {
                loadReservation(reservationId);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onBookingFailed(error);
            }
        });
    }

    private void loadReservation(int reservationId) {
        addRequestToQueue(new GetReservation(this, reservationId) {
            @Override
            protected void deliverResponse(Reservation reservation) {
                onReservationBooked(reservation);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onBookingFailed(error);
            }
        });
    }

    private void onBookingFailed(RequestError error) {
        bookClicked = false;
        startDirectClicked = false;
        hideProgressDialog();
        onError(error);
    }

    /**
     * Hands the reservation to the main screen, which shows it (and starts it for "book and start").
     */
    private void onReservationBooked(Reservation reservation) {
        hideProgressDialog();
        addReservation(reservation);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_BOOK_RESULT, new BookResult(reservation, startDirectClicked));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Requests the same offer again, unless a booking is under way.
     */
    @Override
    protected void reload() {
        if (bookClicked || startDirectClicked) {
            return;
        }
        makeReservation(offer, bookDataWrapper.getStart(), bookDataWrapper.getEnd(), bookDataWrapper.getDefaultBookingTypeId(), bookDataWrapper.getDriverId());
    }

    @Override
    public boolean shouldShowProgressDialogOnMakeReservation() {
        return false;
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> reservationOffers) {
        offer = reservationOffers.get(0);
        showOffer();
    }

    @Override
    public void onOffersEmpty() {
        setResult(RESULT_OFFER_NOT_AVAILABLE);
        finish();
    }

    @Override
    protected CostEstimateResult getCostEstimateResult() {
        return bookDataWrapper.getCostEstimateResult();
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return bookDataWrapper.getEstimateResult();
    }

    @Override
    protected void onUpdateLocation(Location currentLocation) {
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
