/*
 * Shows the drive screen for the activity's reservation by hosting a DriveFragment and passing
 * lifecycle, location, geofence, permission, extend, touch, reload and back events on to it. Most
 * of these forwards skip the fragment while it is still null. When the distance check succeeds,
 * the fragment takes over if the device is online. When offline, or when loading question
 * definitions fails, the activity calls onQuestionDefinitionsLoaded with the end command and goes
 * on without questions.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.DriveFragment;

import java.util.ArrayList;
import java.util.List;

public class DriveActivity extends AbstractReservationDetailActivity {

    private DriveFragment driveFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drive);
        // Records the reservation id through enrichCrashlytics under the key lastUsedReservationId
        // before the fragment is created.
        enrichCrashlytics("lastUsedReservationId", getReservation().getId());

        driveFragment = DriveFragment.newInstance(getReservation());
        // The fragment is created in onCreate, so it exists before any of the forwarding callbacks
        // below can reach it.
        getFragmentManager().beginTransaction().replace(R.id.drive_main, driveFragment).commit();
    }

    /**
     * Nothing is loaded here; the fragment created in onCreate drives the screen.
     */
    @Override
    protected void onBaseInitialized() {

    }

    @Override
    protected void onUpdateLocation(Location location) {
        if(driveFragment != null) {
            driveFragment.onUpdateLocation(location);
        }
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        if(driveFragment != null) {
            driveFragment.onGeoFencesReady();
        }
    }

    @Override
    public void onDistanceCheckFailed() {
        super.onDistanceCheckFailed();
    }

    @Override
    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> data) {
        super.onQuestionsAnswered(data);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code REQUEST_CODE_VCS belong to the fragment. All others go through
        // the base activity.
        if(requestCode == ReservationDetailActivity.REQUEST_CODE_VCS) {
            driveFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onDistanceCheckSuccessful() {
        super.onDistanceCheckSuccessful();

        // When offline, the questions step is skipped, so the flow goes on without them.
        if(GeneralTools.isOnline(this)) {
            // Unlike most forwards in this class, this call has no null check on driveFragment.
            driveFragment.onDistanceCheckSuccessful();
        } else {
            onQuestionDefinitionsLoaded(getReservation(), SendVCSForReservationActivity.Command.end);
        }
    }

    @Override
    protected void onQuestionDefinitionsLoadingFailed() {
        // A failed load of question definitions is handled the same way as being offline: the
        // flow continues without questions.
        onQuestionDefinitionsLoaded(getReservation(), SendVCSForReservationActivity.Command.end);
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back; when it returns true, the activity
        // stays open.
        if(driveFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        if(driveFragment != null) {
            driveFragment.onLocationPermissionGranted();
        }
    }

    @Override
    public void onLocationPermissionRefused() {
        super.onLocationPermissionRefused();
        if(driveFragment != null) {
            driveFragment.onLocationPermissionRefused();
        }
    }

    @Override
    public void onLocationAvailable() {
        super.onLocationAvailable();
        if(driveFragment != null) {
            driveFragment.onLocationAvailable();
        }
    }

    @Override
    public void onLocationUnavailable() {
        super.onLocationUnavailable();
        if(driveFragment != null) {
            driveFragment.onLocationUnavailable();
        }
    }

    @Override
    public List<PiwikVariable> getScreenVariables() {
        List<PiwikVariable> variables = super.getScreenVariables();
        // The reservation id is added to the variables supplied by the base class before the list
        // is returned.
        variables.add(new PiwikVariable(1, "reservationId", String.valueOf(getReservation().getId())));
        return variables;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(driveFragment != null) {
            // A touch event consumed by the fragment never reaches the activity's own dispatch.
            if(driveFragment.dispatchTouchEvent(ev)) { return true; }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onExtendSuccessful() {
        if(driveFragment != null) {
            driveFragment.onExtendSuccessful();
        }

    }

    @Override
    protected void reload() {
        if(driveFragment != null) {
            // Reloading is handed to the fragment's reload-click handler, with null passed in
            // place of a clicked view.
            driveFragment.onReloadClicked(null);
        }
    }
}
