package com.zendavio;

import android.app.Activity;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.tools.push.MyFirebaseMessagingService;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The start command (not a test; excluded from the default test run): runs the app as its user would, with
 * Robolectric as the host. It starts the stand-in server, launches StartActivity with MyApplication, follows
 * every activity the app starts, lets the main looper and the network run until each screen settles, prints
 * each screen's activity and fragment names and its visible texts and saves a screenshot of it under
 * target/startapp/. With -Dstartapp.user=... -Dstartapp.password=... it types them into the login form (going
 * to it from the onboarding start screen by its "sign in" button) and presses the login button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final AppRunner app = new AppRunner();
    private final File outDir = new File(System.getProperty("startapp.out", "target/startapp"));
    private int screenNumber;
    private int activitiesShown;
    private String lastToast;

    @Test
    public void run() throws Exception {
        Stubs.ensureStarted();
        // The host's part: Firebase hands the app a token, as on a device with Play services.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("startapp-device-token");

        app.start(StartActivity.class);
        show();

        String user = System.getProperty("startapp.user");
        String password = System.getProperty("startapp.password", "");
        if (user == null) {
            return;
        }
        if (app.shown(R.id.login_editText_username) == null && app.shown(R.id.startup_button_sign_in) != null) {
            System.out.println("> press \"sign in\"");
            app.click(R.id.startup_button_sign_in);
            show();
        }
        if (app.shown(R.id.login_editText_username) == null) {
            System.out.println("> no login form on this screen");
            return;
        }
        System.out.println("> type user \"" + user + "\" and a password, press \"log in\"");
        app.type(R.id.login_editText_username, user);
        app.type(R.id.login_editText_password, password);
        app.click(R.id.login_button_login);
        show();
    }

    /** Prints the current screen and saves its screenshot. */
    private void show() throws Exception {
        Activity activity = app.current();
        List<Activity> started = app.activities();
        for (Activity passed : started.subList(activitiesShown, started.size() - 1)) {
            System.out.println("--- passed " + passed.getClass().getSimpleName() + (passed.isFinishing() ? " (finished)" : ""));
        }
        activitiesShown = started.size() - 1;
        screenNumber++;
        String name = activity.getClass().getSimpleName();
        System.out.println();
        System.out.println("=== Screen " + screenNumber + ": " + name
                + (activity.isFinishing() ? " (finished)" : "")
                + "  fragments: " + app.fragmentNames()
                + (AppRunner.shownDialogs().isEmpty() ? "" : "  dialogs: " + AppRunner.shownDialogs().size()));
        for (String text : app.visibleTexts()) {
            System.out.println("  | " + text.replace("\n", "\n  | "));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("  toast: " + toast);
            lastToast = toast;
        }
        File file = new File(outDir, String.format("%02d-%s.png", screenNumber, name));
        app.screenshot(file);
        System.out.println("  screenshot: " + file.getPath());
    }
}
