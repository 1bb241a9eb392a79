/*
 * Checks logging out from the drawer. After a logged-in session with a registered push token,
 * selecting the drawer item must end on the login activity. It must also remove the server's push
 * installation and leave a stored login that has the username but no password.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.cocosoftrestapi.session.Login;

import org.junit.Test;

/** Log out from the drawer. */
public class LogoutTest extends AbstractStartTest {

    @Test
    public void logoutUnregistersPushForgetsThePasswordAndReturnsToTheLogin() {
        // The token arrives before the login, so the login has exactly one push installation to
        // register, as the first assertion checks.
        receivePushToken("token-logout");
        logIn("anna", "anna123");
        assertEquals(1, server().pushInstallations.size());
        MainActivity main = (MainActivity) app.current();
        NavigationView drawer = main.findViewById(R.id.nav_view);

        main.onNavigationItemSelected(drawer.getMenu().findItem(5000));
        app.settle();

        assertTrue(app.current() instanceof LoginActivity);
        assertTrue(server().pushInstallations.isEmpty());
        Login saved = PreferenceAdapter.getLogin(new SecurePreferences(app.current()));
        assertEquals("anna", saved.getUsername());
        assertNull(saved.getPassword());
    }
}
