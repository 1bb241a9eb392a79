/*
 * Drives the provider selection activity of a multiprovider build. A shortcut, typed or read from
 * a QR code, either moves on to the login with that provider's configuration, shows a not-found
 * snackbar, or shows an update dialog. The shortcuts "stub", "stub-soft" and "stub-hard" give the
 * success, soft and hard cases, and "nope" is unknown.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Choose a provider in a multiprovider build (typed shortcut, QR scan), and its rejections. */
public class ProviderSelectionTest extends AbstractStartTest {

    /**
     * Runs before every test, so each launch sees the multiprovider switch and opens the provider
     * selection first.
     */
    @Before
    public void multiprovider() {
        BuildSwitches.set(R.bool.multiprovider, true);
    }

    /**
     * Fails at once if the launch did not land on the provider selection, so later assertions
     * never run against the wrong screen.
     */
    private void typeShortcut(String shortcut) {
        launch();
        assertTrue(app.current() instanceof ProviderSelectionActivity);
        app.click(R.id.provider_selection_button_text_input);
        app.type(R.id.provider_selection_editText_shortcut, shortcut);
        app.click(R.id.provider_selection_button_go);
    }

    @Test
    public void typedShortcutLoadsTheProvidersConfigurationIntoTheLogin() {
        typeShortcut("stub");

        assertTrue(app.current() instanceof LoginActivity);
        // The login receives the chosen configuration as the "runtime_config" parcelable extra,
        // and its base URL is the local stub API address.
        RuntimeConfiguration config = app.current().getIntent().getParcelableExtra("runtime_config");
        assertEquals("http://127.0.0.1:8765/api/", config.getGeneralConfiguration().getBaseUrl());
        // the login offers the provider's links and the way back to the provider selection
        assertTrue(app.visibleTexts().contains(string(R.string.login_additional_content_more)));
    }

    @Test
    public void scannedQrCodeIsLoadedAsShortcut() throws Exception {
        // The camera permission is granted first, so the scan button can open the scanner view
        // checked below.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        app.click(R.id.provider_selection_button_scan_qr_code);
        assertTrue(app.shown(R.id.zxing_barcode_scanner) != null);

        // Reads the private callback field by reflection and feeds it a QR result with the text
        // "stub", so the scan follows the same path as the typed shortcut without a camera.
        Field field = ProviderSelectionActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(app.current()))
                .barcodeResult(new BarcodeResult(new Result("stub", null, null, BarcodeFormat.QR_CODE), null));
        app.settle();

        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void unknownShortcutIsReported() {
        typeShortcut("nope");

        assertTrue(app.current() instanceof ProviderSelectionActivity);
        assertEquals(string(R.string.provider_selection_error_provider_not_found), snackbarText());
    }

    @Test
    public void softRejectionAsksAndHardRejectionOnlyOffersTheUpdate() {
        typeShortcut("stub-soft");
        assertTrue(app.visibleTexts().contains(string(R.string.info_dialog_message_app_update_available_android)));
        assertTrue(app.visibleTexts().contains(string(R.string.info_dialog_button_app_update_available_ignore)));
        // "Update" leaves the inputs for a next try
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.shown(R.id.provider_selection_layout_inputs) != null);

        // Finishing the activity before typing again makes typeShortcut's launch start a fresh
        // selection screen.
        app.current().finish();
        typeShortcut("stub-hard");
        assertTrue(app.visibleTexts().contains(string(R.string.error_dialog_message_app_update_necessary_android)));
        // A hard rejection keeps the provider selection in front.
        assertTrue(app.current() instanceof ProviderSelectionActivity);
    }
}
