/*
 * Shows the reservation that is currently being driven: a map with the reservation's location, a
 * time text relative to its end, and buttons to end the trip, extend it or open its details.
 * onCreateView reads the Reservation from the arguments and wires the buttons. Once the map is
 * ready, initUI either fills the map and time text or, if the reservation is over or the item
 * closed, opens ReservationDetailActivity and finishes the parent. A Timer started in onResume and
 * cancelled in onPause refreshes the time text every second. A reload fetches the reservation
 * again, replaces the shared reservation field and runs initUI again.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.SendVCSForReservationActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.requests.GetReservation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class DriveFragment extends AbstractMapFragment {

	public static String	EXTRA_RESERVATION		= "reservation";

	/**
	 * Read from the arguments in onCreateView and replaced by a successful reload in onReload, so
	 * every later read sees the newest server state.
	 */
	private Reservation		reservation;
	private TextView		textViewTime;
	/**
	 * Default colours of textViewTime, captured once so they can be restored after the delayed
	 * colour was applied.
	 */
	private ColorStateList	textColors;
	/**
	 * Created anew in each onResume and cancelled in onPause, so ticks only run while the fragment
	 * is resumed.
	 */
	private Timer			textTimer;
	private TimerTask		textTimerTask;
	/**
	 * Root view kept for initUI and updateTimeText, which look up children later; both need
	 * onCreateView to have run first.
	 */
	private View			view;

	/**
	 * Stores the reservation in the arguments bundle so it survives fragment recreation;
	 * onCreateView reads it back under the same key, so a DriveFragment built without this method
	 * has no arguments to read.
	 */
	public static DriveFragment newInstance(Reservation aReservation) {
		DriveFragment fragment = new DriveFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_RESERVATION, aReservation);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_drive, container, false);
		reservation = (Reservation) getArguments().getSerializable(EXTRA_RESERVATION);
		enrichCrashlytics("lastUsedReservationId", reservation.getId());
		initialize(view);
		reservation.getDeviceCapabilities();

		View imageViewEndTrip = view.findViewById(R.id.drive_imageView_end_trip);
		View imageViewExtend = view.findViewById(R.id.drive_imageView_extend);
		View extendLayout = view.findViewById(R.id.drive_layout_extend);
		View imageViewReservationInfo = view.findViewById(R.id.drive_imageView_reservation_info);

		imageViewEndTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onEndTripClicked(view);
			}
		});

		// The listener sits on the whole extend layout rather than on imageViewExtend, so the full
		// row reacts to taps.
		extendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onExtendClicked();
			}
		});

		imageViewReservationInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onReservationInfoClicked(view);
			}
		});
		// The end-trip view is cast to ImageView, so the layout must declare it as one; its icon
		// depends on the device being a keymanager.
		ImageView imageView = (ImageView) imageViewEndTrip;
		if(isKeymanager()){
			imageView.setImageResource(R.drawable.ic_action_open_keymanager);
		} else {
			imageView.setImageResource(R.drawable.ic_action_end_trip);
		}
		paintIconInView(imageViewEndTrip);
		paintIconInView(imageViewExtend);
		paintIconInView(imageViewReservationInfo);
		// Free-floating reservations have nothing to extend, so the icon is hidden;
		// onExtendClicked checks the same condition again.
		if (isFreeFloatingOnly()) {
			imageViewExtend.setVisibility(View.GONE);
		}
		return view;
	}

	public boolean isKeymanager() {
		return getParent().isKeymanager();
	}

	private void initUI() {
		SmartAccessCommandResult lastCommand = loadLastSmartAccessCommandResult(reservation);
		// The decision uses the reservation together with the last stored smart access command
		// result, not the reservation alone.
		if (!Tools.isReservationOver(reservation, lastCommand)
				&& !Tools.isItemClosed(reservation, lastCommand)) {
			// Initialize map with one marker (location + category)
			Location location = reservation.getLocation();
			// Free-floating reservations get no station marker; the list holds exactly one marker,
			// for the reservation's location and category.
			if (!isFreeFloatingOnly()) {
				ArrayList<MapElement> markers = new ArrayList<>();
				ArrayList<Integer> categories = new ArrayList<>();
				categories.add(reservation.getCategory().getId());
				MapElement marker = new MapElement(location.getId(), MapElementType.Location, location.getName(),
						location.getPosition(), -1, categories, reservation.getItem());
				markers.add(marker);
				showMapElementsOnMap(markers);
			}
			// Initialize times
			TextView timeDescTextView = ((TextView) view.findViewById(R.id.drive_textView_time_desc));
			// The label matches updateTimeText: free-floating shows time relative to the start,
			// otherwise relative to the end.
			if (isFreeFloatingOnly()) {
				timeDescTextView.setText(R.string.map_times_start_desc);
			} else {
				timeDescTextView.setText(R.string.map_times_end_desc);
			}
			updateTimeText();

			// Hide "End trip"-Button if user has no virtual card swipe right
			if (!getProfile().getSystemuser().hasVirtualCardSwipeRight()) {
				// The separator is hidden with the button so no stray divider remains.
				view.findViewById(R.id.drive_imageView_end_trip).setVisibility(View.GONE);
				view.findViewById(R.id.drive_seperator_end_trip).setVisibility(View.GONE);
			}

			if (location.hasGeoFence()) {
				// The fence loads asynchronously; it is drawn later in onGeoFencesReady.
				loadGeoFence(location.getId());
			}
		} else {
			// Go to reservation detail if reservation is over or item is closed
			Intent intent = new Intent(getParent(), ReservationDetailActivity.class);
			intent.putExtra(ReservationDetailActivity.EXTRA_RESERVATION, reservation);
			startActivity(intent);
			useNextTransition();
			getParent().finish();
		}

	}

	@Override
	public void onGeoFencesReady() {
		Location location = reservation.getLocation();
		if (location.hasGeoFence()) {
			// Draws the fence requested by initUI once fence data has arrived.
			showGeoFenceForLocation(location.getId());
		}
	}

	@Override
	public void onMenuClicked(View v) {
		setLastUIAction("onMenuClicked");
		getParent().finish();
		useBackTransition();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Cancelling stops further updateTimeText calls while paused; any exception here is
			// ignored so pausing never fails.
			if (textTimer != null) {
				textTimer.cancel();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A cancelled Timer cannot schedule again, so each resume needs a new one; the first
			// tick comes after 100 ms, then every 1000 ms.
			textTimer = new Timer();
			textTimerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's background thread, so the view update is
					// posted to the UI thread.
					getParent().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTimeText();
						}
					});
				}
			};
			textTimer.schedule(textTimerTask, 100L, 1000L);
		} catch (IllegalStateException e) {
			log("resume error");
		}
	}

	private void updateTimeText() {
		// Looked up lazily because the first call can come from the timer or from initUI; the
		// original colours are saved at the same moment.
		if (textViewTime == null) {
			textViewTime = (TextView) view.findViewById(R.id.drive_textView_time);
			textColors = textViewTime.getTextColors();
		}
		// Delayed use turns the text to the delayed colour; any other state restores the saved
		// colours, so the colour returns once the state changes.
		if (reservation.getUsageState()==UsageStateType.CurrentlyInUseAndDelayed) {
			textViewTime.setTextColor(getResources().getColor(R.color.drive_delayed_text));
		} else {
			textViewTime.setTextColor(textColors);
		}
		if (isFreeFloatingOnly()) {
			textViewTime.setText(formatRelativeDateTimeSpan(reservation.getFrom()));
		} else {
			textViewTime.setText(formatRelativeDateTimeSpan(reservation.getUntil()));
		}
	}

	@Override
	protected void onMapInitReady() {
		// initUI waits for this callback because it places markers and geofences on the map.
		initUI();
	}

	@Override
	protected void onMarkerSelected() {
		// Do nothing
	}

	@Override
	protected void onDeselectMarker(ClusterItem lastSelectedItem) {
		// Do nothing
	}


	@Override
	protected void onMapElementFabClicked(MapElement element) {
		setLastUIAction("onMapElementFabClicked");
		startDirectionsViaIntent(element.getPosition(),DirectionsMode.driving);
	}

	@Override
	protected boolean shouldDisplayMapElementsAsStation() {
		return true;
	}


	@Override
	protected int getFABImageResForMapElement(MapElement element) {
		return R.drawable.ic_action_directions;
	}

	@Override
	public Reservation getReservation() {
		return reservation;
	}

	@Override
	protected void onTimedReload() {
		// Timed reloads take the same path as a manual reload, with no clicked view.
		onReloadClicked(null);
	}


	@Override
	protected void onReload() {
		GetReservation getReservationRequest = new GetReservation(getParent(), reservation.getId()) {
			@Override
			public void deliverRequestError(RequestError aRequestError) {
				onError(aRequestError);
			}

			@Override
			protected void deliverResponse(Reservation aReservation) {
				setLastReloadDateTime(DateTime.now());
				// HTTP 304 means the reservation did not change, so the current object is kept and
				// initUI only reruns, which can still redirect if the time has passed.
				if (getStatusCode() == 304) {
					initUI();
					setLoading(false);
				} else if(aReservation.getState() == ReservationStateType.Cancelled){
					// A cancelled reservation leaves the list and the activity closes with the
					// deleted result.
					removeReservation(aReservation);
					onReservationDeleted();
				} else {
					// Old markers and fences are removed before initUI draws them again, so they
					// are not duplicated.
					clearMapElements();
					clearGeoFences();

					reservation = aReservation;
					getParent().setReservation(aReservation);
					// Move reservation in list (and write new information)
					removeReservation(aReservation);
					addReservation(aReservation);
					sortReservations();
					initUI();
					// Set refreshing false
					setLoading(false);
				}
			}
		};
		// Loading is switched on before the request is queued; the response handlers switch it
		// off.
		setLoading(true);
		addRequestToQueue(getReservationRequest);
	}

	private void onReservationDeleted(){
		// Returns the parent's own intent together with the deleted result code.
		getParent().setResult(ReservationDetailActivity.RESULT_CODE_DELETED, getParent().getIntent());
		getParent().finish();
		useBackTransition();
	}

	public void onReservationInfoClicked(View aView) {
		setLastUIAction("onReservationInfoClicked");
		Intent intent = new Intent(getParent(), ReservationDetailActivity.class);
		intent.putExtra(ReservationDetailActivity.EXTRA_RESERVATION, reservation);
		// The detail screen gets the in_drive flag; the parent is not finished, so back returns to
		// this screen.
		intent.putExtra("in_drive", true);
		startActivity(intent);
		useSlideUpTransition();
	}

	public void onEndTripClicked(View aView) {
		setLastUIAction("onEndTripClicked");
		// When the parent wants its keymanager access message, that dialog replaces the
		// confirmation entirely.
		if (getParent().shouldUseKeymanagerAccessMessage()) {
			getParent().showKeymanagerAccessMessageDialog(SendVCSForReservationActivity.Command.end);
			return;
		}

		// Ask user to confirm ending the trip
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
		builder.setTitle(R.string.end_trip_dialog_title);
		builder.setMessage(
				getString(R.string.end_trip_dialog_question_sure) + "\n\n" + getString(R.string.end_trip_go_out_close_doors));
		// Use keymanager texts if available
		if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() != null &&
				reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager &&
				!getString(R.string.end_trip_dialog_question_sure_keymanager).isEmpty() &&
				!getString(R.string.end_trip_go_out_close_doors_keymanager).isEmpty()) {
			// The keymanager texts replace the default message only when the device type is
			// Keymanager and both strings are non-empty; empty strings keep the generic message.
			builder.setMessage(getString(R.string.end_trip_dialog_question_sure_keymanager) + "\n\n" + getString(R.string.end_trip_go_out_close_doors_keymanager));
		}
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onEndTripYesClicked();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Callback handler after successful distance check (at keymanagers).
	 */
	public void onDistanceCheckSuccessful() {
		// Continues at the same step a non-keymanager trip reaches directly from
		// onEndTripYesClicked.
		onDoorsClosedClicked();
	}

	private void onEndTripYesClicked() {
		setLastUIAction("onEndTripYesClicked");
		// End trip on keymanagers only if user is close to vehicle
		if (isKeymanager()) {
			// The check is made against the reservation location's position; the flow continues
			// only through onDistanceCheckSuccessful.
			getParent().doDistanceCheck(DeviceType.Keymanager, reservation.getLocation().getPosition().toLatLng());
		} else {
			onDoorsClosedClicked();
		}
	}

	/**
	 * Send end trip command to server.
	 */
	private void onDoorsClosedClicked() {
		setLastUIAction("onDoorsClosedClicked");
		// Hands the end command and the reservation to the parent, which loads the question
		// definitions before the command is sent.
		getParent().loadAndShowQuestionDefinitions(reservation, SendVCSForReservationActivity.Command.end);
	}

	@Override
	public DriveActivity getParent() {
		// Narrows the host type; hosting this fragment in any activity other than DriveActivity
		// throws ClassCastException here.
		return (DriveActivity) super.getParent();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the end command was sent, the returned reservation is shown in the detail screen
		// and the drive screen finishes; data must carry a "reservation" extra.
		if (requestCode == ReservationDetailActivity.REQUEST_CODE_VCS && resultCode == SendVCSForReservationActivity.VCS_SENT) {
			Intent intent = new Intent(getParent(), ReservationDetailActivity.class);
			// This local variable shadows the field, so the field keeps its previous value.
			Reservation reservation = (Reservation) data.getSerializableExtra("reservation");
			intent.putExtra(ReservationDetailActivity.EXTRA_RESERVATION, reservation);
			startActivity(intent);
			useNextTransition();
			getParent().finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onExtendClicked() {
		setLastUIAction("onExtendClicked");
		if (isFreeFloatingOnly()) {
			return;
		}
		// The dialog itself belongs to the parent; success comes back through onExtendSuccessful.
		getParent().showExtentDialog();
	}

	@Override
	public void fillMapElementLocationBottomSheet(MapElement aMapElement) {
		super.fillMapElementLocationBottomSheet(aMapElement);
		TextView description = (TextView)view.findViewById(R.id.map_element_location_description);
		// The remark is taken from the reservation's location, not from aMapElement.
		description.setText(reservation.getLocation().getRemark());
		description.setVisibility(View.VISIBLE);
	}

	public void onExtendSuccessful() {
		showInfo(R.string.reservation_extended_message);
		hideProgressDialog();
		// Reloads so the extended end time is fetched and shown.
		onReloadClicked(null);
	}

	@Override
	protected DirectionsMode getDirectionsMode() {
		return DirectionsMode.driving;
	}

	@Override
	public boolean inDrive() {
		return true;
	}

	@Override
	public int getMenuItemId() {
		return -1;
	}

}
