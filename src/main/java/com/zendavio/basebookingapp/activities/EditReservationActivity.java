/*
 * Lets the user change an existing reservation's start and end time, driver and additional fields,
 * then submits the change to the booking web service and hands the updated reservation back to the
 * caller. The reservation arrives as an intent extra. Its dates are copied into two DateTime
 * fields that the pickers edit, and the correction methods keep these fields at least the minimum
 * duration apart. The parameter and custom field views are built once a driver list is available,
 * either from the cache or from a GetDrivers request. Confirming runs a chain of requests: post a
 * change request, fetch offers for its id, validate the fields, optionally collect a comment, then
 * PUT the reservation and finish with the result.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.analytics.AnalyticsReservationAction;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.custom_fields.AbstractFieldView;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.CustomFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.RidesharingDestinationFieldBehaviour;
import com.zendavio.cocosoftrestapi.requests.GetDrivers;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.PutReservation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Every request error in this activity ends in onError, which closes the progress dialog first;
 * the only exception is a parse error on the PUT, which reloads the reservation instead.
 */
public class EditReservationActivity extends AbstractWebserviceActivity {

	/**
	 * Key used both for the incoming reservation and for the changed one returned in the result
	 * intent.
	 */
	public static final String EXTRA_RESERVATION = "reservation";
	
	/**
	 * Result code set by backWithReservation when the change was saved.
	 */
	public static final int RESULT_RESERVATION_CHANGED = 456;
	
	
	private Reservation reservation;
	/**
	 * Working copies of the reservation's period. The pickers change them and the correct*IfNeeded
	 * methods adjust them; they are sent in the change request only on confirm.
	 */
	private DateTime dateTimeStart, dateTimeEnd;
	private EditText editTextStartDate, editTextStartTime;
	private EditText editTextEndDate, editTextEndTime;
	
	/**
	 * Built by initializeParameterViews. It stays null until the driver list has arrived, so the
	 * listeners and validation depend on that having happened.
	 */
	private FieldViewHolder fieldsHolder;
	private ListParameterFieldView<Driver> driverField;
	/**
	 * Default text colour taken from the start-date field, used to reset labels that an earlier
	 * validation turned red.
	 */
	private ColorStateList labelColor;
	
