package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.wdullaer.materialdatetimepicker.date.MonthView;
import com.wdullaer.materialdatetimepicker.time.AmPmCirclesView;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.RadialSelectorView;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the reservation tests: a seeded user logs in against the stand-in server, the app
 * goes on to MainActivity, and each screen the app starts is built from the intent it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReservationTestBase {

    @Before
    public void startServer() {
        Stubs.ensureStarted();
        Stubs.reset();
    }

    @After
    public void leaveApp() {
        Stubs.leaveApp();
    }

    /** Starts the app with the saved login of a seed user, which logs in, and returns the main screen. */
    protected MainActivity login(String user, String password) {
        AppRunner.saveLogin(user, password);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, waitForStart(start)).setup();
        controller.windowFocusChanged(true);
        return next(controller.get(), MainActivity.class);
    }

    /** Waits for the activity that {@code from} starts and builds it from that intent. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        return start(waitForStart(from), type);
    }

    protected static <T extends Activity> T start(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent waitForStart(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the condition holds; the stand-in answers on other threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Also moves the main looper's clock on, so delayed steps (polls, timeouts) come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens My Reservations from the main menu and returns its list. */
    protected StickyListHeadersListView myReservations(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(MainActivity.MY_RESERVATIONS_ID));
        waitUntil(() -> main.findViewById(R.id.my_reservations_listView) != null);
        return main.findViewById(R.id.my_reservations_listView);
    }

    /** Waits until the list holds the reservation, taps it and returns the screen it opens. */
    protected <T extends Activity> T open(MainActivity main, StickyListHeadersListView list, int reservationId, Class<T> type) {
        waitUntil(() -> position(list, reservationId) >= 0);
        list.getWrappedList().performItemClick(null, position(list, reservationId), 0);
        return next(main, type);
    }

    protected static int position(StickyListHeadersListView list, int reservationId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Reservation) list.getAdapter().getItem(i)).getId() == reservationId) {
                return i;
            }
        }
        return -1;
    }

    /** Logs in and opens the details of the reservation from My Reservations. */
    protected ReservationDetailActivity details(String user, String password, int reservationId) {
        MainActivity main = login(user, password);
        ReservationDetailActivity detail = open(main, myReservations(main), reservationId, ReservationDetailActivity.class);
        waitUntil(() -> ((android.widget.TextView) detail.findViewById(R.id.reservation_detail_textView_title)).length() > 0);
        return detail;
    }

    /** Picks an entry (0 edit, 1 cancel, 2 directions) of the details' "more" sheet. */
    protected static void more(ReservationDetailActivity detail, int entry) {
        detail.findViewById(R.id.reservation_detail_button_more).performClick();
        android.widget.AbsListView entries = find(dialog().getWindow().getDecorView(), android.widget.AbsListView.class, v -> true);
        entries.performItemClick(null, entry, entries.getAdapter().getItemId(entry));
    }

    /** The dialog shown last, once it is up. */
    protected static Dialog dialog() {
        return dialog(d -> true);
    }

    protected static Dialog dialog(java.util.function.Predicate<Dialog> test) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && test.test(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    /** The first view below root that matches. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View root, Class<V> type, java.util.function.Predicate<V> test) {
        if (type.isInstance(root) && test.test((V) root)) {
            return (V) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the date field and, in its picker, the year that many years after the shown one (0: stays), in the
     * month shown there the day, then OK; returns the date.
     */
    protected static LocalDate pickDate(Activity screen, int field, int yearsAhead, int day) {
        screen.findViewById(field).performClick();
        View picker = dialog().getWindow().getDecorView();
        TextView shownYear = picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.date_picker_year);
        int year = Integer.parseInt(shownYear.getText().toString()) + yearsAhead;
        if (yearsAhead != 0) {
            tap(shownYear);
            tap(find(picker, TextView.class, t -> t.isShown() && String.valueOf(year).contentEquals(t.getText())));
        }
        MonthView month = find(picker, MonthView.class, m -> m.isShown() && m.getTop() >= 0 && m.getYear() == year);
        tapWhere(month, (x, y) -> month.getDayFromLocation(x, y) == day);
        tap(picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok));
        return new LocalDate(year, month.getMonth() + 1, day);
    }

    /** Taps the time field and, on its picker's clock, AM or PM, the hour and the minute, then OK. */
    protected static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).performClick();
        View picker = dialog().getWindow().getDecorView();
        RadialPickerLayout clock = find(picker, RadialPickerLayout.class, v -> true);
        AmPmCirclesView amPm = find(clock, AmPmCirclesView.class, v -> true);
        tapWhere(amPm, (x, y) -> amPm.getIsTouchingAmOrPm(x, y) == hour / 12);
        // the hours' hand, then the minutes' one (the picker moves on to the minutes itself)
        for (int i = 0; i < 2; i++) {
            RadialSelectorView hand = (RadialSelectorView) clock.getChildAt(2 + i);
            int degrees = i == 0 ? hour % 12 * 30 : minute * 6;
            tapWhere(hand, (x, y) -> hand.getDegreesFromCoords(x, y, false, new Boolean[1]) == degrees);
        }
        tap(picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok));
    }

    /**
     * Draws the window, as the screen does before anyone sees it, then taps the first point of the view where the
     * view's own hit test finds what is wanted.
     */
    private static void tapWhere(View view, BiPredicate<Integer, Integer> hit) {
        View window = view.getRootView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int y = 0; y < view.getHeight(); y++) {
            for (int x = 0; x < view.getWidth(); x++) {
                if (hit.test(x, y)) {
                    tap(view, x, y);
                    return;
                }
            }
        }
        fail("nothing to tap on " + view);
    }

    private static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at (x, y) of the view, given to its window as the screen does; then the window settles. */
    private static void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
