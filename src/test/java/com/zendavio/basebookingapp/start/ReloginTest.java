/*
 * Starts in trial mode with tryAsGuest and switches to a real user through the login dialog,
 * opened either from the drawer's login entry or by My Reservations. Both tests fill the newest
 * dialog with logInWithTheDialog. They then check that the running activity's request parameter
 * carries the new user, and also check either the stored login or the reservations shown.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.testsupport.AppRunner;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Log in again from inside the app (the drawer's login entry of the trial mode). */
public class ReloginTest extends AbstractStartTest {

    /** Types the user into the login dialog shown last and presses its "log in". */
    private void logInWithTheDialog(String user, String password) {
        // Takes the last entry of AppRunner.shownDialogs() as the newest dialog and assumes it is
        // an AlertDialog holding both login fields.
        Dialog dialog = AppRunner.shownDialogs().get(AppRunner.shownDialogs().size() - 1);
        ((android.widget.EditText) dialog.findViewById(R.id.login_editText_username)).setText(user);
        ((android.widget.EditText) dialog.findViewById(R.id.login_editText_password)).setText(password);
        app.click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void loginDialogFromTheDrawerSwitchesToTheUser() {
        MainActivity main = (MainActivity) tryAsGuest();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        MenuItem loginEntry = null;
        // Finds the entry by title, not by id. If several titles match, the last one wins; if none
        // matches, loginEntry stays null.
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            if (string(R.string.menu_entry_login_title).contentEquals(drawer.getMenu().getItem(i).getTitle())) {
                loginEntry = drawer.getMenu().getItem(i);
            }
        }

        main.onNavigationItemSelected(loginEntry);
        app.settle();
        logInWithTheDialog("anna", "anna123");

        // The new user must reach both the request parameter of whatever activity is now current
        // and the secure preferences, which are read here through the first main activity.
        assertEquals("anna", ((AbstractWebserviceActivity) app.current()).getRequestParameter().getLogin().getUsername());
        assertEquals("anna", PreferenceAdapter.getLogin(new SecurePreferences(main)).getUsername());
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void loginFromMyReservationsInTrialModeShowsTheUsersReservations() {
        MainActivity main = (MainActivity) tryAsGuest();
        // Opens My Reservations through its constant id instead of a title lookup.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(MainActivity.MY_RESERVATIONS_ID));
        app.settle();
        // in trial mode My Reservations asks for a login by itself
        logInWithTheDialog("anna", "anna123");

        assertEquals("anna", main.getRequestParameter().getLogin().getUsername());
        // No login dialog stays open once the login has succeeded.
        assertTrue(AppRunner.shownDialogs().isEmpty());
        // Anna's two seeded reservations, not the empty list
        assertEquals(2, ((StickyListHeadersListView) main.findViewById(R.id.my_reservations_listView)).getAdapter().getCount());
        assertFalse(app.visibleTexts().contains(string(R.string.my_reservations_empty)));
    }
}
