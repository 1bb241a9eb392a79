package com.zendavio.basebookingapp.smartaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.SmartAccessActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.smart_access_ble.BluetoothLEService;
import com.zendavio.basebookingapp.start.BuildSwitches;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.stubdevice.SmartAccessBox;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Smart access of the seed user sam on reservation 1004: begin and end the trip over Bluetooth LE with the
 * vehicle box stand-in, or through the stand-in server when no box is in reach, the timeouts when only Bluetooth
 * may be used, and the distance check; and the end of his running 1003 over the box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildSwitches.class)
public class SmartAccessTest {

    private final AppRunner app = new AppRunner();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Stubs.ensureStarted();
        Stubs.reset();
        // The phone: Bluetooth and location switched on, location allowed, and the system binding the
        // app's own Bluetooth service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLEService.class), service.onBind(null));
    }

    @Test
    public void beginAndEndTripOverBluetoothWithTheBox() {
        Activity detail = openReservation(1004);
        app.click(R.id.reservation_detail_button_start);
        SmartAccessActivity smartAccess = smartAccessScreen();
        SmartAccessBox box = new SmartAccessBox(reservationOf(smartAccess), 50.0014f, 8.2584f);
        // another device nearby sends a record that is cut short; the scan goes on
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -70,
                    new byte[]{0x02, 0x01, 0x06, 0x05, 0x09, 'A', 'B', 'C', 'D', 0x02});
        }
        tapKeyWithTheBox(detail, smartAccess, box);

        assertEquals(1, box.getCommandsAnswered());
        assertTrue(box.isTripRunning());
        Activity drive = app.current();
        assertTrue(drive instanceof DriveActivity);

        // the end: the box's EndTrip answer is cached and its position reaches the server as SmartAccessFinish
        endTripFromTheDriveScreen();
        tapKeyWithTheBox(drive, smartAccessScreen(), box);

        assertEquals(2, box.getCommandsAnswered());
        assertFalse(box.isTripRunning());
        assertTrue(app.current() instanceof ReservationDetailActivity);
        JsonObject finish = Stubs.ensureStarted().data().reservations.get(1004).smartAccessFinish;
        assertNotNull("SmartAccessFinish sent", finish);
        assertTrue(finish.toString(), finish.toString().contains("50.0014"));
        assertEquals("ended", Stubs.ensureStarted().data().reservations.get(1004).phase);
    }

    /** sam's 1003 runs already: its box has the trip and ends it. */
    @Test
    public void endRunningTripOverBluetoothWithTheBox() {
        Activity drive = openReservation(1003);
        endTripFromTheDriveScreen();
        SmartAccessActivity smartAccess = smartAccessScreen();
        SmartAccessBox box = new SmartAccessBox(reservationOf(smartAccess), 50.0014f, 8.2584f);
        tapKeyWithTheBox(drive, smartAccess, box);

        assertFalse(box.isTripRunning());
        assertTrue(app.current() instanceof ReservationDetailActivity);
        assertEquals("ended", Stubs.ensureStarted().data().reservations.get(1003).phase);
    }

    /** Bluetooth only and no box in reach: each try waits for the box, and the second gives up with the last text. */
    @Test
    public void bluetoothOnlyTimeoutsEscalate() {
        Stubs.ensureStarted().data().seed.getAsJsonObject("runtimeConfiguration").getAsJsonObject("Reservation")
                .addProperty("UseSmartAccessGSM", false);
        openReservation(1004);
        app.click(R.id.reservation_detail_button_start);
        smartAccessScreen();
        app.click(R.id.smart_access_imageView_key);
        app.waitUntil(() -> app.visibleTexts().contains(application.getString(R.string.smart_access_message_timeout)), 30000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitUntil(() -> app.visibleTexts().contains(application.getString(R.string.smart_access_message_timeout_final)), 30000);
    }

    @Test
    public void beginAndEndTripThroughTheServerWithoutABox() {
        Activity detail = openReservation(1004);
        app.click(R.id.reservation_detail_button_start);
        SmartAccessActivity smartAccess = smartAccessScreen();
        app.click(R.id.smart_access_imageView_key);
        returnResult(detail, smartAccess);
        Activity drive = app.current();
        assertTrue(drive instanceof DriveActivity);

        endTripFromTheDriveScreen();
        smartAccess = smartAccessScreen();
        app.click(R.id.smart_access_imageView_key);
        returnResult(drive, smartAccess);

        assertTrue(app.current() instanceof ReservationDetailActivity);
        Reservation reloaded = (Reservation) app.current().getIntent()
                .getSerializableExtra(ReservationDetailActivity.EXTRA_RESERVATION);
        assertEquals(Integer.valueOf(1004), reloaded.getId());
        assertEquals("ended", Stubs.ensureStarted().data().reservations.get(1004).phase);
    }

    /** The command fails (the reservation was cancelled meanwhile); a second tap on the key sends it again. */
    @Test
    public void secondTapAfterAFailedCommandSendsItAgain() {
        openReservation(1004);
        app.click(R.id.reservation_detail_button_start);
        // the questions: clean yes, condition five stars
        ListView questions = app.current().findViewById(R.id.questions_list_view);
        ((RadioButton) questions.getAdapter().getView(0, null, questions).findViewById(R.id.question_button_yes)).setChecked(true);
        RatingBar rating = questions.getAdapter().getView(1, null, questions).findViewById(R.id.question_ratingBar_digit);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 1f, true);
        app.click(R.id.questions_button_send);
        app.waitUntil(() -> app.current().findViewById(R.id.questions_list_view) == null, 30000);
        Stubs.ensureStarted().data().reservations.get(1004).cancelled = true;
        String failed = application.getString(R.string.smart_access_start_problem_title);
        app.click(R.id.smart_access_imageView_key);
        app.waitUntil(() -> app.visibleTexts().contains(failed), 30000);
        ShadowDialog.getLatestDialog().dismiss();

        app.click(R.id.smart_access_imageView_key);
        app.waitUntil(() -> app.visibleTexts().contains(failed), 30000);
        assertTrue(app.current() instanceof SmartAccessActivity);
    }

    /** A known position farther than MaxDistance from the vehicle denies the start. */
    @Test
    public void distanceCheckDeniesWhenTooFarAway() {
        BuildSwitches.set(R.string.config_url, "http://127.0.0.1:8765/config/stub-distance");
        startTooFarAway();
    }

    /** A configuration with no case for a missing permission still checks the distance. */
    @Test
    public void distanceCheckWithoutAPermissionCaseDeniesWhenTooFarAway() {
        Stubs.ensureStarted().data().seed.getAsJsonObject("runtimeConfiguration").getAsJsonObject("Reservation")
                .getAsJsonObject("DistanceChecks").add("Standalone", JsonParser.parseString(
                        "{\"MaxDistance\": 300, \"Cases\": {\"PositionKnownButTooFarAway\": \"Deny\"}}"));
        startTooFarAway();
    }

    /** From a known position 10 km from the vehicle, the start is denied. */
    private void startTooFarAway() {
        Location wiesbaden = new Location(LocationManager.GPS_PROVIDER);
        wiesbaden.setLatitude(50.0826);
        wiesbaden.setLongitude(8.2400);
        wiesbaden.setAccuracy(20);
        wiesbaden.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(wiesbaden);
        openReservation(1004);
        app.click(R.id.reservation_detail_button_start);

        assertTrue(app.current() instanceof ReservationDetailActivity);
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("You are 10 km away from the vehicle. Come within 0.3 km to open it."));
    }

    /** Without the location permission the distance check asks first; yes goes on to smart access. */
    @Test
    public void distanceCheckAsksWithoutLocationPermission() {
        BuildSwitches.set(R.string.config_url, "http://127.0.0.1:8765/config/stub-distance");
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openReservation(1004);
        app.click(R.id.reservation_detail_button_start);

        assertTrue(app.current() instanceof ReservationDetailActivity);
        assertTrue(app.visibleTexts().contains(application.getString(R.string.distance_check_permission_missing_question_title_standalone)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.current() instanceof SmartAccessActivity);
    }

    @After
    public void resetSwitches() {
        Stubs.leaveApp();
        BuildSwitches.reset();
    }

    // ---- steps

    /** Saved login of the seed user sam, the reservation list, the reservation's row: the screen it opens. */
    private Activity openReservation(int reservationId) {
        AppRunner.saveLogin("sam", "sam123");
        Intent start = new Intent(application, StartActivity.class).setData(Uri.parse("zendaviobooking://reservations"));
        app.start(start);
        StickyListHeadersListView list = app.current().findViewById(R.id.my_reservations_listView);
        assertNotNull("the reservation list is shown", list);
        ListView rows = list.getWrappedList();
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Reservation && ((Reservation) item).getId() == reservationId) {
                position = i;
            }
        }
        assertTrue("the reservation is listed", position >= 0);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        app.settle();
        return app.current();
    }

    /** The drive screen's end button and the confirmation. */
    private void endTripFromTheDriveScreen() {
        app.click(R.id.drive_imageView_end_trip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** The box in reach answers the tap on the key; the smart-access result goes back to the caller. */
    private void tapKeyWithTheBox(Activity caller, SmartAccessActivity smartAccess, SmartAccessBox box) {
        assertTrue("the app scans for the box", box.advertise());
        app.settle();
        app.click(R.id.smart_access_imageView_key);
        returnResult(caller, smartAccess);
    }

    private SmartAccessActivity smartAccessScreen() {
        assertTrue(app.current() instanceof SmartAccessActivity);
        answerQuestions();
        return (SmartAccessActivity) app.current();
    }

    /** Waits for the result screen to close and hands its result to the screen that started it. */
    private void returnResult(Activity caller, SmartAccessActivity smartAccess) {
        app.waitUntil(smartAccess::isFinishing, 30000);
        assertEquals(2312, shadowOf(smartAccess).getResultCode());
        shadowOf(caller).receiveResult(smartAccess.getIntent(), shadowOf(smartAccess).getResultCode(),
                shadowOf(smartAccess).getResultIntent());
        app.settle();
    }

    /** Answers the yes/no questions with yes and sends the answers. */
    private void answerQuestions() {
        ListView questions = app.current().findViewById(R.id.questions_list_view);
        if (questions == null || !questions.isShown()) {
            return;
        }
        for (int i = 0; i < questions.getChildCount(); i++) {
            RadioButton yes = questions.getChildAt(i).findViewById(R.id.question_button_yes);
            if (yes != null) {
                yes.performClick();
            }
        }
        app.click(R.id.questions_button_send);
    }

    private static Reservation reservationOf(SmartAccessActivity activity) {
        com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper wrapper =
                (com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper) activity.getIntent()
                        .getSerializableExtra(SmartAccessActivity.EXTRA_DATA);
        return wrapper.getReservation();
    }
}
