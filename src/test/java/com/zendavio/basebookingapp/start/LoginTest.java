/*
 * Logs in through the login form against the server and checks each outcome: a full login that
 * stores the login, the customer, the API base URL and the push registration and lands on the map;
 * field validation; a soft rejection while the backend is marked down; a wrong password; a user
 * with no customer; and no network. Every case starts from the server's seed through the base
 * class and switches only what it needs before logIn.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in from the login form, and the checks the login makes. */
public class LoginTest extends AbstractStartTest {

    @Test
    public void loginLoadsConfigurationAndProfileAndOpensTheMap() {
        // The token is handed over before logging in; after login the server holds an installation
        // under this token, whose alias is checked below.
        receivePushToken("token-anna");

        logIn("anna", "anna123");

        assertTrue(app.current() instanceof MainActivity);
        AbstractWebserviceActivity main = (AbstractWebserviceActivity) app.current();
        // The saved login is read back through SecurePreferences opened on the main activity.
        assertEquals("anna", PreferenceAdapter.getLogin(new SecurePreferences(main)).getUsername());
        assertEquals(101, CacheAdapter.getSelectedCustomer(main).getId());
        assertEquals("http://127.0.0.1:8765/api/", main.getRequestParameter().getBaseURL());
        assertEquals("1", server().pushInstallations.get("token-anna").get("alias").getAsString());
        // Only the last fragment name must be the map.
        assertEquals("MapFragment", app.fragmentNames().get(app.fragmentNames().size() - 1));
    }

    @Test
    public void emptyFieldsAreFlaggedOneAtATime() {
        // An empty username is flagged first; the next attempt clears that error and flags only
        // the empty password, so one field is marked at a time.
        logIn("", "secret");
        EditText user = app.current().findViewById(R.id.login_editText_username);
        assertEquals(string(R.string.login_error_no_username), String.valueOf(user.getError()));

        typeLogin("anna", "");
        app.click(R.id.login_button_login);
        EditText password = app.current().findViewById(R.id.login_editText_password);
        assertNull(user.getError());
        assertEquals(string(R.string.login_error_no_password), String.valueOf(password.getError()));
        assertTrue(app.current() instanceof LoginActivity);

        // spaces alone are no user name
        typeLogin("   ", "secret");
        // A username of spaces alone counts as empty: the same username error appears and the
        // login screen stays.
        app.click(R.id.login_button_login);
        assertEquals(string(R.string.login_error_no_username), String.valueOf(user.getError()));
        assertTrue(app.current() instanceof LoginActivity);
    }

    /** A soft rejection while the backend is down: ignoring the update still reports the backend down. */
    @Test
    public void ignoredSoftRejectionReportsTheBackendDown() {
        // The second provider in the seed's provider list gets an override that marks the backend
        // down, and the switched configuration URL then gives the soft rejection at login.
        server().seed.getAsJsonObject("configServer").getAsJsonArray("providers").get(1).getAsJsonObject()
                .add("overrides", JsonParser.parseString("{\"General\": {\"IsCocoSoftDown\": true}}"));
        BuildSwitches.set(R.string.config_url, "http://127.0.0.1:8765/config/stub-soft");
        logIn("anna", "anna123");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button ignores the update; settling lets the login go on until the
        // backend-down message shows.
        app.settle();

        assertTrue(app.current() instanceof LoginActivity);
        assertTrue(app.visibleTexts().contains(string(R.string.info_cocosoft_is_down_message)));
    }

    @Test
    public void wrongPasswordShowsUnauthorized() {
        logIn("anna", "wrong");

        assertTrue(app.current() instanceof LoginActivity);
        // The rejection comes as a snackbar, and the input fields stay shown.
        assertEquals(string(R.string.error_unauthorized), snackbarText());
        assertTrue(app.shown(R.id.login_layout_inputs) != null);
    }

    @Test
    public void userWithoutCustomerGetsTheNoCustomerDialog() {
        logIn("nocust", "nocust123");

        assertTrue(app.current() instanceof LoginActivity);
        assertTrue(app.visibleTexts().contains(string(R.string.login_no_customer_title)));
        assertTrue(app.visibleTexts().contains(string(R.string.login_no_customer_message)));
        // After the no-customer dialog, no customer is selected.
        assertNull(CacheAdapter.getSelectedCustomer((AbstractWebserviceActivity) app.current()));
    }

    @Test
    public void offlineWithoutCachedConfigurationAsksForTheSettings() {
        ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; with no configuration cached, the
        // login stops on the login screen with the no-connection snackbar.
        shadowOf(cm).setActiveNetworkInfo(null);

        logIn("anna", "anna123");

        assertTrue(app.current() instanceof LoginActivity);
        assertEquals(string(R.string.error_no_internet_connection_message), snackbarText());
    }
}
