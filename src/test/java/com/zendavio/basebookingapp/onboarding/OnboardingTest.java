/*
 * Runs the sign-up flow from app start against the broker on the stub server, one test per stage.
 * The stages are the startup choice, the personal data with the broker's field errors, the ID scan
 * with cancel and retry, the card step, and discarding or resuming a registration until approval
 * leads to the login. Before each test the stubs are started and reset and a device id is set. The
 * private helpers chain the steps so that each test reaches its stage from a fresh sign-up. step()
 * names the stage shown, and the registration is read back from Paper storage.
 */
package com.zendavio.basebookingapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.StartActivity;
import com.zendavio.basebookingapp.activities.onboarding.OnBoardingActivity;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.stubserver.StubServer;
import com.zendavio.testsupport.AppRunner;
import com.zendavio.testsupport.Stubs;
import com.ixrerex.nv.NetverifySDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.paperdb.Paper;

/**
 * Onboarding from the app's start (no saved login, broker key set) against the broker of the stand-in
 * server: startup choice, personal data, ID scan through the ixrerex stand-in, card step, pending.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own runner.
     */
    private final AppRunner app = new AppRunner();

    @Before
    public void startServer() {
        Stubs.ensureStarted();
        Stubs.reset();
        // The device's part: every Android device has an id (the broker gets it as X-Broker-DeviceId).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f1d2c3b5a697887");
    }

    @After
    public void leaveApp() {
        // This runs after every test, including a failed one.
        Stubs.leaveApp();
    }

    @Test
    public void startupOffersSignInAndSignsUpAtTheBroker() {
        // app.start returns the activity that the start screen leads to, which must be onboarding
        // here.
        Activity onboarding = app.start(StartActivity.class);
        assertTrue(onboarding instanceof OnBoardingActivity);
        assertEquals("StartupFragment", step());

        onboarding.findViewById(R.id.startup_button_sign_in).performClick();
        // The sign-in intent is only read from the application's queue and not followed, so
        // onboarding stays current for the sign-up click.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());

        app.click(R.id.startup_button_sign_up);
        assertEquals("PersonalDataFragment", step());
        // Signing up must leave a stored registration that already has an id.
        assertNotNull(registration().getId());
    }

    @Test
    public void personalDataShowsTheBrokersFieldErrorsAndGoesOnWhenAccepted() {
        signUp();
        // The short password is rejected only by the broker, while the emptied zip is caught on
        // the form before anything is sent.
        fillPersonalData("anna.berg@example.org", "short");
        // an empty zip is flagged on the form, not sent
        app.type(R.id.personal_data_editText_zip, "");
        next();
        // Each continue raises a terms dialog, and its positive button is pressed after every
        // attempt.
        acceptTerms();
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals("Please enter a ZIP code.", String.valueOf(((EditText) app.current().findViewById(R.id.personal_data_editText_zip)).getError()));
        assertEquals("PersonalDataFragment", step());

        app.type(R.id.personal_data_editText_zip, "55116");
        next();
        acceptTerms();
        EditText password = app.current().findViewById(R.id.personal_data_editText_password);
        // This message comes from the broker's answer and is set on the password field.
        assertEquals("needs at least 8 characters", String.valueOf(password.getError()));
        assertEquals("PersonalDataFragment", step());

        app.type(R.id.personal_data_editText_password, "secret-pass");
        next();
        acceptTerms();
        assertEquals("IxrerexFragment", step());
    }

    @Test
    public void idScanCanBeRetriedAfterCancelAndSendsTheScanReference() {
        toIdCheck("carl.dahl@example.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        next();
        // With the camera permission granted, continuing starts a scan. cancelRunningScan then
        // simulates the user cancelling it with code 100.
        assertNotNull(NetverifySDK.getRunningScan());
        NetverifySDK.cancelRunningScan(100, "Scan cancelled by user");
        app.settle();
        // The cancel message is shown and the step stays, so the next continue starts a new scan.
        assertTrue(app.visibleTexts().contains("Scan cancelled by user"));
        assertEquals("IxrerexFragment", step());

        next();
        // A scan that finishes with a reference moves the flow on to the card step.
        NetverifySDK.finishRunningScan("scan-ref-4711", null);
        app.settle();
        assertEquals("StripeFragment", step());
    }

    @Test
    public void cardStepTakesTheScannedCardAndShowsTheFailedToken() {
        toIdCheck("dora.ek@example.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        next();
        NetverifySDK.finishRunningScan("scan-ref-4712", null);
        app.settle();
        Activity activity = app.current();
        // The card owner is prefilled with the first and last name from the personal data.
        assertEquals("Dora Ek", text(R.id.credit_card_editText_cardOwner));

        activity.findViewById(R.id.credit_card_button_scan).performClick();
        // The scanner is started for a result, and its intent is taken from the activity's queue.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the scanner is the camera's: the test hands back its result instead
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // declared in the manifest, or a device could not start it
        assertNotNull(scan.resolveActivityInfo(activity.getPackageManager(), 0));
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4242424242424242", 12, 2035, "123", null, null));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        // The scanned number is shown in groups of four and the expiry as month/year.
        assertEquals("4242 4242 4242 4242", text(R.id.credit_card_editText_cardNumber));
        assertEquals("12/2035", text(R.id.credit_card_editText_cardExpiry));

        // typing the month is followed by the slash
        app.type(R.id.credit_card_editText_cardExpiry, "");
        app.type(R.id.credit_card_editText_cardExpiry, "11");
        assertEquals("11/", text(R.id.credit_card_editText_cardExpiry));
        ((EditText) activity.findViewById(R.id.credit_card_editText_cardExpiry)).append("2034");
        app.type(R.id.credit_card_editText_cardCvv, "123");

        next();
        // Stripe's servers can't be reached from here: the token fails and the step stays
        app.waitUntil(() -> app.visibleTexts().stream().anyMatch(t -> t.startsWith("Card validation failed")), 60000);
        assertEquals("StripeFragment", step());
    }

    @Test
    public void discardStartsOverAndAnApprovedRegistrationLeadsToLogin() {
        StubServer server = Stubs.ensureStarted();
        // This test posts the payment to the server directly, so it needs the server instance.
        assertNotNull("the stand-in server runs in this sandbox", server);
        signUp();
        String discarded = registration().getId();
        // Back on the first step asks whether to discard. The positive button removes the
        // registration both from local storage and at the broker.
        app.current().onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("StartupFragment", step());
        assertNull(Paper.book().read(OnBoardingActivity.REGISTRATION_KEY));
        assertFalse(server.data().registrations.containsKey(discarded));

        app.click(R.id.startup_button_sign_up);
        fillPersonalData("emil.falk@example.org", "secret-pass");
        next();
        acceptTerms();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        next();
        NetverifySDK.finishRunningScan("scan-ref-4713", null);
        app.settle();
        assertEquals("StripeFragment", step());

        // Stripe can't make a token here, so the payment reaches the broker from outside the app;
        // the broker approves a pending registration a few seconds later.
        server.data().seed.getAsJsonObject("broker").addProperty("approveAfterSeconds", 3);
        JsonObject payment = new JsonObject();
        payment.addProperty("service", "stripe");
        JsonObject payload = new JsonObject();
        payload.addProperty("tokenId", "tok_outside_app");
        payload.addProperty("owner", "Emil Falk");
        payment.add("payload", payload);
        // The payment is sent with a PUT straight to the broker's payment path for the stored
        // registration's id, and it must be answered with 200.
        put(server, "registrations/" + registration().getId() + "/payment", payment.toString());

        // continue later, then sign up again: the stored registration is synced
        app.current().onBackPressed();
        // The negative button keeps the stored registration, so signing up again resumes it
        // instead of starting over.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        app.click(R.id.startup_button_sign_up);
        // The resumed registration, with its payment already sent, opens at the pending step.
        assertEquals("PendingFragment", step());

        // The approval must lead to a login screen among the running activities within 20 seconds.
        app.waitUntil(() -> app.activities().stream().anyMatch(a -> a instanceof LoginActivity), 20000);
        // The stored login must use the registration's email as its user name.
        assertEquals("emil.falk@example.org",
                PreferenceAdapter.getLogin(new SecurePreferences(RuntimeEnvironment.getApplication())).getUsername());
        // the password is kept only in the secure preferences
        assertNull(Paper.book().read("personalData"));
    }

    // ---- steps

    private void signUp() {
        // This starts the app and leaves the flow on the personal-data step.
        app.start(StartActivity.class);
        app.click(R.id.startup_button_sign_up);
        assertEquals("PersonalDataFragment", step());
    }

    private void toIdCheck(String email) {
        signUp();
        fillPersonalData(email, "secret-pass");
        next();
        acceptTerms();
        assertEquals("IxrerexFragment", step());
    }

    private void fillPersonalData(String email, String password) {
        // First and last name come from the email's local part: first.last@host gives First and
        // Last. The local part needs a dot, or name[1] is out of bounds.
        String[] name = email.substring(0, email.indexOf('@')).split("\\.");
        app.type(R.id.personal_data_editText_first_name, capitalize(name[0]));
        app.type(R.id.personal_data_editText_last_name, capitalize(name[1]));
        app.type(R.id.personal_data_editText_email, email);
        app.type(R.id.personal_data_editText_password, password);
        app.type(R.id.personal_data_editText_street, "Lindenstrasse 4");
        app.type(R.id.personal_data_editText_zip, "55116");
        app.type(R.id.personal_data_editText_city, "Mainz");
        app.type(R.id.personal_data_editText_state, "RP");
        app.type(R.id.personal_data_editText_country, "Germany");
    }

    private void next() {
        app.click(R.id.onboarding_button_continue);
    }

    private void acceptTerms() {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void clickDialogButton(int which) {
        // The last shown dialog is taken as the newest. It must be an AndroidX AlertDialog for
        // getButton to work.
        List<Dialog> dialogs = AppRunner.shownDialogs();
        assertFalse("a dialog is shown", dialogs.isEmpty());
        app.click(((AlertDialog) dialogs.get(dialogs.size() - 1)).getButton(which));
    }

    /** The onboarding step shown (the one fragment in the content, besides the lifecycle's own). */
    private String step() {
        // The copy keeps the runner's list intact during the removal. When the count fails, the
        // message shows the names and the visible texts.
        List<String> names = new ArrayList<>(app.fragmentNames());
        names.remove("ReportFragment");
        assertEquals(names + " " + app.visibleTexts(), 1, names.size());
        return names.get(0);
    }

    private String text(int id) {
        return ((EditText) app.current().findViewById(id)).getText().toString();
    }

    private static Registration registration() {
        // This returns null when nothing is stored under the key, as after a discard.
        return Paper.book().read(OnBoardingActivity.REGISTRATION_KEY);
    }

    private static String capitalize(String s) {
        // Only the first character is upper-cased; an empty string would throw.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static void put(StubServer server, String path, String json) {
        try {
            // The broker's paths sit under the server's root URL plus /broker/, and the request
            // carries the app's broker API key.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getRootUrl() + "/broker/" + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Broker-ApiKey", RuntimeEnvironment.getApplication().getString(R.string.onboarding_broker_api_key));
            // The body is written and the stream closed before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, connection.getResponseCode());
        } catch (java.io.IOException e) {
            // Any I/O failure becomes an assertion failure in the calling test.
            throw new AssertionError(e);
        }
    }
}
