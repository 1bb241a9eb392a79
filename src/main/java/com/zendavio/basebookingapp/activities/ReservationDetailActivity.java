/*
 * Shows one reservation's details (item or category, usage state, location map, times, price,
 * remark and extra fields) and offers start, edit, extend, revoke and navigate actions. The
 * reservation is taken from the base class in onCreate and first rendered by showReservationData
 * when the base class calls onBaseInitialized. reload fetches it again through GetReservation, and
 * a changed response replaces the field, the base class copy and the cached list entry. While
 * resumed, two timers post to the UI thread: one re-evaluates the buttons every five seconds and
 * one reloads every thirty; onPause cancels both and onResume builds new ones. Starting passes a
 * time gate, a distance check and question definitions, and a successful VCS result hands over to
 * DriveActivity.
 */
package com.zendavio.basebookingapp.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.analytics.AnalyticsReservationAction;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.views.ReservationTimeView;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationBehaviour;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.requests.DeleteReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservation;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * 
 * The {@code ReservationDetailActivity} provides the UI for showing the details
 * of a reservation with data loaded from the CoCoSoft server.
 * 
 */
public class ReservationDetailActivity extends AbstractReservationDetailActivity implements OnMapReadyCallback {

	/**
	 * Boolean intent extra; when true, onCreate calls startReservation with isDirectStart set, so
	 * the distance check is skipped.
	 */
	public static final String EXTRA_START_DIRECT = "startDirect";

	/**
	 * Period in milliseconds of the data reload timer scheduled in onResume, and also the window
	 * onResume uses to work out how long the first reload waits after the last render.
	 */
	public static final int RESERVATION_RELOAD_TIME = 30000; // 30 seconds
	/**
	 * Initial delay and period in milliseconds of the timer that re-runs initializeButtons, so
	 * buttons appear, dim or vanish as time limits pass even without a reload.
	 */
	public static final int BUTTON_RELOAD_PERIOD = 5000; // 5 seconds

	/**
	 * Set by showReservationData on every render; onResume compares it with the reload period to
	 * time the first reload after a pause. It is null until the first render.
	 */
	private DateTime lastReloadDateTime;
	/**
	 * Timers are created anew in each onResume and cancelled in onPause, because a cancelled
	 * java.util.Timer rejects new tasks.
	 */
	private Timer reloadTimer;
	private TimerTask reloadTimerTask;
	private Timer buttonTimer;

	private MapView mapView;
	/**
	 * Null until onMapReady; showPositionOnMap returns early while it is null.
	 */
	private GoogleMap map;

	/**
	 * The reservation being shown. Reload responses, the edited reservation returned from
	 * EditReservationActivity and getScreenVariables replace it, and it is read throughout the
	 * screen.
	 */
	private Reservation reservation;

	/**
	 * The remark views are looked up in showReservationData and stay null until their section has
	 * been rendered; the click toggles check for null first.
	 */
	private TextView tv_category_remark;
	private TextView tv_location_remark;
	private TextView tv_usage_state;
	private TextView tv_usage_state_remark;
	private AppCompatButton deleteButton;

	/**
	 * Request code for the VCS screen; a VCS_SENT result for it opens DriveActivity.
	 */
	public static final int REQUEST_CODE_VCS = 1234;
	private static final int REQUEST_DELETE_RESERVATION = 55;
	private static final int REQUEST_EDIT_RESERVATION = 44;

	/**
	 * Result code put on the caller's intent when this screen closes because the reservation was
	 * revoked, cancelled or not found; onActivityResult also expects it back for the delete
	 * request code.
	 */
	public static int RESULT_CODE_DELETED = 42;
	/**
	 * Last marker added by showPositionOnMap; its position is the navigation target and is passed
	 * on to the geofence zoom.
	 */
	private Marker marker;
	private SwipeRefreshLayout swipeContainer;

	/**
	 * Boolean intent extra marking that the screen was opened from the drive screen. It suppresses
	 * the redirect to DriveActivity, hides the action buttons, ignores the item GPS position on
	 * the map and selects the slide-down back transition.
	 */
	public static final String EXTRA_IN_DRIVE = "in_drive";

	/**
	 * Boolean intent extra; when it is true and no direct start was requested, onCreate shows the
	 * reservation-created message.
	 */
	public static final String EXTRA_JUST_CREATED = "just_created";

	private TimerTask buttonRefreshTimerTask;
	/**
	 * Cached result of isReservationUsageStateVisible; null means it has not yet been computed
	 * from the runtime configuration.
	 */
	private Boolean reservationUsageStateVisible;
	/**
	 * Fixed fields (driver, ride sharing, destination, insurance, TAN) built by
	 * initializeParameterViews and shown ahead of the provider's custom fields.
	 */
	private ArrayList<ParameterFieldView> fieldsBeforeCustomFields;
	/**
	 * Start button text colours captured on the first initializeButtons call, before any dimming,
	 * so every later call can restore them.
	 */
	private ColorStateList startButtonTextColors;

