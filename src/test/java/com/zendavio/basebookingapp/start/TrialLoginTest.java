/*
 * Checks three ways into trial mode: the guest button, the guest button with trial credentials
 * from a custom configuration, and an instant trial that logs in at launch. assertInTrialModeAs
 * holds the shared checks on the current activity, the secure preferences and the drawer.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;

import org.junit.Test;

/** Try as guest (trial credentials, the configuration's custom ones) and the instant trial. */
public class TrialLoginTest extends AbstractStartTest {

    @Test
    public void tryMeLogsInWithTheTrialAccountWithoutStoringIt() {
        tryAsGuest();

        assertInTrialModeAs("demo");
    }

    /** Logged in with the trial account, which isn't stored; the drawer offers "log in" (no profile, no logout). */
    private void assertInTrialModeAs(String user) {
        assertTrue(app.current() instanceof MainActivity);
        AbstractWebserviceActivity main = (AbstractWebserviceActivity) app.current();
        assertEquals(user, main.getRequestParameter().getLogin().getUsername());
        // A null stored username shows that the trial login was not written to the secure
        // preferences.
        assertNull(PreferenceAdapter.getLogin(new SecurePreferences(main)).getUsername());
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(string(R.string.menu_entry_login_title), menu.getItem(0).getTitle().toString());
        assertNull(menu.findItem(MainActivity.PROFILE_ID));
        assertNull(menu.findItem(MainActivity.LOGOUT_ID));
    }

    @Test
    public void customTrialCredentialsOfTheConfigurationReplaceTheShippedOnes() {
        // The configuration URL points at the stub's trial configuration while the shipped
        // credentials are changed. The session still ends up as demo, so the configuration's
        // credentials are the ones used.
        BuildSwitches.set(R.string.config_url, "http://127.0.0.1:8765/config/stub-trial");
        BuildSwitches.set(R.string.trial_username, "guest");
        BuildSwitches.set(R.string.trial_password, "unknown");

        tryAsGuest();

        assertInTrialModeAs("demo");
    }

    @Test
    public void instantTrialLogsInByItself() {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        BuildSwitches.set(R.bool.instant_trial_login, true);

        // No button is pressed: with the instant trial switch on, the launch alone must reach the
        // main activity.
        launch();

        assertTrue(app.current() instanceof MainActivity);
    }
}
