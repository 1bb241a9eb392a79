/*
 * Lets a reservation detail screen extend a reservation's end time and show a keymanager access
 * message. Extension starts at showExtentDialog, which offers fixed steps or a date/time picker
 * dialog; both paths end in extendReservation(DateTime). That method posts a change request,
 * fetches the offers for it, checks the single offer, may pass through warning or comment dialogs,
 * and then puts the reservation and calls onExtendSuccessful. All steps share the reservation
 * field, which must be loaded through getReservation or setReservation before any of them runs,
 * because they read it directly.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.ExtensionValueAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.PutReservation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;

public abstract class AbstractReservationDetailActivity extends AbstractLocationListenerActivity {

    /**
     * Intent extra key under which the Reservation arrives as a Serializable; getReservation reads
     * it.
     */
    public static String EXTRA_RESERVATION = "reservation";
    private Reservation reservation;
    private EditText extendToEndEditTextDate;
    private EditText extendToEndEditTextTime;
    /**
     * Working end time for the end-date dialog: reset to the reservation's current end each time
     * the dialog opens, and moved only forward by updateNewEndTime.
     */
    private DateTime newEndDate;

    /**
     * Reads the intent extra only while the field is null, so a value stored by setReservation
     * takes precedence; if the extra is absent the field stays null and the lookup is repeated on
     * the next call.
     */
    public Reservation getReservation() {
        if (reservation == null) {
            reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        }
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    /**
     * A negative value is the -1 entry that showExtentDialog appends and means "pick an end date";
     * otherwise minutes are added to the current end, e.g. until 14:00 with 30 gives 14:30.
     */
    private void extendReservation(Integer minutes) {
        if (minutes < 0) {
            // extend to endTime
            showExtendToDateDialog();
        } else {
            // extend by x minutes
            DateTime newDateTime = new DateTime(reservation.getUntil()).plusMinutes(minutes);
            extendReservation(newDateTime);
        }
    }

    /**
     * Asks the runtime configuration for the extension steps that fit the reservation unit,
     * passing -1 when the reservation has no behaviour; with no steps it goes straight to the
     * end-date dialog.
     */
    public void showExtentDialog() {

        final ArrayList<Integer> possibleExtTimes = getRuntimeConfiguration().getReservationConfiguration().getPossibleExtensionValuesAsList(reservation.getBehaviour() != null ? reservation.getBehaviour().getReservationUnitInMinutes() : -1);
        if ((possibleExtTimes.size() == 0)) {
            showExtendToDateDialog();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
            builder.setTitle(R.string.extend_trip_title);
            // Appends -1 as the last row, so the final choice in the list opens the end-date
            // dialog instead of adding minutes.
            possibleExtTimes.add(possibleExtTimes.size(), -1);
            final ExtensionValueAdapter adapter = new ExtensionValueAdapter(this, possibleExtTimes);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    extendReservation(adapter.getItem(which));
                }
            });
            builder.create().show();
        }
    }

    private void showExtendToDateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        setLoading(false);
        builder.setTitle(R.string.extend_reservation_to_end_date_dialog_title);
        // Resetting here keeps a selection from an earlier, cancelled dialog from carrying over;
        // it must precede updateNewEndTime below, which ignores calls while newEndDate is null.
        newEndDate = new DateTime(reservation.getUntil());
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_extend_to_end_date, null);
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
        builder.setView(dialogLayout, paddingPx, 10, paddingPx, 10);
        extendToEndEditTextDate = ((EditText) dialogLayout.findViewById(R.id.extend_to_end_date_editTextDate));
        extendToEndEditTextTime = ((EditText) dialogLayout.findViewById(R.id.extend_to_end_date_editTextTime));
        updateNewEndTime(newEndDate);
        extendToEndEditTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLastUIAction("onNewEndDateClicked");
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                        // The picker uses zero-based months and Joda one-based ones, so picker
                        // month 0 becomes January (1); the opposite shift is applied when the
                        // picker is opened below.
                        DateTime newDate = newEndDate.withDate(year, month + 1, day);
                        updateNewEndTime(newDate);
                    }
                }, newEndDate.getYear(), newEndDate.getMonthOfYear() - 1, newEndDate.getDayOfMonth());
                dpd.setThemeDark(isDarkTheme());
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });
        extendToEndEditTextTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLastUIAction("onNewEndTimeClicked");
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hours, int minutes, int second) {
                        // Seconds and milliseconds are zeroed, and the picker's second argument is
                        // ignored.
                        DateTime newDate = newEndDate.withTime(hours, minutes, 0, 0);
                        updateNewEndTime(newDate);
                    }
                }, newEndDate.getHourOfDay(), newEndDate.getMinuteOfHour(), DateFormat.is24HourFormat(AbstractReservationDetailActivity.this));
                // Limits selectable times to the reservation-unit grid, falling back to the
                // provider's minutes per unit when the reservation has no behaviour.
                tpd.setSelectableTimes(Tools.createTimepointArray(reservation.getBehaviour() != null ? reservation.getBehaviour().getReservationUnitInMinutes() : getProviderConfiguration().getReservationParameter().getMinutesPerUnit().intValue()));
                tpd.setThemeDark(isDarkTheme());

                tpd.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        // The real OK handler is attached in onShow, since the dialog's positive button is only
        // available once the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog_interface) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // execute the extension
                        extendReservation(newEndDate);
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }


    /**
     * Keeps the current start and sends the new end as a change request; the returned request id
     * feeds callGetReservationOffers, and any request error goes to onError.
     */
    public void extendReservation(DateTime endDate) {
        showProgressDialog(R.string.extend_trip_wait_message);
        // callPostReservationRequest
        final ReservationRequest reservationRequest = reservation.createChangeRequest(reservation.getFrom(), endDate.toDate(), null);
        PostReservationRequest postReservationRequest = new PostReservationRequest(this, reservationRequest) {

            @Override
            public void deliverRequestId(int reservationRequestId) {
                callGetReservationOffers(reservationRequestId, reservationRequest);
            }


            @Override
            public void deliverRequestError(RequestError error) {
                AbstractReservationDetailActivity.this.onError(error);
            }
        };
        addRequestToQueue(postReservationRequest);
    }

    /**
     * Exactly one offer proceeds to checkOffer with the progress dialog still up; zero offers
     * means the change failed, and more than one is reported as an error. Both failure branches
     * hide the progress dialog first.
     */
    protected void callGetReservationOffers(final Integer reservationRequestId, final ReservationRequest reservationRequest) {
        GetReservationOffers getReservationOffers = new GetReservationOffers(this, reservationRequestId) {


            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> response) {
                if (response.getListData().size() == 1) {
                    ReservationOffer offer = response.getListData().get(0);
                    checkOffer(offer, reservationRequest);
                } else if (response.getListData().size() == 0) {
                    // no offer returned, reservationRequest failed
                    hideProgressDialog();
                    showError(R.string.extend_error_message);
                } else {
                    // got more than one offer
                    hideProgressDialog();
                    showError("More than 1 offer came back");
                }
            }

            @Override
            public void deliverRequestError(RequestError error) {
                AbstractReservationDetailActivity.this.onError(error);
            }
        };
        addRequestToQueue(getReservationOffers);
    }

    /**
     * A NotOk summary means the change was refused, so the reasons are shown instead of saving;
     * otherwise the offer is saved directly or, when it carries warnings, after the call-centre
     * comment dialog.
     */
    private void checkOffer(ReservationOffer offer, ReservationRequest reservationRequest) {
        if (offer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk)) {
            // there is an error
            // check for which reason
            setLoading(false);
            hideProgressDialog();
            // Collecting into a set drops duplicate results, and removing summary leaves only the
            // specific reasons; because HashSet order is unspecified, the joined lines may appear
            // in any order.
            HashSet<CheckResult> checkResults = new HashSet<>();
            checkResults.addAll(offer.getCheckResultsForCheckResultType(CheckResultType.NotOk));
            checkResults.remove(CheckResult.summary);
            ArrayList<String> checkResultTexts = new ArrayList<>();
            for (CheckResult result : checkResults) {
                String text = getString(Tools.getErrorStringRessourceIdForCheckResult(result));
                checkResultTexts.add(text);
            }
            setLoading(false);
            hideProgressDialog();
            showError(TextUtils.join("\n", checkResultTexts));
        } else {
            String warnings = getWarningsForReservationOffer(offer);

            // With no warnings the offer is saved without a comment, and the end-time check is
            // still left to run.
            if (warnings == null || warnings.isEmpty()) {
                // no errors and no warnings
                // callPutReservations for editing existing reservation
                callPutReservations(offer, null, reservationRequest, false);
            } else {
                // ok-checkState, but there are warnings
                // show callcenter_comment_dialog

                showCallcenterCommentDialog(offer, warnings, reservationRequest);
            }
        }
    }

    /**
     * Cancelling the shorter-end warning ends the chain here, so only the progress dialog needs
     * closing.
     */
    @Override
    protected void onEndtimeShorterWarningCancel(ReservationOffer offer, ReservationRequest reservationRequest) {
        super.onEndtimeShorterWarningCancel(offer, reservationRequest);
        hideProgressDialog();
    }

    /**
     * Passes true so the end-time check in callPutReservations is not shown a second time for the
     * same offer.
     */
    @Override
    protected void onEndtimeShorterWarningContinue(ReservationOffer offer, ReservationRequest reservationRequest) {
        super.onEndtimeShorterWarningContinue(offer, reservationRequest);
        callPutReservations(offer, null, reservationRequest, true);
    }

    /**
     * Does nothing until the dialog has set newEndDate and both fields, and rejects any time
     * before the current end; e.g. with until 18:00, picking 17:30 the same day leaves the fields
     * and newEndDate unchanged.
     */
    private void updateNewEndTime(DateTime newDate) {
        if (newEndDate != null && extendToEndEditTextDate != null && extendToEndEditTextTime != null) {
            if (newDate.isBefore(new DateTime(reservation.getUntil()))) {
                // do not set date before currentEndData
                return;
            }
            newEndDate = newDate;
            extendToEndEditTextDate.setText(formatDateOnly(newEndDate));
            extendToEndEditTextTime.setText(DateFormat.getTimeFormat(this).format(newEndDate.toDate()));
        }
    }

    /**
     * If the offer ends before the requested end and the user has not confirmed this, the warning
     * dialog is shown and saving waits for its continue or cancel callback; e.g. requested 18:00
     * against an offer until 17:30 triggers it.
     */
    protected void callPutReservations(ReservationOffer offer, String comment, ReservationRequest reservationRequest, boolean endtimeWarningConfirmed) {
        // check, if end-time is shorter than requested
        if (offer.getUntilUtc().isBefore(new DateTime(reservationRequest.getUntil())) && !endtimeWarningConfirmed) {
            showEndtimeShorterWarningDialog(offer, reservationRequest);
            return;
        }

        // Save data comes from the loaded reservation plus the offer id; a null comment leaves the
        // call-centre comment unset.
        PostReservationData reservationData = reservation.getPostReservationData(offer.getId());
        if (comment != null) reservationData.setCallcenterComment(comment);

        PutReservation putReservation = new PutReservation(this, reservationData) {

            @Override
            protected void deliverResponse(Reservation response) {
                // The returned reservation is not used here; the subclass decides how to refresh.
                onExtendSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                AbstractReservationDetailActivity.this.onError(error);
            }
        };
        addRequestToQueue(putReservation);
    }

    /**
     * Callback from the comment dialog: the comment is attached, and false keeps the shorter-end
     * check active.
     */
    @Override
    public void onCallcenterCommentEntered(ReservationOffer offer, String comment, ReservationRequest reservationRequest) {
        callPutReservations(offer, comment, reservationRequest, false);
    }

    /**
     * Cancelling the comment dialog stops the extension without saving, so only the progress
     * dialog is closed.
     */
    @Override
    public void onCallcenterDialogCancelled(ReservationOffer offer) {
        hideProgressDialog();
    }

    /**
     * True only when the device is a keymanager, the general configuration's package VCS flag is
     * off, and the reservation has a TAN.
     */
    public boolean shouldUseKeymanagerAccessMessage() {
        return isKeymanager() && !getRuntimeConfiguration().getGeneralConfiguration().getPackageVcs() && reservation.getTan() != null;
    }

    /**
     * Formats the TAN, chooses the end-reservation message for Command.end and the start message
     * for any other command, and highlights the TAN inside it; OK dismisses and calls reload,
     * while the neutral button calls onCallcenterButtonClicked.
     */
    public void showKeymanagerAccessMessageDialog(final SendVCSForReservationActivity.Command command) {
        String tan = Tools.messageFormat(getString(R.string.tan_format), reservation.getTan());
        AlertDialog.Builder builder = createAlertDialogBuilder();
        int messageIdRes = command == SendVCSForReservationActivity.Command.end ? R.string.start_end_km_info_message_end_reservation_without_vcs : R.string.start_end_km_info_message_start_reservation_without_vcs;
        builder.setMessage(Tools.highlightWordInString(Tools.messageFormat(getString(messageIdRes), tan), tan));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reload();
            }
        });
        builder.setNeutralButton(R.string.start_end_call_callcenter_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCallcenterButtonClicked();
            }
        });
        builder.show();
    }

    /**
     * Requires device capabilities to be present, so a reservation without them is never treated
     * as a keymanager.
     */
    public boolean isKeymanager() {
        return reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager;
    }

    /**
     * Called once the PutReservation request has succeeded.
     */
    public abstract void onExtendSuccessful();

    /**
     * Called after the user confirms the keymanager access message.
     */
    protected abstract void reload();

}