	/**
	 * Lowercases only the first character, e.g. "In 5 minutes" becomes "in 5 minutes", so a
	 * relative time phrase fits inside a sentence. Null and empty strings come back unchanged.
	 */
	public static String uncapitalize(String str) {
		if (str != null && str.length() > 0) {
			return str.substring(0, 1).toLowerCase() + str.substring(1);
		}
		return str;
	}

	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reservation_detail);

		// Init swipe container
		swipeContainer = findViewById(R.id.reservation_detail_swipeContainer);
		swipeContainer.setColorSchemeResources(R.color.accent);
		swipeContainer.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						reload();
					}
				});

		// The usage state section's visibility is decided once at creation, from the cached
		// configuration setting.
		if (isReservationUsageStateVisible()) {
			// Show usage state layout
			findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.VISIBLE);
		} else {
			// Hide usage state layout
			findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.GONE);
		}

		// Get intent extra data
		reservation = getReservation();
		// Tags crash reports with the id of the reservation shown here.
		enrichCrashlytics("lastUsedReservationId", reservation.getId());
		mapView = findViewById(R.id.reservation_detail_mapView_map);
		// MapView needs its lifecycle forwarded by hand. This onCreate is matched by the forwards
		// in onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy, and getMapAsync
		// later calls onMapReady.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		// Paint fab images
		deleteButton =
				findViewById(R.id.reservation_detail_button_delete);

		// Tints each action button's icon with the borderless icon colour; initializeButtons later
		// re-tints the start button to dim or restore it.
		ViewTools.paintImageInView(deleteButton, getResources().getColor(R.color.borderless_button_icon));
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_start), getResources().getColor(R.color.borderless_button_icon));
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_edit), getResources().getColor(R.color.borderless_button_icon));
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_extend), getResources().getColor(R.color.borderless_button_icon));
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_navigate), getResources().getColor(R.color.borderless_button_icon));
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_more), getResources().getColor(R.color.borderless_button_icon));


		// Depending on intent, perform actions
		if (getIntent().getBooleanExtra(EXTRA_START_DIRECT, false)) {
			// A direct start skips the distance check inside startReservation.
			startReservation(true);
		} else if (getIntent().getBooleanExtra(EXTRA_JUST_CREATED, false)) {
			showInfo(R.string.reservation_created_message);
		}
	}

	@Override
	public void reload() {
		// Fetches the reservation again. A 404 or a Cancelled state means it is gone, so it is
		// dropped from the cache and the screen closes with RESULT_CODE_DELETED. A 304 re-renders
		// the data already held, and any other response replaces the reservation everywhere and
		// then re-renders.
		setLastUIAction("reload");

		// Prevent duplicate refresh indicators
		if (!swipeContainer.isRefreshing()) {
			// The swipe gesture already shows its own indicator, so the loading state is only set
			// for timer or other calls. setLoading also drives the swipe indicator, and
			// initializeParameterViews clears it at the end of a render.
			setLoading(true);
		}

		// Reload reservation data
		addRequestToQueue(new GetReservation(this, getReservation().getId()) {
			@Override
			public void deliverRequestError(RequestError e) {
				// Any missing link in the error chain, such as no volley error or no network
				// response, throws into the empty catch and falls through to the general error
				// handling.
				try {
					if (e.getVolleyError().networkResponse.statusCode == 404) {
						removeReservation(getReservation());
						onReservationDeleted();
						return;
					}
				} catch (Exception ignored) {}
				onError(e);
			}

			@Override
			protected void deliverResponse(Reservation response) {
				// When the data is not modified, the held reservation is still current and is only
				// re-rendered, which still refreshes time-dependent parts such as the usage state.
				if (getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// Not modified -> only update gui
					showReservationData();
				} else if (response.getState() == ReservationStateType.Cancelled) {
					// Reservation was deleted
					removeReservation(response);
					onReservationDeleted();
				} else {
					// The field, the base class copy and the cached list must all hold the new
					// reservation, because reload reads the base copy and the rendering reads the
					// field.
					reservation = response;

					// Update reservation in activity
					setReservation(response);

					// Update reservation in list (replace)
					removeReservation(response);
					// Removing and then adding replaces the list entry for this reservation, and
					// the sort keeps the cached list ordered after the change.
					addReservation(response);
					sortReservations();

					// Show reservation data
					showReservationData();
				}
			}
		});

		// Pending smart access finish messages are retried on every reload, whatever the request
		// result.
		sendAllSmartAccessFinishes();
	}

	/**
	 * Renders each section from the current reservation and the last cached smart access result,
	 * then rebuilds the parameter fields and buttons. It runs after base initialization, after
	 * each reload, after an edit and after a smart access finish is sent, so each section sets its
	 * visibility in both directions.
	 */
	private void showReservationData() {
		// Save the last reload time
		lastReloadDateTime = DateTime.now();

		final SmartAccessCommandResult commandResult = CacheAdapter.loadLastSmartAccessCommandResult(reservation);
		// If the last command shows the item opened and the screen was not opened from the drive
		// screen, the drive screen takes over, this screen finishes and nothing else is rendered.
		if (!getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false) && Tools.isItemOpened(reservation, commandResult)) {
			Intent intent = new Intent(this, DriveActivity.class);
			intent.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
			startActivity(intent);
			useNextTransition();
			finish();
			return;
		}

		// Show reservation id in title, if configured for this provider
		if (getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
			// The title includes the reservation id only when the provider configuration asks for
			// it.
			setTitle(Tools.messageFormat(getString(R.string.reservation_detail_title_with_id), reservation.getId().toString()));
		} else {
			setTitle(R.string.reservation_detail_title);
		}

		// Update menu
		this.invalidateOptionsMenu();

		final ImageView imageView = findViewById(R.id.reservation_detail_imageView);

		ImageLoaderTools.loadImageForReservation(
				this,
				reservation,
				imageView,
				true,
				ImageSize.fabThumbnail);

		// Title label
		TextView tv_title = findViewById(R.id.reservation_detail_textView_title);
		final TextView tv_category = findViewById(R.id.reservation_detail_textView_category);
		final TextView tv_additionalInfo = findViewById(R.id.reservation_detail_textView_add_info);
		// When the item is shown, the title is the item name plus the licence plate in parentheses
		// if it should be visible, e.g. "Car 7 (AB-123)". Otherwise the category name becomes the
		// title and the separate category section is hidden.
		boolean showItem = com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation);
		if (showItem) {
			String title = reservation.getItem().getName();

			if (Tools.shouldLicensePlateBeVisible(reservation.getItem())) {
				title += " (" + reservation.getItem().getLicencePlate() + ")";
			}

			// Set the title
			tv_title.setText(title);

			// Show/Hide remark
			if (reservation.getItem().hasRemark()) {
				tv_additionalInfo.setText(reservation.getItem().getRemark());
				tv_additionalInfo.setVisibility(View.VISIBLE);
			} else {
				tv_additionalInfo.setVisibility(View.GONE);
			}

			// Category layout
			if (getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
				findViewById(R.id.reservation_detail_layout_category).setVisibility(View.VISIBLE);

				tv_category.setText(reservation.getCategory().getName());
				// Looked up only here, so onCategoryClicked can toggle the remark only after this
				// branch has run once.
				tv_category_remark = findViewById(R.id.reservation_detail_textView_category_remark);
				View remarkInfoBubble = findViewById(R.id.reservation_detail_imageView_category_info);

				// Show/Hide remark info bubble
				if (reservation.getCategory().hasRemark()) {
					tv_category_remark.setText(reservation.getCategory().getRemark());
					paintInfoBubble(remarkInfoBubble);
					remarkInfoBubble.setVisibility(View.VISIBLE);
				} else {
					remarkInfoBubble.setVisibility(View.GONE);
				}

			} else {
				findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);
			}

		} else {

			// Set the title to the category name
			tv_title.setText(reservation.getCategory().getName());

			// Hide category section
			findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);

			// Show/Hide remark
			if (reservation.getCategory().hasRemark()) {
				tv_additionalInfo.setText(reservation.getCategory().getRemark());
				tv_additionalInfo.setVisibility(View.VISIBLE);
			} else {
				tv_additionalInfo.setVisibility(View.GONE);
			}

		}

		// Update map
		showPositionOnMap();

		if (isReservationUsageStateVisible()) {
			tv_usage_state = findViewById(R.id.reservation_detail_textView_usage_state);
			// The displayed state combines the server usage state, the current time and the last
			// cached smart access command result.
			InternalUsageState usageState = Tools.getRealUsageStateForReservation(reservation, DateTime.now(), commandResult);
			tv_usage_state.setText(Tools.getMessageForUsageState(this, usageState));

			tv_usage_state_remark = findViewById(R.id.reservation_detail_textView_usage_state_remark);
			tv_usage_state_remark.setText(Tools.getMessageForUsageStateDesc(this, usageState));

			// The badge background in the layout must be a GradientDrawable; its fill is
			// recoloured for each state instead of replacing the drawable.
			GradientDrawable gd = (GradientDrawable) tv_usage_state.getBackground();
			gd.setColor(Tools.getBackColorForUsageState(this, usageState));
			tv_usage_state.setTextColor(Tools.getFrontColorForUsageState(this, usageState));

			paintInfoBubble(findViewById(R.id.reservation_detail_imageView_usage_state_info));
		}

		// Location layout
		if (isFreeFloatingOnly()) {
			// Free-floating reservations hide the location section.
			findViewById(R.id.reservation_detail_layout_location).setVisibility(View.GONE);
		} else {
			findViewById(R.id.reservation_detail_layout_location).setVisibility(View.VISIBLE);

			// Set location name textView
			TextView tv_location = findViewById(R.id.reservation_detail_textView_location);
			// The location and city names are placed on two lines.
			String locationString = reservation.getLocation().getName() + "\n" + reservation.getCity().getName();
			tv_location.setText(locationString); // Set location name

			// Set remark
			tv_location_remark = findViewById(R.id.reservation_detail_textView_location_remark);
			View remarkInfoBubble = findViewById(R.id.reservation_detail_imageView_location_info);

			// Show/Hide remark info bubble
			if (reservation.getLocation().hasRemark()) {
				tv_location_remark.setText(reservation.getLocation().getRemark());
				paintInfoBubble(remarkInfoBubble);
				remarkInfoBubble.setVisibility(View.VISIBLE);
			} else {
				remarkInfoBubble.setVisibility(View.GONE);
			}
		}

		// The extra user-timezone rows are shown only when the user's timezone differs from the
		// item's.
		boolean sameTimezones = Tools.isUserInSameTimezoneAsItem(reservation);

		View userTimezoneLayout = findViewById(R.id.reservation_detail_layout_times_user_timezone);
		if (sameTimezones) {
			userTimezoneLayout.setVisibility(View.GONE);
		} else {
			userTimezoneLayout.setVisibility(View.VISIBLE);
		}

		// Start/Until times
		ReservationTimeView timeView = findViewById(R.id.reservation_detail_reservation_time);
		findViewById(R.id.reservation_detail_layout_start_user_timezone).setVisibility(View.VISIBLE);
		findViewById(R.id.reservation_detail_layout_end_user_timezone).setVisibility(View.VISIBLE);

		TextView tv_fromDate = findViewById(R.id.reservation_detail_textView_start_user_timezone_value);
		TextView tv_untilDate = findViewById(R.id.reservation_detail_textView_end_user_timezone_value);

		// The distance is cleared first and then set again below from the mileage, whichever
		// branch runs.
		timeView.setDistance("");

		// For a free-floating reservation that is not yet over, the time view and the
		// user-timezone rows are hidden.
		if (isFreeFloatingOnly() && !Tools.isReservationOver(reservation, commandResult)) {
			userTimezoneLayout.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
		} else {
			timeView.setVisibility(View.VISIBLE);
			// external Timezone-Texts
			DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(this);
			// The time view gets the reservation's from and until values, while the user-timezone
			// rows format the UTC instants with the device's date format and its 12- or 24-hour
			// time format.
			timeView.setFrom(new DateTime(reservation.getFrom()));
			timeView.setUntil(new DateTime(reservation.getUntil()));

			tv_fromDate.setText(formatDateOnly(reservation.getFromUtc()) + " " + timeformat.format(reservation.getFromUtc().toDate()));
			tv_untilDate.setText(formatDateOnly(reservation.getUntilUtc()) + " " + timeformat.format(reservation.getUntilUtc().toDate()));
		}

		if (reservation.getMilage() != null) {
			// The stored mileage is multiplied by 1000 before formatting, so a value of 12.5 is
			// passed on as 12500.0.
			timeView.setDistance(Tools.formatMileage(this, reservation.getMilage() * 1000.0));
		} else {
			timeView.setDistance("");
		}

		// Price layout
		if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && reservation.getCostInfo() != null) {
			// Text
			TextView tv_price = findViewById(R.id.reservation_detail_textView_price_value);
			// Cost info is preferred, and its row opens the price dialog. The actual-price branch
			// below only shows a formatted amount with the provider's currency symbol and adds no
			// click listener.
			tv_price.setText(reservation.getCostInfo().getPreferredTotalText());

			// Visibility
			findViewById(R.id.reservation_detail_layout_price).setVisibility(View.VISIBLE);
			findViewById(R.id.reservation_detail_layout_price).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackUXEvent(AnalyticsUXAction.price_details_clicked, "reservation");
					showPriceInfoDialog(reservation.getCostInfo(), null);
				}
			});
		} else if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && reservation.getActualPrice() != null) {
			// Text
			TextView tv_price = findViewById(R.id.reservation_detail_textView_price_value);
			tv_price.setText(Tools.formatMoneyAmount(reservation.getActualPrice().doubleValue(), this.getProviderConfiguration().getCurrencySymbol()));

			// Visibility
			findViewById(R.id.reservation_detail_layout_price).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.reservation_detail_layout_price).setVisibility(View.GONE);
		}

		// External remark layout
		if (getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark()
				&& reservation.getExternalRemark() != null && !reservation.getExternalRemark().isEmpty()) {
			// The remark is shown only when it is enabled and non-empty, with any links in it made
			// clickable.
			TextView tv_remark = findViewById(R.id.reservation_detail_textView_remark_value);

			GeneralTools.putTextToTextViewInclLinks(tv_remark, reservation.getExternalRemark());

			// Visibility
			findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.GONE);
		}

		// Parameter fields and buttons are rebuilt last, since both read the reservation just
		// rendered.
		initializeParameterViews();

		// Initialize buttons
		initializeButtons();

		// The warning is shown while an end-trip GPS transmission has been tried but not
		// confirmed; tapping it retries through onTransmissionWarningClicked.
		LinearLayout warningLayout = findViewById(R.id.reservation_detail_transmission_warning);
		if (showTransmissionWarning()) {
			warningLayout.setVisibility(View.VISIBLE);
		} else {
			warningLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the last cached command is EndTrip, a first GPS transmission attempt is
	 * recorded and no transmitted time is. No cached result means no warning.
	 */
	private boolean showTransmissionWarning() {
		SmartAccessCommandResult commandResult = CacheAdapter.loadLastSmartAccessCommandResult(reservation);
		if (commandResult == null) {
			return false;
		} else {
			return commandResult.getGpsPositionTransmitFirstTry() != null
					&& commandResult.getGpsPositionTransmittedTime() == null
					&& commandResult.getCommand() == SmartAccessCommand.EndTrip;
		}
	}

	/**
	 * Sets the visibility and dimming of the action buttons from the current time. It runs on
	 * every render and every five seconds from the button timer, so it first resets the start
	 * button's text, icon, tint and colours, hides the menu and shows delete and navigate before
	 * applying the rules.
	 */
	private void initializeButtons() {
		log("initializeButtons");
		// When the screen was opened from the drive screen, the whole button bar is hidden.
		boolean inDrive = getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false);
		boolean showReservationButtons = !inDrive;
		Button startReservationButton = findViewById(R.id.reservation_detail_button_start);
		View editButton = findViewById(R.id.reservation_detail_button_edit);
		View extendButton = findViewById(R.id.reservation_detail_button_extend);
		extendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExtentDialog();
			}
		});

		// Current time
		DateTime utcNow = DateTime.now();

		// Reservation times in UTC
		DateTime utcFrom = reservation.getFromUtc();
		DateTime utcUntil = reservation.getUntilUtc();

		// Buttons
		View navigateButton = findViewById(R.id.reservation_detail_button_navigate);
		View menuButton = findViewById(R.id.reservation_detail_button_more);
		menuButton.setVisibility(View.GONE);

		deleteButton.setVisibility(View.VISIBLE);
		navigateButton.setVisibility(View.VISIBLE);

		// The start button's label and icon depend on whether a key manager is used.
		if (isKeymanager()) {
			// Update start button text and icon
			startReservationButton.setText(R.string.reservation_detail_km_start_reservation_button);
			Drawable keymanagerIcon = getResources().getDrawable(R.drawable.ic_action_open_keymanager);
			startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, keymanagerIcon, null, null);
		} else {
			// Update start button text and icon
			Drawable vcsIcon = getResources().getDrawable(R.drawable.ic_action_start_trip);
			startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, vcsIcon, null, null);
			startReservationButton.setText(R.string.reservation_detail_start_reservation);
		}

		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_start),
				getResources().getColor(R.color.borderless_button_icon));
		// Captured once, so that a dimmed colour set below never becomes the colour restored on
		// the next pass.
		if (startButtonTextColors == null) {
			startButtonTextColors = startReservationButton.getTextColors();
		}
		startReservationButton.setTextColor(startButtonTextColors);

		if (!showReservationButtons) {
			findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
		} else {
			// Start button
			ReservationBehaviour behaviour = reservation.getBehaviour();
			if (behaviour != null) {
				if (shouldShowStartButton(utcNow, behaviour)) {
					if (utcNow.isAfter(behaviour.getUtcTimeWhenCarCanBeOpened())) {
						startReservationButton.setVisibility(View.VISIBLE);
					} else {
						// Car can't be opened yet, so dim start button
						startReservationButton.setVisibility(View.VISIBLE);
						ViewTools.paintImageInView(startReservationButton, getResources().getColor(R.color.borderless_button_icon_disabled));
						startReservationButton.setTextColor(getResources().getColor(R.color.borderless_button_text_disabled));
					}
				} else {
					startReservationButton.setVisibility(View.GONE);
				}

				if (utcNow.isBefore(behaviour.getUtcTimeUntilRevokePossible())) {
					deleteButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
				}

				if (utcNow.isBefore(behaviour.getUtcTimeUntilProlongingPossible())) {
					extendButton.setVisibility(View.VISIBLE);
				} else {
					extendButton.setVisibility(View.GONE);
				}
			} else {
				// Without behaviour, start stays hidden unless the user has the VCS right, the
				// until time is still ahead and the reservation is not over. Free-floating shows
				// it only in the NotInUseYet or CurrentlyNotUsedButHasAlreadyBeenUsedBefore
				// states; otherwise it is shown, dimmed before the opening time from
				// getUTCTimeWhenCarCanBeOpened.
				startReservationButton.setVisibility(View.GONE);
				if (hasVCSRight() && utcNow.isBefore(utcUntil) && isReservationNotOver()) {
					if (isFreeFloatingOnly()) {
						if (reservation.getUsageState() != UsageStateType.NotInUseYet
								&& reservation.getUsageState() != UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
							// Only show the start button if the reservation is not in use yet or currently not used
							startReservationButton.setVisibility(View.GONE);
						} else {
							startReservationButton.setVisibility(View.VISIBLE);
						}
					} else {
						if (utcNow.isAfter(getUTCTimeWhenCarCanBeOpened(reservation))) {
							startReservationButton.setVisibility(View.VISIBLE);
						} else {
							// Car can't be opened yet, so dim start button
							startReservationButton.setVisibility(View.VISIBLE);
							ViewTools.paintImageInView(startReservationButton, getResources().getColor(R.color.borderless_button_icon_disabled));
							startReservationButton.setTextColor(getResources().getColor(R.color.borderless_button_text_disabled));
						}
					}
				}

				// Without behaviour, delete, edit and extend are allowed only before the car can
				// be opened, while the reservation is not over, and never for free-floating.
				if (utcNow.isBefore(getUTCTimeWhenCarCanBeOpened(reservation))
						&& isReservationNotOver() && !isFreeFloatingOnly()) {
					deleteButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.VISIBLE);
					extendButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
					extendButton.setVisibility(View.GONE);
				}
			}

			// Freefloating
			if (isFreeFloatingOnly()) {
				// Free-floating reservations can't be edited or extended in either branch.
				editButton.setVisibility(View.GONE);
				extendButton.setVisibility(View.GONE);
			}

			// Navigate button
			if (isFreeFloatingOnly() && Tools.isReservationOver(reservation, CacheAdapter.loadLastSmartAccessCommandResult(reservation))) {
				// The navigate button is hidden only for a free-floating reservation that is over.
				navigateButton.setVisibility(View.GONE);
			} else {
				navigateButton.setVisibility(View.VISIBLE);
			}

			// Menu button or not
			int numberOfButtons = 0;
			if (editButton.getVisibility() == View.VISIBLE) numberOfButtons++;
			if (extendButton.getVisibility() == View.VISIBLE) numberOfButtons++;
			if (startReservationButton.getVisibility() == View.VISIBLE) numberOfButtons++;
			if (deleteButton.getVisibility() == View.VISIBLE) numberOfButtons++;
			if (navigateButton.getVisibility() == View.VISIBLE) numberOfButtons++;

			if (numberOfButtons == 0) {
				findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
			} else if (numberOfButtons > 3) {
				deleteButton.setVisibility(View.GONE);
				navigateButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);

				menuButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Start is possible when the user has the VCS right, the reservation is not over according to
	 * the cached command result, and the current time is before its UTC end.
	 */
	private boolean shouldShowStartButton(DateTime utcNow, ReservationBehaviour behaviour) {
		boolean vcsAllowed = hasVCSRight();
		boolean notOver = isReservationNotOver();
		boolean notUntil = utcNow.isBefore(reservation.getUntilUtc());
		return vcsAllowed && notOver && notUntil;
	}

	/**
	 * The reservation is judged over from both the reservation and the last cached smart access
	 * command result.
	 */
	private boolean isReservationNotOver() {
		return !Tools.isReservationOver(reservation, CacheAdapter.loadLastSmartAccessCommandResult(reservation));
	}

	// Keep the swipe refresh indicator in sync with the loading state
	@Override
	public void setLoading(boolean loading) {
		// Also drives the swipe indicator, so every loading change shows or hides the
		// pull-to-refresh spinner.
		super.setLoading(loading);
		swipeContainer.setRefreshing(loading);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void initializeParameterViews() {
		// Rebuilds the fixed fields and the custom fields into the additional-fields layout. The
		// layout is emptied first because this runs on every render, and the final
		// setLoading(false) ends the indicator that a reload started.
		fieldsBeforeCustomFields = new ArrayList<ParameterFieldView>();

		boolean rsVisibility = reservation.getAvailableForRideSharing();
		String destinationText = reservation.getDestination();
		boolean insTypeVisibility = reservation.getInsuranceType().equals(InsuranceType.TripInsurance);

		// Driver
		ArrayList list = new ArrayList<>();
		// The driver list holds just the reservation's driver, which is also passed as the
		// selected value.
		list.add(reservation.getDriver());

		if (getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver()) {
			ListParameterFieldView driverPFV = new ListParameterFieldView<>(list, this, reservation.getDriver(), getString(R.string.driver_desc),
					ParameterFieldType.driver, getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver().booleanValue(), true);

			fieldsBeforeCustomFields.add(driverPFV);
		}

		// Rideshare
		CheckParameterFieldView rideSharePFV = null;

		// The ride sharing field is kept in rideSharePFV because the destination field below is
		// linked to it.
		if (getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible()) {
			rideSharePFV = new CheckParameterFieldView(this, getString(R.string.rideshare_desc), getString(R.string.rideshare_value),
					ParameterFieldType.availableForRideSharing, rsVisibility, getProviderConfiguration().getReservationDetails()
					.getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), true);

			fieldsBeforeCustomFields.add(rideSharePFV);
		}

		// Destination
		if (getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible()
				&& (((destinationText != null) && !destinationText.isEmpty()) ||
				(getProviderConfiguration().getReservationDetails().getRidesharingDestinationCustomFieldNr() != null))) {

			// Destination is shown when it is configured visible and either the reservation has
			// destination text or the provider maps the destination to a custom field number.
			TextParameterFieldView destinationPFV = new TextParameterFieldView(this, getString(R.string.destination_desc), rideSharePFV,
					getString(R.string.destination_error), true, ParameterFieldType.destination, destinationText, "", true, getProviderConfiguration()
					.getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(),
					true, false);

			fieldsBeforeCustomFields.add(destinationPFV);

		}

		// Insurance type
		if (getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible()) {
			CheckParameterFieldView insuranceTypeFV = new CheckParameterFieldView(this, getString(R.string.insurance_desc), getString(R.string.insurance_value),
					ParameterFieldType.insuranceType, insTypeVisibility, getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(), true);

			fieldsBeforeCustomFields.add(insuranceTypeFV);
		}

		// TAN
		String tan = reservation.getTan();
		// The TAN row appears only when it is enabled and the reservation has a non-empty TAN,
		// which is inserted into the tan_format string.
		if (getRuntimeConfiguration().getReservationConfiguration().getShowTAN() && tan != null && !tan.isEmpty()) {
			String field = Tools.messageFormat(getString(R.string.tan_format), tan);
			TextParameterFieldView tanPFV = new TextParameterFieldView(this, getString(R.string.tan), null, "", true, null, field, "", false, true,
					false, false);
			fieldsBeforeCustomFields.add(tanPFV);
		}

		final LinearLayout fieldsLayout = findViewById(R.id.reservation_detail_additional_fields);

		fieldsLayout.removeAllViews();

		// FieldViewHolder adds the fixed fields and the provider's custom fields to fieldsLayout,
		// with the custom fields filled from the reservation's values.
		new FieldViewHolder(fieldsBeforeCustomFields, getProviderConfiguration().getCustomFields(),
				null, reservation.getCustomFieldValues(), this,
				fieldsLayout, false, true);

		setLoading(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back transition matches how the screen was opened: it slides down when the screen
		// came from the drive screen.
		if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false))
			useSlideDownTransition();
		else
			useBackTransition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pending smart access finish messages are retried each time the screen returns.
		sendAllSmartAccessFinishes();

		// Map resume failures are ignored, so the timers below still start.
		try {
			mapView.onResume();
		} catch (Exception ignored) {}

		try {
			// Start timer for button state (a cancelled task can't be scheduled again)
			buttonTimer = new Timer();
			buttonRefreshTimerTask = new TimerTask() {
				@Override
				public void run() {
					// A TimerTask runs on the timer's background thread, so the button update is
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initializeButtons();
						}
					});
				}
			};
			// The first run comes after five seconds, then one every five seconds.
			buttonTimer.schedule(buttonRefreshTimerTask, BUTTON_RELOAD_PERIOD, BUTTON_RELOAD_PERIOD);
		} catch (Exception ignored) {
		}

		try {
			// Start timer for the data
			reloadTimer = new Timer();
			reloadTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload();
						}
					});
				}
			};

			// Calculate delay
			final long timerDelay;
			// Example: a last render 10 s ago gives assumed = now - 30 s and delay = (now - 10 s)
			// - (now - 30 s) = 20 s, so reloads keep a 30 s rhythm across a pause. A render 40 s
			// ago is before the assumed time and reloads at once, and with no render yet the first
			// reload waits the full 30 s.
			if (lastReloadDateTime != null) {
				log("LastReloadTime: " + lastReloadDateTime.toString());

				// Is there enough time left until next reload? Has last reload time not been updated?
				DateTime assumedLastReloadDateTime = DateTime.now().minusMillis(RESERVATION_RELOAD_TIME);
				log("assumedLastReloadDateTime: " + assumedLastReloadDateTime.toString());

				if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
					timerDelay = 0; // Missed the reload time, start instantaneously
				} else {
					// Yes, so delay the reload timer
					timerDelay = lastReloadDateTime.getMillis() - assumedLastReloadDateTime.getMillis();
				}
			} else {
				timerDelay = RESERVATION_RELOAD_TIME;
			}

			// Schedule the timer
			log("scheduled timer with delay: " + timerDelay);
			// An IllegalStateException from scheduling is caught and only logged.
			reloadTimer.schedule(reloadTimerTask, timerDelay, RESERVATION_RELOAD_TIME);
		} catch (IllegalStateException ex) {
			log("resume error");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both timers are cancelled, so no reloads or button passes run while the screen is
		// paused; onResume builds new ones.
		mapView.onPause();
		try {
			if (buttonTimer != null) {
				buttonTimer.cancel();
			}
		} catch (Exception ignored) {
		}

		try {
			if (reloadTimer != null)
				reloadTimer.cancel();
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mapView.onDestroy();
		} catch (Exception ignored) {}
	}

	@Override
	protected void onBaseInitialized() {
		// The base class calls this once it is initialized, and the first render happens here.
		showReservationData();
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map may become ready before or after the first render; both paths call
		// showPositionOnMap, which returns early while map is null.
		map = googleMap;

		map.getUiSettings().setMapToolbarEnabled(false);
		// The map is a static preview: the toolbar, gestures and the my-location button are all
		// off.
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);

		showPositionOnMap();

		applyStyleToGoogleMapIfPresent(map);

		// The my-location layer is turned on only with location permission;
		// onLocationPermissionGranted enables it if permission arrives after the map is ready.
		if (hasLocationPermission()) map.setMyLocationEnabled(true);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onLocationPermissionGranted() {
		super.onLocationPermissionGranted();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Clears the map and places at most one marker, zooming the camera to it with the configured
	 * item zoom. The item's last trip-end position is used when the item is shown, not in use with
	 * an up-to-date GPS position, the reservation is not over and the screen was not opened from
	 * the drive screen; otherwise the location position is used.
	 */
	public void showPositionOnMap() {
		if (map == null) return;

		map.clear();
		// Add marker on the center of the location
		LatLng pos = null;
		// Free-floating reservations start with no position, so only an item GPS position can
		// place their marker in the first branch.
		if (reservation.getLocation() != null && !isFreeFloatingOnly()) {
			pos = reservation.getLocation().getPosition().toLatLng();
		}

		boolean showItem = com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation);
		if (showItem && reservation.getItem().getIsItemNotInUseAndGpsPositionUpToDate()
				&& isReservationNotOver()
				&& !getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
			// Item has a gpsposition -> use it
			if (reservation.getItem().getLatestTripEndPosition() != null) {
				pos = reservation.getItem().getLatestTripEndPosition().toLatLng();
			}

			if (pos != null) {
				if (isFreeFloatingOnly()) {
					marker = map.addMarker(
							new MarkerOptions()
									.position(pos)
									.icon(Tools.getDescriptorForItem(true)));
				} else {
					marker = map.addMarker(
							new MarkerOptions()
									.position(pos)
									.icon(Tools.getDescriptorForLocation(true, 1)));
				}
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, getResources().getInteger(R.integer.map_zoom_for_item)));
			}
		} else if (!isFreeFloatingOnly() || !Tools.isReservationOver(reservation, CacheAdapter.loadLastSmartAccessCommandResult(reservation))) {
			// In this branch nothing is drawn for a free-floating reservation that is over, or
			// when no position is known.
			if (pos != null) {
				// Add the location marker
				if (isKeymanager()) {
					// Key manager reservations get their own marker image; the others use the same
					// descriptors as the item branch.
					marker = map.addMarker(
							new MarkerOptions()
									.position(pos)
									.icon(
											BitmapDescriptorFactory.fromResource(
													R.drawable.keymanager_map_marker_selected)));
				} else {
					if (isFreeFloatingOnly()) {
						marker = map.addMarker(
								new MarkerOptions()
										.position(pos)
										.icon(Tools.getDescriptorForItem(true)));
					} else {
						marker = map.addMarker(
								new MarkerOptions()
										.position(pos)
										.icon(Tools.getDescriptorForLocation(true, 1)));
					}
				}
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, getResources().getInteger(R.integer.map_zoom_for_item)));
			}
		}

		// Add the geofences when the gui is ready for it (Polygon is dependant from onLayout)
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// The polygon depends on the laid-out map view, so geofence loading waits for the next
			// global layout, and the listener removes itself on its first call. Each
			// showPositionOnMap call adds a new listener.
			@Override
			public void onGlobalLayout() {
				// Remove listener
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//noinspection deprecation
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// Add polygon
				if (reservation.getLocation().hasGeoFence()) {
					// Loading the geofence leads to onGeoFencesReady, which paints it.
					loadGeoFence(reservation.getLocation().getId());
				}
			}
		});
	}

	@Override
	public void onGeoFencesReady() {
		super.onGeoFencesReady();
		if (reservation.getLocation().hasGeoFence()) {
			// The geofence is painted and zoomed to, with the marker position passed in when there
			// is a marker.
			paintGeoFenceAndZoomToIt(
					reservation.getLocation().getId(),
					map,
					marker != null ? marker.getPosition() : null
			);
		}
	}

	public void onStartReservationClicked(View v) {
		setLastUIAction("onStartReservationClicked");
		startReservation(false);
	}

	private void startReservation(boolean isDirectStart) {
		// Start runs through its gates in order: the key manager access message, then the
		// early-start check, then the distance check (skipped for a direct start), then the
		// question definitions through onDistanceCheckSuccessful.
		if (shouldUseKeymanagerAccessMessage()) {
			showKeymanagerAccessMessageDialog(SendVCSForReservationActivity.Command.start);
			return;
		}

		final SmartAccessCommandResult commandResult = CacheAdapter.loadLastSmartAccessCommandResult(reservation);
		// An upcoming reservation before its opening time only gets an info message, e.g. one
		// ending in "in 10 minutes", built from the relative time span with its first letter
		// lowercased by uncapitalize.
		if (Tools.getRealUsageStateForReservation(reservation, DateTime.now(), commandResult) == InternalUsageState.Upcoming) {
			DateTime now = DateTime.now();
			DateTime carCanBeOpened = getUTCTimeWhenCarCanBeOpened(reservation);
			if (now.isBefore(carCanBeOpened)) {
				showInfo(
						Tools.messageFormat(
								getString(R.string.upcoming_reservation_start_message),
								uncapitalize(formatRelativeDateTimeSpan(carCanBeOpened.toDateTime(DateTimeZone.getDefault()).toDate()))
						)
				);
				return;
			}
		}

		// Use the item position if it is known, otherwise the location position
		LatLng locationPosition = reservation.getLocation().getPosition().toLatLng();
		if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation) &&
				reservation.getItem().getIsItemNotInUseAndGpsPositionUpToDate()
						&& reservation.getItem().getLatestTripEndPosition() != null) {
			locationPosition = reservation.getItem().getLatestTripEndPosition().toLatLng();
		}

		// Perform distance check unless started directly
		if (isDirectStart) {
			onDistanceCheckSuccessful();
		} else {
			// The device type is passed when the reservation has device capabilities, otherwise
			// null.
			doDistanceCheck(reservation.getDeviceCapabilities() != null ? reservation.getDeviceCapabilities().getDeviceType() : null, locationPosition);
		}
	}

	/**
	 * Uses the behaviour's opening time when present; otherwise it takes the UTC start minus the
	 * fixed_grace_time resource in minutes, e.g. a 10:00 start with a value of 15 opens at 09:45.
	 */
	public DateTime getUTCTimeWhenCarCanBeOpened(Reservation reservation) {
		if (reservation.getBehaviour() != null) {
			return reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened();
		} else {
			return reservation.getFromUtc().minusMinutes(getResources().getInteger(R.integer.fixed_grace_time));
		}
	}

	@Override
	public void onDistanceCheckSuccessful() {
		super.onDistanceCheckSuccessful();
		// After a passed distance check, the question definitions for the start command are loaded
		// and shown.
		loadAndShowQuestionDefinitions(reservation, SendVCSForReservationActivity.Command.start);
	}

	@Override
	protected void onQuestionDefinitionsLoadingFailed() {
		// If question definitions fail to load, the start goes on with no questions instead of
		// being blocked.
		onQuestionDefinitionsLoaded(reservation, SendVCSForReservationActivity.Command.start);
	}

	public void onEditReservationClicked(View v) {
		// Opens the edit screen with the reservation; a RESULT_RESERVATION_CHANGED result brings
		// the updated reservation back in onActivityResult.
		setLastUIAction("onEditReservationClicked");
		// Start the activity for the result
		Intent intent = new Intent(this, EditReservationActivity.class);
		intent.putExtra("reservation", reservation);
		startActivityForResult(intent, REQUEST_EDIT_RESERVATION);
		useNextTransition();
	}

	public void onDeleteReservationClicked(View v) {
		// Asks for confirmation before revoking; only the yes button starts the delete request.
		setLastUIAction("onDeleteReservationClicked");
		AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder();

		alertDialogBuilder.setMessage(R.string.revoke_reservation_question)
				.setPositiveButton(
						R.string.general_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// If this user clicked yes -> delete
								// reservation
								startDeleteReservationRequest();
							}
						}
				)
				.setNegativeButton(
						R.string.general_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}
				);
		// Create and show the alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Three result pairs are handled here, and any other pair goes to the base class.
		if (requestCode == REQUEST_DELETE_RESERVATION && resultCode == RESULT_CODE_DELETED) {
			// The reservation was deleted -> leave
			onReservationDeleted();
		} else if (requestCode == REQUEST_EDIT_RESERVATION && resultCode == EditReservationActivity.RESULT_RESERVATION_CHANGED) {
			// The editReservationActivity was successful -> use the reservation
			// to update the gui
			showInfo(R.string.reservation_changed_message);
			// The returned reservation replaces the field and the base class copy before the
			// screen re-renders.
			reservation = (Reservation) data.getSerializableExtra("reservation");
			setReservation(reservation);
			showReservationData();
		} else if (requestCode == REQUEST_CODE_VCS && resultCode == SendVCSForReservationActivity.VCS_SENT) {
			// vcs request was successful -> start DriveActivity
			Intent intent = new Intent(this, DriveActivity.class);

			// VCS activity result already has the reservation -> use it
			Reservation vcsreservation = (Reservation) data.getSerializableExtra("reservation");
			// The drive screen gets the reservation from the VCS result, not the one held here.
			intent.putExtra(DriveActivity.EXTRA_RESERVATION, vcsreservation);

			startActivity(intent);
			useNextTransition();
			finish();
		} else super.onActivityResult(requestCode, resultCode, data);
	}

	private void onReservationDeleted() {
		// Returns RESULT_CODE_DELETED with the launching intent so the caller can drop the
		// reservation, then closes.
		setResult(RESULT_CODE_DELETED, getIntent());
		finish();
		useBackTransition();
	}

	public void onCategoryClicked(View v) {
		// Tapping the category swaps between the remark text and its info bubble. Nothing happens
		// before the category section has been rendered or when the category has no remark, and
		// exceptions are swallowed.
		setLastUIAction("onCategoryClicked");
		try {
			if (tv_category_remark != null && reservation.getCategory().hasRemark()) {
				View remarkInfoBubble = findViewById(R.id.reservation_detail_imageView_category_info);

				if (tv_category_remark.getVisibility() == View.VISIBLE) {
					tv_category_remark.setVisibility(View.GONE);
					remarkInfoBubble.setVisibility(View.VISIBLE);
				} else {
					tv_category_remark.setVisibility(View.VISIBLE);
					remarkInfoBubble.setVisibility(View.GONE);
				}
			}
		} catch (Exception ignored) {}
	}

	public void onLocationClicked(View v) {
		// The same toggle, for the location remark.
		setLastUIAction("onLocationClicked");
		try {
			if (tv_location_remark != null && reservation.getLocation().hasRemark()) {
				View remarkInfoBubble = findViewById(R.id.reservation_detail_imageView_location_info);

				if (tv_location_remark.getVisibility() == View.VISIBLE) {
					tv_location_remark.setVisibility(View.GONE);
					remarkInfoBubble.setVisibility(View.VISIBLE);
				} else {
					tv_location_remark.setVisibility(View.VISIBLE);
					remarkInfoBubble.setVisibility(View.GONE);
				}
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void loadImage(ImageView imageView) {
		// Loads the full-size image rather than the thumbnail used in the header.
		ImageLoaderTools.loadImageForReservation(
				this,
				reservation,
				imageView,
				false,
				ImageSize.full);
	}

	public void onUsageStateClicked(View v) {
		// The same toggle for the usage state description; it only needs the view to have been
		// looked up, because the description is always set when that section renders.
		setLastUIAction("onUsageStateClicked");
		try {
			if (tv_usage_state_remark != null) {
				View remarkInfoBubble = findViewById(R.id.reservation_detail_imageView_usage_state_info);

				if (tv_usage_state_remark.getVisibility() == View.VISIBLE) {
					tv_usage_state_remark.setVisibility(View.GONE);
					remarkInfoBubble.setVisibility(View.VISIBLE);
				} else {
					tv_usage_state_remark.setVisibility(View.VISIBLE);
					remarkInfoBubble.setVisibility(View.GONE);
				}
			}
		} catch (Exception ignored) {}
	}

	private boolean isReservationUsageStateVisible() {
		// Computed once: the state is shown for VisibleInBoth or VisibleInSummary and hidden for
		// any other setting.
		if (reservationUsageStateVisible == null) {
			ReservationUsageStateVisibility visibility = getRuntimeConfiguration().getReservationConfiguration().getReservationUsageStateVisibility();
			reservationUsageStateVisible =
					visibility == ReservationUsageStateVisibility.VisibleInBoth
							|| visibility == ReservationUsageStateVisibility.VisibleInSummary;
		}
		return reservationUsageStateVisible.booleanValue();
	}

	public void onNavigateClicked(View v) {
		setLastUIAction("onNavigateClicked");
		// Navigation goes to the map marker in walking mode; without a marker the tap does
		// nothing.
		if (marker != null) {
			startDirectionsViaIntent(marker.getPosition(), DirectionsMode.walking);
		}
	}

	public void onMoreClicked(View v) {
		setLastUIAction("onMoreClicked");
		// Sheet ids 1 to 3 map to edit, revoke and navigate, the actions initializeButtons hides
		// behind this button. Their handlers are called with a null view.
		new BottomSheet.Builder(this, R.style.BottomSheet_Style_ReservationDetails)
				.sheet(1,
						ViewTools.getTintedDrawable(this, R.drawable.ic_action_edit, R.color.borderless_button_icon),
						getString(R.string.reservation_detail_change_reservation))
				.sheet(2,
						ViewTools.getTintedDrawable(this, R.drawable.ic_action_delete, R.color.borderless_button_icon),
						getString(R.string.reservation_detail_revoke_reservation))
				.sheet(3,
						ViewTools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.borderless_button_icon),
						getString(R.string.reservation_detail_navigate))
				.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 1:
								onEditReservationClicked(null);
								break;
							case 2:
								onDeleteReservationClicked(null);
								break;
							case 3:
								onNavigateClicked(null);
								break;
						}
					}
				})
				.show();
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}

	@Override
	public List<PiwikVariable> getScreenVariables() {
		List<PiwikVariable> v = super.getScreenVariables();
		// Reads the reservation from the launching intent and stores it in the field before adding
		// its id as screen variable 1.
		reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		v.add(new PiwikVariable(1, "reservationId", String.valueOf(reservation.getId())));
		return v;
	}

	@Override
	public void onExtendSuccessful() {
		// After an extension the data is reloaded to show the new times.
		showInfo(R.string.reservation_extended_message);
		hideProgressDialog();
		reload();
	}

	private void startDeleteReservationRequest() {
		// Disable disturbing ui stuff
		setLoading(true);

		// The delete request can succeed, fail with one specific server success code that requires
		// a comment, or fail otherwise and show the error.
		showProgressDialog(R.string.general_please_wait);

		addRequestToQueue(new DeleteReservation(this, reservation.getId().intValue()) {
			@Override
			protected void deliverResponse(String response) {
				setLoading(false);
				onDeleteSuccessful();
			}

			@Override
			@SuppressLint("RestrictedApi")
			public void deliverRequestError(RequestError e) {
				// This code asks for a call center comment; the dialog collects it, and a second
				// delete request carries it.
				if (e.getCocosoftErrorResponse() != null && e.getCocosoftErrorResponse().getSuccessCode() == -10205053) {
					AlertDialog.Builder adb = new AlertDialog.Builder(ReservationDetailActivity.this, getDialogStyle());
					setLoading(false);
					hideProgressDialog();
					adb.setTitle(R.string.revoke_callcentercomment_dialog_title);
					adb.setMessage(R.string.revoke_callcentercomment_dialog_message);
					final AppCompatEditText input = new AppCompatEditText(ReservationDetailActivity.this);
					input.setHint(R.string.revoke_callcentercomment_input_hint);
					// The input uses the material dialog padding on both sides and 10 px on top.
					int startTopEnd = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
					adb.setView(input, startTopEnd, 10, startTopEnd, 0);
					// The positive button gets no listener here; its handler is set in onShow, so
					// an empty comment keeps the dialog open instead of dismissing it.
					adb.setPositiveButton(android.R.string.ok, null);
					adb.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									setLoading(false);
								}
							});
					final AlertDialog alertDialog = adb.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									String comment = input.getText().toString();
									if (!comment.isEmpty()) {
										deleteWithCallcenterComment(comment);
										alertDialog.dismiss();
									} else {
										showError(R.string.revoke_callcenter_error_message);
									}
								}
							});
						}
					});
					alertDialog.show();
					setLoading(false);
				} else {
					setLoading(false);
					onError(e);
				}
			}
		});
	}

	private void deleteWithCallcenterComment(String comment) {
		// Repeats the delete with the comment; success leaves the screen the same way as a plain
		// delete.
		setLastUIAction("deleteWithCallcenterComment");
		setLoading(true);
		addRequestToQueue(new DeleteReservation(this, reservation.getId().intValue(), comment) {
			@Override
			protected void deliverResponse(String response) {
				onDeleteSuccessful();
			}

			@Override
			public void deliverRequestError(RequestError e) {
				// Unblock the ui and show the error
				setLoading(false);
				onError(e);
			}
		});
	}

	private void onDeleteSuccessful() {
		// Tracks the revoke, drops the reservation from the cache and closes with
		// RESULT_CODE_DELETED.
		trackReservationEvent(AnalyticsReservationAction.revoked, AnalyticsTools.getReservationIdLabel(reservation));

		// Disable disturbing ui stuff
		setLoading(false);

		// Remove reservation from internal/cached reservations
		removeReservation(reservation);

		// Now leave:
		onReservationDeleted();
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}

	public void onTransmissionWarningClicked(View view) {
		// Tapping the transmission warning retries the pending finish messages.
		sendAllSmartAccessFinishes();
	}

	@Override
	public void onSmartAccessFinishSent(int reservationId, boolean isSuccess) {
		super.onSmartAccessFinishSent(reservationId, isSuccess);
		// Re-rendering after a finish message was sent updates the transmission warning and the
		// usage state from the new cached result.
		showReservationData();
	}

	@Override
	protected void onUpdateLocation(Location location) {

	}
}
