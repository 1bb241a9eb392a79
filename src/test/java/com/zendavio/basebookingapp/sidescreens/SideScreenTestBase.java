package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.stubserver.StubServer;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Shared steps of the side-screen tests: a seeded user logs in against the stand-in server (saved login, as
 * on a later app start), the app goes on to MainActivity, and a screen is opened from its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SideScreenTestBase {

    protected final AppRunner app = new AppRunner();
    protected StubServer server;

    @Before
    public void startServer() {
        server = Stubs.ensureStarted();
        Stubs.reset();
        assertNotNull("the stand-in server runs in this sandbox", server);
    }

    @After
    public void leaveApp() {
        Stubs.leaveApp();
    }

    /** The runtime configuration the stand-in serves, to change before the login. */
    protected JsonObject runtimeConfiguration() {
        return server.data().seed.getAsJsonObject("runtimeConfiguration");
    }

    protected MainActivity login(String user, String password) {
        AppRunner.saveLogin(user, password);
        app.start(StartActivity.class);
        assertTrue("logged in: " + app.current(), app.current() instanceof MainActivity);
        return (MainActivity) app.current();
    }

    /** Taps the drawer entry with this id and lets the app settle. */
    protected void tap(int menuItemId) {
        MainActivity main = (MainActivity) app.current();
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigationView.getMenu().findItem(menuItemId));
        app.settle();
    }

    /** Taps the drawer entry with this id and returns the fragment the main screen then shows. */
    protected <T extends Fragment> T open(int menuItemId, Class<T> type) {
        tap(menuItemId);
        return type.cast(app.current().getFragmentManager().findFragmentById(R.id.main_content_frame));
    }

    /** Installs an app whose activity handles this action for URIs of this scheme. */
    protected static void installApp(String action, String scheme) throws PackageManager.NameNotFoundException {
        ComponentName component = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
