package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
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

/** Job 5: log in again from inside the app (the drawer's login entry of the trial mode). */
public class ReloginTest extends AbstractStartTest {

    @Test
    public void loginDialogFromTheDrawerSwitchesToTheUser() {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        launch();
        app.click(R.id.login_button_try_me);
        MainActivity main = (MainActivity) app.current();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        MenuItem loginEntry = null;
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            if (string(R.string.menu_entry_login_title).contentEquals(drawer.getMenu().getItem(i).getTitle())) {
                loginEntry = drawer.getMenu().getItem(i);
            }
        }

        main.onNavigationItemSelected(loginEntry);
        app.settle();
        Dialog dialog = AppRunner.shownDialogs().get(AppRunner.shownDialogs().size() - 1);
        ((android.widget.EditText) dialog.findViewById(R.id.login_editText_username)).setText("anna");
        ((android.widget.EditText) dialog.findViewById(R.id.login_editText_password)).setText("anna123");
        app.click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("anna", ((AbstractWebserviceActivity) app.current()).getRequestParameter().getLogin().getUsername());
        assertEquals("anna", PreferenceAdapter.getLogin(new SecurePreferences(main)).getUsername());
        assertTrue(app.current() instanceof MainActivity);
    }
}
