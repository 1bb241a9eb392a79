/*
 * Base activity that keeps a filtered device location and gates actions on a configurable distance
 * check. onCreate builds a high-accuracy request, its callback and a settings request, then asks
 * for permission by default; onLocationPermissionGranted, onStart and a successful settings
 * resolution in onActivityResult all lead to startLocationUpdates, which fetches the last known
 * fix, checks device settings and then subscribes, while onStop unsubscribes. Every fix passes
 * through onLocationChanged, which drops unknown or poor accuracy, stores the rest and notifies
 * the subclass. doDistanceCheck walks the configured failure cases in a fixed order and ends in
 * onDistanceCheckSuccessful, a denial message or a yes/no/settings question.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zendavio.androidtools.ActivityTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.DistanceCheckConfig;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.enums.DeviceType;

public abstract class AbstractLocationListenerActivity extends AbstractWebserviceActivity implements LocationListener {

	/**
	 * Updates are requested about every 6 seconds, and are never delivered faster than every 3
	 * seconds.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3000;
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 6000;

	/**
	 * Last fix that passed the accuracy filter; it stays null until one arrives and is what
	 * doDistanceCheck measures from.
	 */
	private Location currentLocation;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback mLocationCallback;
	private LocationSettingsRequest mLocationSettingsRequest;
	private LocationRequest mLocationRequest;
	private SettingsClient mSettingsClient;
	/**
	 * Set by startLocationUpdates and cleared by stopLocationUpdates, so neither one requests or
	 * removes updates twice. It is set before the settings check finishes, so it stays true after
	 * a failed check until stopLocationUpdates runs.
	 */
	private boolean listeningForLocationUpdates = false;
	/**
	 * Request code that ties the settings resolution dialog to the branch in onActivityResult.
	 */
	private static final int REQUEST_CHECK_LOCATION_SETTINGS = 3344;

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void openLocationSettings() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public boolean isLocationEnabled() {
		return ActivityTools.isLocationEnabled(this);
	}

	protected abstract void onUpdateLocation(Location currentLocation);

	private void createLocationCallback() {
		// Only the last location of each delivered batch is forwarded, so earlier fixes in the
		// same batch are ignored.
		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);

				onLocationChanged(locationResult.getLastLocation());
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This order matters: buildLocationSettingsRequest adds mLocationRequest to its builder,
		// so the request must exist first.
		createLocationRequest();
		createLocationCallback();
		buildLocationSettingsRequest();

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		mSettingsClient = LocationServices.getSettingsClient(this);
		// The default answer is true; a subclass can return false to request permission later
		// itself.
		if (askImmediatelyForLocationPermission()) {
			requestLocationPermission();
		}
	}

	@Override
	public void onLocationPermissionGranted() {
		startLocationUpdates();
	}

	private void buildLocationSettingsRequest() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		mLocationSettingsRequest = builder.build();
	}

	/**
	 * The request is built only once; later calls keep the existing one.
	 */
	protected void createLocationRequest() {
		if (mLocationRequest != null) {
			return;
		}
		mLocationRequest = new LocationRequest().setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
				.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	}


	@Override
	public void onLocationChanged(Location location) {
		if(location == null) {
			return;
		}

		// For example, a fix reported with 250 m accuracy is stored and passed on, while one with
		// 350 m, or with no accuracy, leaves currentLocation unchanged.
		if (!location.hasAccuracy() || location.getAccuracy() > 300) {
			// do not use the GPS data if the accuracy is unknown or worse than 300 meters
			return;
		}

		this.currentLocation = location;
		onUpdateLocation(location);
	}

	@SuppressWarnings("MissingPermission")
	private void getLastLocation() {
		// This gives a cached fix right away, before live updates start; when none is cached, the
		// result is null and is only logged.
		mFusedLocationClient.getLastLocation()
				.addOnCompleteListener(this, new OnCompleteListener<Location>() {
					@Override
					public void onComplete(@NonNull Task<Location> task) {
						if (task.isSuccessful() && task.getResult() != null) {
							onLocationChanged(task.getResult());
						} else {
							log("getLastLocation:exception" + task.getException());
						}
					}
				});
	}

	protected void startLocationUpdates() {
		// The flag is set before the asynchronous settings check, so a second start call made
		// meanwhile returns early in startListeningForLocationUpdates.
		listeningForLocationUpdates = true;
		getLastLocation();
		// Only after the device settings satisfy the request are updates requested; they are
		// delivered on the looper of the thread running the success listener, and
		// onLocationAvailable follows.
		mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
				.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
					@SuppressLint("MissingPermission")
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						log("All location settings are satisfied.");
						//noinspection MissingPermission
						mFusedLocationClient.requestLocationUpdates(mLocationRequest,
								mLocationCallback, Looper.myLooper());
						onLocationAvailable();
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// The failure is cast to ApiException. Only the two status codes below are
						// handled, and any other code ends the attempt silently.
						int statusCode = ((ApiException) e).getStatusCode();
						switch (statusCode) {
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
								log("Location settings are not satisfied. Attempting to upgrade location settings ");
								try {
									// Show the dialog by calling startResolutionForResult(), and check the
									// result in onActivityResult().
									ResolvableApiException rae = (ResolvableApiException) e;
									// The user's answer comes back in onActivityResult under
									// REQUEST_CHECK_LOCATION_SETTINGS.
									rae.startResolutionForResult(AbstractLocationListenerActivity.this, REQUEST_CHECK_LOCATION_SETTINGS);
								} catch (IntentSender.SendIntentException sie) {
									log("PendingIntent unable to execute request.");
									onLocationUnavailable();
								}
								break;
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								log("Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
								onLocationUnavailable();
						}
					}
				});

	}

	public boolean isListeningForLocationUpdates() {
		return listeningForLocationUpdates;
	}

	/**
	 * Nothing happens when updates are already running or permission is missing; in the second
	 * case the start comes through onLocationPermissionGranted.
	 */
	public void startListeningForLocationUpdates() {
		if(isListeningForLocationUpdates()) {
			return;
		}

		if(!hasLocationPermission()) {
			return;
		}
		startLocationUpdates();
	}

	/**
	 * Restarts the updates that onStop removed (when permission is held).
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startListeningForLocationUpdates();
	}


	@Override
	protected void onStop() {
		super.onStop();
		stopLocationUpdates();
	}

	protected void stopLocationUpdates() {
		if(!listeningForLocationUpdates) {
			log("stopLocationUpdates: updates never requested, no-op.");
			return;
		}

		// The flag is cleared right away, so a following start requests updates again.
		listeningForLocationUpdates = false;
		// Removal is asynchronous, and its completion is only logged.
		mFusedLocationClient.removeLocationUpdates(mLocationCallback)
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						log("stopLocationUpdates: removal completed.");
					}
				});
	}

	public void onDistanceCheckFailed() {
		log("DistanceCheck Failed");
	}

	public void onDistanceCheckSuccessful() {
		log("DistanceCheck successful");
	}

	/**
	 * A device type with no distance check configuration passes at once. Otherwise four cases are
	 * tested in order: permission, location service, unknown position, distance. Each case counts
	 * only when its consequence is set and not None, and the first failing case stops the check.
	 * For example, with a maximum of 500 and a fix 800 m from the target under a Deny consequence,
	 * a denial message is shown and onDistanceCheckFailed runs.
	 */
	public void doDistanceCheck(final DeviceType targetDeviceType, LatLng targetPos) {
		DistanceCheckConfig distanceCheckConfig = getRuntimeConfiguration().getReservationConfiguration().getDistanceCheckConfigForDeviceType(targetDeviceType);
		if (distanceCheckConfig == null) {
			onDistanceCheckSuccessful();
			return;
		}

		DistanceCheckConfig.Consequence consequenceForCase = distanceCheckConfig.getConsequenceForCase(DistanceCheckConfig.Case.PermissionMissing);
		if (consequenceForCase != null && consequenceForCase != DistanceCheckConfig.Consequence.None) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// -1 stands in for the current distance, since none is known here; only the
				// too-far case reads that argument.
				interpretDistanceCheckFailed(targetDeviceType, DistanceCheckConfig.Case.PermissionMissing, consequenceForCase, distanceCheckConfig.getMaxDistance(), -1);
				return;
			}
		}

		consequenceForCase = distanceCheckConfig.getConsequenceForCase(DistanceCheckConfig.Case.LocationServiceOff);
		if (consequenceForCase != null && consequenceForCase != DistanceCheckConfig.Consequence.None) {
			if (!isLocationEnabled()) {
				interpretDistanceCheckFailed(targetDeviceType, DistanceCheckConfig.Case.LocationServiceOff, consequenceForCase, distanceCheckConfig.getMaxDistance(), -1);
				return;
			}
		}

		consequenceForCase = distanceCheckConfig.getConsequenceForCase(DistanceCheckConfig.Case.PositionUnknown);
		// Read once and shared by the last two cases. If PositionUnknown has no consequence and
		// there is no fix, the distance test is skipped as well, and the check succeeds.
		Location currentLocation = getCurrentLocation();
		if (consequenceForCase != null && consequenceForCase != DistanceCheckConfig.Consequence.None) {
			if (currentLocation == null) {
				interpretDistanceCheckFailed(targetDeviceType, DistanceCheckConfig.Case.PositionUnknown, consequenceForCase, distanceCheckConfig.getMaxDistance(), -1);
				return;
			}
		}

		consequenceForCase = distanceCheckConfig.getConsequenceForCase(DistanceCheckConfig.Case.PositionKnownButTooFarAway);
		if (consequenceForCase != null && consequenceForCase != DistanceCheckConfig.Consequence.None) {
			if (currentLocation != null) {
				// A Location with an empty provider serves only as the target for distanceTo,
				// which returns meters.
				Location targetLocation = new Location("");
				targetLocation.setLatitude(targetPos.latitude);
				targetLocation.setLongitude(targetPos.longitude);
				float distanceMeters = currentLocation.distanceTo(targetLocation);
				log("Distance: " + distanceMeters);
				if (distanceMeters > distanceCheckConfig.getMaxDistance()) {
					// The distance is truncated for display, so 812.7 m is passed as 812.
					interpretDistanceCheckFailed(targetDeviceType, DistanceCheckConfig.Case.PositionKnownButTooFarAway, consequenceForCase, distanceCheckConfig.getMaxDistance(), (int) distanceMeters);
					return;
				}
			}
		}


		onDistanceCheckSuccessful();
	}



	private void interpretDistanceCheckFailed(DeviceType targetDeviceType, final DistanceCheckConfig.Case errorCase, final DistanceCheckConfig.Consequence consequence, int maxDistance, int currentDistance){
		// Deny shows a message with no way to go on; any other consequence asks the user.
		if (consequence == DistanceCheckConfig.Consequence.Deny) {
			showDistanceCheckDenialMessage(targetDeviceType, errorCase, maxDistance, currentDistance);
		} else {
			// any other consequence lets the user decide
			showDistanceCheckQuestionDialog(targetDeviceType, errorCase, maxDistance, currentDistance);
		}
	}

	/**
	 * Title and message depend on the case and on whether the target is a Keymanager. The maximum
	 * distance is formatted into every message, and the actual distance is added only in the
	 * too-far case. Every case except too-far gets a settings button.
	 */
	private void showDistanceCheckQuestionDialog(DeviceType targetDeviceType, final DistanceCheckConfig.Case errorCase, int maxDistance, int currentDistance) {
		String title = null;
		String message = null;
		String neutralButtonText = null;
		String supportedDistance = Tools.formatMileage(this, maxDistance);
		switch (errorCase) {
			case PermissionMissing:
				if (targetDeviceType == DeviceType.Keymanager) {
					title = getString(R.string.distance_check_permission_missing_question_title_keymanager);
					message = Tools.messageFormat(getString(R.string.distance_check_permission_missing_question_message_keymanager), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				} else {
					title = getString(R.string.distance_check_permission_missing_question_title_standalone);
					message = Tools.messageFormat(getString(R.string.distance_check_permission_missing_question_message_standalone), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				}
				break;
			case LocationServiceOff:
				if (targetDeviceType == DeviceType.Keymanager) {
					title = getString(R.string.distance_check_location_service_off_question_title_keymanager);
					message = Tools.messageFormat(getString(R.string.distance_check_location_service_off_question_message_keymanager), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				} else {
					title = getString(R.string.distance_check_location_service_off_question_title_standalone);
					message = Tools.messageFormat(getString(R.string.distance_check_location_service_off_question_message_standalone), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				}
				break;
			case PositionUnknown:
				if (targetDeviceType == DeviceType.Keymanager) {
					title = getString(R.string.distance_check_position_unknown_question_title_keymanager);
					message = Tools.messageFormat(getString(R.string.distance_check_position_unknown_question_message_keymanager), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				} else {
					title = getString(R.string.distance_check_position_unknown_question_title_standalone);
					message = Tools.messageFormat(getString(R.string.distance_check_position_unknown_question_message_standalone), supportedDistance);
					neutralButtonText = getString(R.string.general_settings);
				}
				break;
			case PositionKnownButTooFarAway:
				String realDistance = Tools.formatMileage(this, currentDistance);
				if (targetDeviceType == DeviceType.Keymanager) {
					title = getString(R.string.distance_check_position_known_too_far_away_question_title_keymanager);
					message = Tools.messageFormat(getString(R.string.distance_check_position_known_too_far_away_question_message_keymanager), supportedDistance, realDistance);
				} else {
					title = getString(R.string.distance_check_position_known_too_far_away_question_title_standalone);
					message = Tools.messageFormat(getString(R.string.distance_check_position_known_too_far_away_question_message_standalone), supportedDistance, realDistance);
				}
				break;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, getDialogStyle());
		alertDialogBuilder.setTitle(title).setMessage(message);
		// Yes overrides the failed case and reports the check as successful.
		alertDialogBuilder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDistanceCheckSuccessful();
				dialog.dismiss();
			}
		});
		// The settings button opens the matching settings screen and counts the check as failed,
		// so the action must be started again afterwards.
		if (neutralButtonText != null) {
			alertDialogBuilder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDistanceCheckSettingsClicked(errorCase);
					onDistanceCheckFailed();
					dialog.dismiss();
				}
			});
		}
		// No ends the check as failed.
		alertDialogBuilder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDistanceCheckFailed();
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The error message gets a settings button in every case except too-far. onDistanceCheckFailed
	 * runs right after the error is shown, without waiting for the user to close it.
	 */
	private void showDistanceCheckDenialMessage(DeviceType targetDeviceType, final DistanceCheckConfig.Case errorCase, int maxDistance, int currentDistance){
		String message = null;
		String backButtonText = null;
		String supportedDistance = Tools.formatMileage(this, maxDistance);
		switch (errorCase) {
			case PermissionMissing:
				if (targetDeviceType == DeviceType.Keymanager) {
					message = Tools.messageFormat(getString(R.string.distance_check_permission_missing_deny_message_keymanager), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				} else {
					message = Tools.messageFormat(getString(R.string.distance_check_permission_missing_deny_message_standalone), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				}
				break;
			case LocationServiceOff:
				if (targetDeviceType == DeviceType.Keymanager) {
					message = Tools.messageFormat(getString(R.string.distance_check_location_service_off_deny_message_keymanager), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				} else {
					message = Tools.messageFormat(getString(R.string.distance_check_location_service_off_deny_message_standalone), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				}
				break;
			case PositionUnknown:
				if (targetDeviceType == DeviceType.Keymanager) {
					message = Tools.messageFormat(getString(R.string.distance_check_position_unknown_deny_message_keymanager), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				} else {
					message = Tools.messageFormat(getString(R.string.distance_check_position_unknown_deny_message_standalone), supportedDistance);
					backButtonText = getString(R.string.general_settings);
				}
				break;
			case PositionKnownButTooFarAway:
				String realDistance = Tools.formatMileage(this, currentDistance);
				if (targetDeviceType == DeviceType.Keymanager) {
					message = Tools.messageFormat(getString(R.string.distance_check_position_known_too_far_away_deny_message_keymanager), supportedDistance, realDistance);
				} else {
					message = Tools.messageFormat(getString(R.string.distance_check_position_known_too_far_away_deny_message_standalone), supportedDistance, realDistance);
				}
				break;
		}

		if (backButtonText != null) {
			showError(message, backButtonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDistanceCheckSettingsClicked(errorCase);
				}
			});
		} else {
			showError(message);
		}
		onDistanceCheckFailed();
	}

	/**
	 * A missing permission can only be granted from the app's detail screen; the other cases go to
	 * the system location settings.
	 */
	private void onDistanceCheckSettingsClicked(DistanceCheckConfig.Case errorCase){
		if (errorCase == DistanceCheckConfig.Case.PermissionMissing) {
			openInstalledAppDetails();
		} else {
			openLocationSettings();
		}

	}

	/**
	 * By default this hook only logs; it runs when the settings cannot be satisfied or the
	 * resolution is declined.
	 */
	public void onLocationUnavailable() {
		log("location unavailable");
	}

	/**
	 * By default this hook only logs; it runs once updates have been requested after a successful
	 * settings check.
	 */
	public void onLocationAvailable() {
		log("location available");
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful resolution the settings are checked again, which requests the updates.
		if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS){
			if(resultCode == RESULT_OK) {
				startLocationUpdates();
			} else {
				// Any result other than RESULT_OK, such as the user declining the dialog, is
				// reported as location unavailable.
				onLocationUnavailable();
			}
		} else {
			// Other request codes pass to the parent activity unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	/**
	 * Read once in onCreate; true means permission is requested as soon as the activity is
	 * created.
	 */
	public boolean askImmediatelyForLocationPermission() {
		return true;
	}



}