	private ScrollView scrollView;
	
	
	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_reservation);
		// Keeps the soft keyboard closed when the screen opens, even though edit texts are
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		scrollView = (ScrollView) findViewById(R.id.base_layout);
		// The scroll view is focusable and takes focus before its children, so a touch on empty
		// space moves focus away from a field.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);

		// Returning false leaves the touch unconsumed, so scrolling and child clicks still work
		// after focus is requested.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});

		
		// The caller must supply this extra; the code reads it without a null check.
		reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		enrichCrashlytics("lastUsedReservationId", reservation.getId());
		
		TextView tvTitle = (TextView) findViewById(R.id.edit_reservation_textView_title);
		TextView tvCategory = (TextView) findViewById(R.id.edit_reservation_textView_category);
		TextView tvPlace = (TextView) findViewById(R.id.edit_reservation_textView_location);
		
		
		// With reservation ids shown, the title resource is used as a message format and receives
		// the id as its argument.
		if (getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
			setTitle(Tools.messageFormat(getString(R.string.edit_reservation_title), 
					reservation.getId()));
		} else {
			setTitle(R.string.edit_reservation_title);
		}
		
		tvTitle.setText(reservation.getItem().getName());
		tvCategory.setText(reservation.getCategory().getName());
		tvPlace.setText(reservation.getLocation().getName() + "\n" 
				+ reservation.getCity().getName());
		
		// The reservation's from and until values are wrapped as Joda DateTimes so that the picker
		// callbacks can replace single parts with withDate and withTime.
		dateTimeStart = new DateTime(reservation.getFrom());
		dateTimeEnd = new DateTime(reservation.getUntil());
		
		editTextEndDate = (EditText) findViewById(R.id.edit_reservation_editTextEndDate);
		editTextEndDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onEndDateClicked(v);
			}
		});
		
		editTextEndTime = (EditText) findViewById(R.id.edit_reservation_editTextEndTime);
		editTextEndTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onEndTimeClicked(v);
			}
		});
		
		editTextStartDate = (EditText) findViewById(R.id.edit_reservation_editTextStartDate);
		editTextStartDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStartDateClicked(v);
			}
		});
		
		editTextStartTime = (EditText) findViewById(R.id.edit_reservation_editTextStartTime);
		editTextStartTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onStartTimeClicked(v);
			}
		});

		// A null cache means no drivers have been fetched yet. A cached list, even an empty one,
		// is used directly and no request is made.
		if(CacheAdapter.getDrivers(this) == null) {
			setLoading(true);
			addRequestToQueue(new GetDrivers(this, getSelectedCustomer().getId()) {
				
				@Override
				protected void deliverResponse(ListResponse<Driver> response) {
					setLoading(false);
					// The fetched list is cached before the views are built, so later screens can
					// skip the request.
					CacheAdapter.setDrivers(EditReservationActivity.this, response.getListData());
					initializeParameterViews(response.getListData());
				}
				
				@Override
				public void deliverRequestError(RequestError error) {
					onError(error);
				}
			});
		} else {
			initializeParameterViews(CacheAdapter.getDrivers(EditReservationActivity.this));
		}
	}
	
	@Override
	protected void onBaseInitialized() {
		// Fills the four date and time fields from the working DateTimes.
		showDateTimeStart();
		showDateTimeEnd();
	}
	
	/**
	 * Builds the fixed parameter fields (driver, ride sharing, destination, remark, insurance),
	 * then lets FieldViewHolder lay them out together with the provider's custom fields. Any
	 * earlier views are removed first, so the method can run again.
	 */
	private void initializeParameterViews(List<Driver> driverDataList) {
		// Initialize parameter views and their dependencies
		final ArrayList<ParameterFieldView> parameterFieldViews = new ArrayList<ParameterFieldView>();
		
		final boolean rideShareValue = reservation.getAvailableForRideSharing();
		final String destinationValue = reservation.getDestination();
		final String remarkValue = reservation.getExternalRemark();
		// The insurance checkbox is ticked only when the reservation already has trip insurance;
		// every other insurance type shows as unticked.
		final boolean insuranceTypeValue = reservation.getInsuranceType() == InsuranceType.TripInsurance;

		// Preselects the reservation's driver if the list holds it, else the customer's main driver.
		// If neither matches, or no main driver is set, nothing is preselected.
		Driver driverValue = null;
		if(driverDataList.contains(reservation.getDriver())){
			driverValue = reservation.getDriver();
		} else if(getSelectedCustomer().getMainDriverId() != null){
			for(Driver driver : driverDataList){
				if(driver.getId().equals(getSelectedCustomer().getMainDriverId())){
					driverValue = driver;
				}
			}
		}
		
		driverField = new ListParameterFieldView<Driver>(driverDataList, this, driverValue, getString(R.string.driver_desc), ParameterFieldType.driver,
				getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(), true);
		parameterFieldViews.add(driverField);
		
		final CheckParameterFieldView rideshareField = new CheckParameterFieldView(this, 
				getString(R.string.rideshare_desc), getString(R.string.rideshare_value), 
				ParameterFieldType.availableForRideSharing, rideShareValue, 
				getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), 
				true);

		// When ride sharing is toggled, the holder is told, so that fields depending on the
		// checkbox, such as the destination in the second branch below, can update. The holder is
		// created later in this method, hence the null check.
		rideshareField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Notify change to all field holders which are dependent
				if (fieldsHolder != null) {
					fieldsHolder.notifyDependencyChange(rideshareField);
				}
			}
		});
		parameterFieldViews.add(rideshareField);
		
		RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour = getProviderConfiguration().getReservationDetails()
				.getRidesharingDestinationFieldBehaviour();

		// For these two behaviours the destination field gets no parent field and no dependency
		// flag. For every other behaviour it is tied to the rideshare checkbox.
		if (ridesharingDestinationFieldBehaviour == RidesharingDestinationFieldBehaviour.RidesharingDestinationFieldAlwaysMandatory
				|| ridesharingDestinationFieldBehaviour == RidesharingDestinationFieldBehaviour.NoRidesharingDestinationFieldMandatory) {
			TextParameterFieldView destinationFieldView = new TextParameterFieldView(this, getString(
					R.string.destination_desc), null, getString(R.string.destination_error), true, ParameterFieldType.destination, destinationValue,
					"", false, ridesharingDestinationFieldBehaviour.isDestinationFieldVisible(), true,
					ridesharingDestinationFieldBehaviour.isDestinationFieldMandatory());
			parameterFieldViews.add(destinationFieldView);

		} else {
			TextParameterFieldView destinationFieldView = new TextParameterFieldView(this, getString(R.string.destination_desc), rideshareField,
					getString(R.string.destination_error), true, ParameterFieldType.destination, destinationValue, "", true,
					ridesharingDestinationFieldBehaviour.isDestinationFieldVisible(), true,
					ridesharingDestinationFieldBehaviour.isDestinationFieldMandatory());
			parameterFieldViews.add(destinationFieldView);
		}
		
		// The remark is optional (mandatory flag false) and shown only when the runtime
		// configuration allows it; it gets a hint text and no error text.
		TextParameterFieldView remarkFieldView = new TextParameterFieldView(this, getString(R.string.remark_desc), null, null,
				false, ParameterFieldType.externalRemark, remarkValue, getString(R.string.remark_hint), true, 
				getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark(), 
				true, false);
		parameterFieldViews.add(remarkFieldView);
		
		parameterFieldViews.add(new CheckParameterFieldView(this, getString(R.string.insurance_desc), 
				getString(R.string.insurance_value), ParameterFieldType.insuranceType, insuranceTypeValue, 
				getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(), true));
		
		final ArrayList<ParameterFieldView> eventListFieldViews = new ArrayList<ParameterFieldView>();
		
		// Create views for the parameter and custom fields and add them to the layout
		LinearLayout customFieldLayout = (LinearLayout) findViewById(R.id.edit_reservation_additional_fields);
		// Clearing the container stops a second initialisation from adding the fields twice.
		customFieldLayout.removeAllViews();
		fieldsHolder = new FieldViewHolder(parameterFieldViews, getProviderConfiguration().getCustomFields(), 
				eventListFieldViews, reservation.getCustomFieldValues(), this, customFieldLayout, true, false);
		
		labelColor = editTextStartDate.getTextColors();
		
		// The note explaining mandatory markers is shown only if at least one field can become
		// mandatory.
		if (fieldsHolder.anyFieldIsConditionallyMandatory()) {
			findViewById(R.id.edit_reservation_mandatory_description).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.edit_reservation_mandatory_description).setVisibility(View.GONE);
		}
		// Ends the loading state started while drivers were fetched; this has no effect when the
		// drivers came from the cache.
		setLoading(false);
	}
	
	
	
	/**
	 * Opens a time picker preset to the current end time. Choosing a time moves the start back if
	 * needed and refreshes the display.
	 */
	public void onEndTimeClicked(View v) {
		setLastUIAction("onEndTimeClicked");
		TimePickerDialog tpd = TimePickerDialog.newInstance(
			new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
					// Seconds and milliseconds are zeroed; the picker's seconds value is ignored.
					dateTimeEnd = dateTimeEnd.withTime(hourOfDay, minute, 0, 0);
					correctStartDateIfNeeded();
					showDateTimeEnd();
				}
			}, dateTimeEnd.getHourOfDay(), dateTimeEnd.getMinuteOfHour(), DateFormat.is24HourFormat(this));
		int defaultMinutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
		// The selectable times are built from the reservation's own unit in minutes when it has a
		// behaviour, otherwise from the provider's default minutes per unit.
		tpd.setSelectableTimes(
				Tools.createTimepointArray(reservation.getBehaviour() != null ?
						reservation.getBehaviour().getReservationUnitInMinutes() :
						defaultMinutesPerUnit));
		tpd.setThemeDark(isDarkTheme());
		tpd.show(getFragmentManager(), "Timepickerdialog");
	}

	/**
	 * Pushes the end forward whenever the gap is not larger than the minimum duration. Example
	 * with a 60-minute minimum: start 10:00 and end 10:30 give end-minus-60 of 9:30; the start is
	 * not before that, so the end becomes 11:00.
	 */
	private void correctEndDateIfNeeded() {
		Integer minDuration = getProviderConfiguration().getReservationParameter().getDurationMinimum(); 
		if (!dateTimeStart.isBefore(dateTimeEnd.minusMinutes(minDuration))) {
			dateTimeEnd = dateTimeStart.plusMinutes(minDuration);
		}
		showDateTimeEnd();
	}
	/**
	 * Mirror of correctEndDateIfNeeded that moves the start back instead. Example with a 60-minute
	 * minimum: end 12:00 and start 11:30 give start-plus-60 of 12:30; the end is not after that,
	 * so the start becomes 11:00.
	 */
	private void correctStartDateIfNeeded() {
		Integer minDuration = getProviderConfiguration().getReservationParameter().getDurationMinimum(); 
		if (!dateTimeEnd.isAfter(dateTimeStart.plusMinutes(minDuration))) {
			dateTimeStart = dateTimeEnd.minusMinutes(minDuration);
		}
		showDateTimeStart();
	}

	/**
	 * Opens a date picker for the end date. The picker counts months from 0 and Joda from 1, hence
	 * the minus one here and the plus one in the callback: March is 2 in the picker and 3 in Joda.
	 */
	public void onEndDateClicked(View v) {
		setLastUIAction("onEndDateClicked");
		DatePickerDialog dpd = DatePickerDialog.newInstance(
			new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
					// Only the date changes; the end keeps its time of day.
					dateTimeEnd = dateTimeEnd.withDate(year, monthOfYear + 1, dayOfMonth);
					correctStartDateIfNeeded();
					showDateTimeEnd();
				}
			}, dateTimeEnd.getYear(), dateTimeEnd.getMonthOfYear() - 1, 
			dateTimeEnd.getDayOfMonth());
		dpd.setThemeDark(isDarkTheme());
		dpd.show(getFragmentManager(), "Datepickerdialog");
	}
	
	/**
	 * Both halves follow the device settings: the date goes through formatDateOnly and the time
	 * through the system time format.
	 */
	private void showDateTimeEnd() {
		editTextEndDate.setText(formatDateOnly(dateTimeEnd));
		editTextEndTime.setText(DateFormat.getTimeFormat(this).format(dateTimeEnd.toDate()));
	}

	private void showDateTimeStart() {
		editTextStartDate.setText(formatDateOnly(dateTimeStart));
		editTextStartTime.setText(DateFormat.getTimeFormat(this).format(dateTimeStart.toDate()));
	}

	public void onStartTimeClicked(View v) {
		setLastUIAction("onStartTimeClicked");
		TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
				// The start changed, so the end is pushed forward if needed; the end correction
				// also redraws the end fields.
				dateTimeStart = dateTimeStart.withTime(hourOfDay, minute, 0, 0);
				correctEndDateIfNeeded();
				showDateTimeStart();
			}
		}, dateTimeStart.getHourOfDay(), dateTimeStart.getMinuteOfHour(), DateFormat.is24HourFormat(this));
		int defaultMinutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
		tpd.setSelectableTimes(
				Tools.createTimepointArray(reservation.getBehaviour() != null ?
						reservation.getBehaviour().getReservationUnitInMinutes() :
						defaultMinutesPerUnit));
		tpd.setThemeDark(isDarkTheme());
		tpd.show(getFragmentManager(), "Timepickerdialog");
	}

	/**
	 * Same as onEndDateClicked, but for the start, and it corrects the end rather than the start.
	 */
	public void onStartDateClicked(View v) {
		setLastUIAction("onStartDateClicked");
		DatePickerDialog dpd = DatePickerDialog.newInstance(
			new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
					dateTimeStart = dateTimeStart.withDate(year, monthOfYear + 1, dayOfMonth);
					correctEndDateIfNeeded();
					showDateTimeStart();
				}
			}, dateTimeStart.getYear(), dateTimeStart.getMonthOfYear() - 1, 
			dateTimeStart.getDayOfMonth());
		dpd.setThemeDark(isDarkTheme());
		dpd.show(getFragmentManager(), "Datepickerdialog");
	}

	/**
	 * First step of saving. A change request with the new period and the chosen driver is posted,
	 * and the returned request id is used to ask for offers. Only a usable offer leads on to field
	 * validation.
	 */
	private void startChangeReservationTask() {
		showProgressDialog(getString(R.string.edit_reservation_wait_message));

		// The driver field must hold a value here, since its id is read directly.
		ReservationRequest changeRequest = reservation.createChangeRequest(dateTimeStart.toDate(), 
				dateTimeEnd.toDate(), driverField.getValue().getId());

		
		// Next: Check, whether this reservation is available for the user

		final PostReservationRequest request = new PostReservationRequest(
				this, changeRequest) {

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}

			// The service answers the posted request with an id. Offers for the change are then
			// fetched with that id as a second request.
			@Override
			public void deliverRequestId(int requestId) {
				// Get the reservation offers if possible
				final GetReservationOffers getOffersRequest = new GetReservationOffers(
						EditReservationActivity.this, requestId) {

					@Override
					public void deliverRequestError(RequestError error) {
						onError(error);
					}
					
					@Override
					protected void deliverResponse(
							ListResponse<ReservationOffer> response) {
						// A max count of zero, a missing list or an empty list all mean the change
						// cannot be booked, so the attempt ends with a message.
						if ((response.getMaxCount() != null && response.getMaxCount() == 0) || response.getListData() == null
								|| response.getListData().size() == 0) {
							showError(getString(R.string.edit_reservation_changes_not_possible));
							setLoading(false);
							hideProgressDialog();
						} else {
							// Only the first offer is used; any others are ignored.
							checkFieldsAndMoveOn(response.getListData().get(0));
						}
					}
				};
				addRequestToQueue(getOffersRequest);
			}
		};
		
		addRequestToQueue(request);

	}
	
	/**
	 * If the offer produces a warning, it is shown in the comment dialog instead of saving at
	 * once; the comment callback below then saves with the entered text. Otherwise the reservation
	 * is saved without a comment.
	 */
	private void checkOfferAndMoveOn(ReservationOffer offer) {
		String comment = getWarningsForReservationOffer(offer);
		if (comment != null) {
			showCallcenterCommentDialog(offer, comment, null);
		} else {
			startPutReservation(offer, null);
		}
	}
	
	
	@Override
	public void onCallcenterDialogCancelled(ReservationOffer option) {
		super.onCallcenterDialogCancelled(option);
		// Cancelling the dialog ends the attempt, so loading and the progress dialog are cleared.
		setLoading(false);
		hideProgressDialog();
	}

	/**
	 * Saves with the comment typed into the dialog. startPutReservation gives that comment
	 * precedence over any comment field value.
	 */
	@Override
	public void onCallcenterCommentEntered(ReservationOffer option,
			String comment, ReservationRequest request) {
		super.onCallcenterCommentEntered(option, comment, request);
		startPutReservation(option, comment);
	}
	
	/**
	 * Validates all fields before saving. Valid input goes on to the offer warning check; invalid
	 * input marks labels, scrolls and shows the errors.
	 */
	private void checkFieldsAndMoveOn(ReservationOffer offer) {
		// Check all fields and show error messages if necessary
		for (AbstractFieldView avw : fieldsHolder.getAllFields()) {
			// Labels coloured red by an earlier attempt are reset first, so only the current
			// errors stay marked.
			if (avw.isShown()) {
				avw.getLabelView().setTextColor(labelColor);
			}
		}
		
		// An empty list means every field passed.
		ArrayList<AbstractFieldView> errorFields = fieldsHolder.checkFields();

		if (!errorFields.isEmpty()) {

			String errorMessage = "";
			boolean firstMessage = true;
			for (AbstractFieldView vw : errorFields) {
				vw.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_light));
				if (!firstMessage) {
					errorMessage += "\n";
				}
				// The message lists one line per failing field. Two errors "A" and "B" give "- A",
				// a newline, then "- B".
				errorMessage += "- " + vw.checkValue();
				firstMessage = false;
			}
			if (scrollView == null)
				scrollView = (ScrollView) findViewById(R.id.base_layout);
			// Scrolls to 500 pixels below the bottom of the first failing field's row, so that row
			// lands in view.
			scrollView.smoothScrollTo(0, errorFields.get(0).getRow(false, true, false).getBottom()+ 500);
			// The progress dialog is closed before the errors are shown, because the save stops
			// here.
			hideProgressDialog();
			showError(errorMessage);

		} else {
			checkOfferAndMoveOn(offer);
		}

	}

	
	/**
	 * Copies every field value into the PUT payload. Custom fields go into a map keyed by field
	 * number, and parameter fields go to their matching setters by type.
	 */
	private void startPutReservation(ReservationOffer offer, String comment) {
		
		PostReservationData reservationData = new PostReservationData();
		
		HashMap<Integer, CustomFieldValue> customFieldValues = new HashMap<Integer, CustomFieldValue>();
		
		for (AbstractFieldView view : fieldsHolder.getAllFields()) {
			if (view instanceof CustomFieldView) {
				CustomFieldView customView = (CustomFieldView) view;
				customFieldValues.put(customView.getCustomField().getFieldNumber(), customView.getValue());
			}
			if (view instanceof ParameterFieldView) {
				ParameterFieldView parameterView = (ParameterFieldView) view;
				switch (parameterView.getType()) {
				case availableForRideSharing:
					reservationData.setAvailableForRideSharing((Boolean) view.getValue());
					break;
				case insuranceType:
					// The insurance checkbox maps to one of only two types: ticked becomes
					// TripInsurance, unticked becomes NoInsurance.
					reservationData.setInsuranceType(
							((Boolean) view.getValue()).booleanValue() ? InsuranceType.TripInsurance : InsuranceType.NoInsurance);
					break;
				case destination:
					reservationData.setDestination((String) view.getValue());
					break;
				case externalRemark:
					reservationData.setExternalRemark((String) view.getValue());
					break;
				case callcenterComment:
					reservationData.setCallcenterComment((String) view.getValue());
					break;
				case driver:
					reservationData.setDriver ((Driver) view.getValue());
					break;
				default:
					break;
				}
			}
		}
		
		reservationData.setCustomFieldValues(customFieldValues);
		
		// This runs after the loop, so a comment from the dialog replaces any value taken from a
		// callcenter comment field.
		if (comment != null) {
			reservationData.setCallcenterComment(comment);
		}
		// The payload names both the chosen offer and the reservation being changed.
		reservationData.setOfferId(offer.getId());
		reservationData.setReservationId(reservation.getId());
		
		PutReservation putReservation = new PutReservation(this, 
				reservationData) {
			
			@Override
			protected void deliverResponse(Reservation newReservation) {
				// The service may answer without a body. In that case the saved reservation is
				// fetched again, so the caller still receives the current data.
				if (newReservation != null) {
					backWithReservation(newReservation);
				} else {
					reloadReservationAndExit(EditReservationActivity.this.reservation.getId());
				}
			}
			
			@Override
			public void deliverRequestError(RequestError error) {
                // A parse error means the response could not be read; reload the
                // reservation and exit instead
                if (error.getVolleyError() instanceof ParseError) {
                    reloadReservationAndExit(EditReservationActivity.this.reservation.getId());
                } else {
                    onError(error);
                }
			}
		};
		addRequestToQueue(putReservation); 
	}
	
	@Override
	public void onError(RequestError error) {
		hideProgressDialog();
		super.onError(error);
	}
	
	/**
	 * Fetches the reservation by id and finishes with it. This handles responses to the PUT that
	 * were empty or could not be read.
	 */
	private void reloadReservationAndExit(int reservationId) {
		addRequestToQueue(new GetReservation(this, reservationId) {
			
			@Override
			protected void deliverResponse(Reservation newReservation) {
				backWithReservation(newReservation);
			}
			
			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		});
	}
	
	/**
	 * Closes the progress dialog, stores the reservation through saveReservation, tracks the
	 * change, then finishes with the result.
	 */
	private void backWithReservation(Reservation newReservation) {
		hideProgressDialog();
		saveReservation(newReservation);
		setLoading(false);
		trackReservationEvent(AnalyticsReservationAction.changed, AnalyticsTools.getReservationIdLabel(newReservation));

		// The launching intent is reused as the result, with its reservation extra replaced by the
		// new one.
		Intent returnIntent = getIntent();
		returnIntent.putExtra(EXTRA_RESERVATION, newReservation);

		// The custom result code tells the caller the reservation changed, unlike a plain back
		// press.
		setResult(RESULT_RESERVATION_CHANGED, returnIntent);
		finish();
		useBackTransition();
	}
	
	/**
	 * Entry point for the confirm button; it starts the request chain in
	 * startChangeReservationTask.
	 */
	public void onConfirmReservationClicked(View v) {
		setLastUIAction("onConfirmReservationClicked");
		startChangeReservationTask();
	}
	
	@Override
	public void onBackPressed() {
		// The back transition is applied after the base handling, which finishes the activity.
		super.onBackPressed();
		useBackTransition();
	}


    @Override
	public List<PiwikVariable> getScreenVariables() {
		List<PiwikVariable> variables = super.getScreenVariables();

		// Reads the reservation from the intent again instead of using the field, and overwrites
		// the field as it does so.
		reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);

		// The reservation id is reported as screen variable slot 1 under the name "reservationId".
		variables.add(new PiwikVariable(1, "reservationId", String.valueOf(reservation.getId())));
		return variables;
	}
}
