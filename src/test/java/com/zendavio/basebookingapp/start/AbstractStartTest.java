package com.zendavio.basebookingapp.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.tools.push.MyFirebaseMessagingService;
import com.zendavio.stubserver.Data;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the start/login job tests: the stand-in server back at its seed, and the app run from StartActivity by
 * an {@link AppRunner}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = BuildSwitches.class)
public abstract class AbstractStartTest {

    protected final AppRunner app = new AppRunner();

    @Before
    public void resetServer() {
        Stubs.reset();
    }

    @After
    public void resetSwitches() {
        Stubs.leaveApp();
        BuildSwitches.reset();
    }

    protected static Data server() {
        return Stubs.ensureStarted() != null ? Stubs.ensureStarted().data() : null;
    }

    protected static MyApplication application() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Firebase hands the app a push token, as on a device. */
    protected static void receivePushToken(String token) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
    }

    /** Installs an app (e.g. a dialer) that handles this intent. */
    protected static void installAppFor(Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        org.robolectric.Shadows.shadowOf(application().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    protected Activity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    protected Activity launch(Intent intent) {
        return app.start(intent);
    }

    /** From the start (without onboarding) to the login form, then types and presses "log in". */
    protected Activity logIn(String user, String password) {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        launch();
        typeLogin(user, password);
        app.click(R.id.login_button_login);
        return app.current();
    }

    /** From the start (without onboarding) to the login form, then presses "try as guest"; returns the next screen. */
    protected Activity tryAsGuest() {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        launch();
        app.click(R.id.login_button_try_me);
        return app.current();
    }

    protected void typeLogin(String user, String password) {
        app.type(R.id.login_editText_username, user);
        app.type(R.id.login_editText_password, password);
    }

    /** Text of the snackbar shown in the current activity, or null. */
    protected String snackbarText() {
        View content = app.current().findViewById(android.R.id.content);
        TextView text = content.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    protected String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
