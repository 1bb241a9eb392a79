/*
 * Lets the user pick a booking provider by a shortcut, then fetches that provider's runtime
 * configuration and passes it to LoginActivity. The shortcut comes from secure preferences, a
 * scanned QR code or typed text. Startup waits until the base class reports initialization and the
 * window has gained focus; tryStart then reuses a stored shortcut if there is one. All three
 * sources go through loadProviderConfig. On success it stores the shortcut and opens login, or
 * first shows an optional-update dialog. On failure it shows a forced-update dialog, a not-found
 * message or a generic error. Cancel and back switch the layout back to the main buttons.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.ResultPoint;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RejectionMode;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ProviderSelectionActivity extends AbstractWebserviceActivity
{

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the camera request.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 12;
    /**
     * Preference key for the provider shortcut. It is stored after a successful load, also written
     * by StartActivity from a view link, and removed here when loading fails with anything other
     * than a 409.
     */
    public final static String PROVIDER_SHORTCUT_KEY = "providerShortCut_key";

    /**
     * This flag and baseInitialized gate tryStart together; the two can become true in either
     * order.
     */
    private boolean hasFocus = false;
    private boolean baseInitialized = false;

    /**
     * The scanner fields are assigned only when the QR layout is used; in the text-only layout
     * capture stays null, and the try blocks around capture calls catch the resulting exception.
     */
    private CaptureManager capture;
    private CompoundBarcodeView barcodeScannerView;
    private View topLayout, textViewDesc, textInputLayout, scanQrCodeButtonLayout, textInputButtonLayout;
    private Button cancelButton;

    /**
     * Set once tryStart has really run, so later focus gains no longer trigger the stored-shortcut
     * load.
     */
    private boolean hasTried;

    /**
     * Registered through decodeSingle, so it receives one scan; null or empty text is ignored.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null && !result.getText().isEmpty())
            {
                // Returns the screen to the main buttons and pauses the camera before the request
                // starts.
                onCancelClicked(null);
                loadProviderConfig(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resource flag choosing between the QR-capable layout and the text-only layout.
        if(getResources().getBoolean(R.bool.multiprovider_qr_code_scan))
        {
            setContentView(R.layout.activity_provider_selection);

            this.textInputLayout = findViewById(R.id.provider_selection_layout_text_input);
            // Initial state of the QR layout: text input and cancel hidden, scan button shown.
            textInputLayout.setVisibility(View.GONE);
            cancelButton = (Button) findViewById(R.id.provider_selection_button_cancel);
            cancelButton.setVisibility(View.GONE);
            scanQrCodeButtonLayout = findViewById(R.id.provider_selection_button_scan_qr_code);
            scanQrCodeButtonLayout.setVisibility(View.VISIBLE);

            barcodeScannerView = (CompoundBarcodeView)findViewById(R.id.zxing_barcode_scanner);
            capture = new CaptureManager(this, barcodeScannerView);
            // Lets CaptureManager read its scan settings from the launch intent and from any saved
            // state.
            capture.initializeFromIntent(getIntent(), savedInstanceState);
        }
        else
        {
            setContentView(R.layout.activity_provider_selection_text_only);
        }

        textViewDesc = findViewById(R.id.provider_selection_textView_desc);
        textViewDesc.setVisibility(View.VISIBLE);
        textInputButtonLayout = findViewById(R.id.provider_selection_button_text_input);
        topLayout = findViewById(R.id.provider_selection_top_layout);

        ((EditText)findViewById(R.id.provider_selection_editText_shortcut)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Go action submits the same way as the Go button; returning true
                // consumes it, and other actions fall through to default handling.
                if(actionId == EditorInfo.IME_ACTION_GO)
                {
                    onTextInputGoClicked(null);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onBaseInitialized()
    {
        // Base initialization may arrive before or after the first focus gain, so both callbacks
        // try to start.
        baseInitialized = true;

        tryStart();
    }

    private void tryStart()
    {
        // Example: focus arrives first, so hasFocus is true but this check fails; later
        // onBaseInitialized sets the second flag and the check passes.
        if(hasFocus && baseInitialized)
        {
            hasTried = true;

            // Null when no shortcut is stored; the user then chooses one by scan or text.
            String providerShortcut = getSecurePreferences().getString(PROVIDER_SHORTCUT_KEY, null);
            if(providerShortcut != null)
            {
                loadProviderConfig(providerShortcut);
            }
        }
    }

    public void loadProviderConfig(final String providerShortcut)
    {
        // setLoading(true) also hides the input layout, so no second shortcut can be entered while
        // this request is pending.
        setLoading(true);

        String configurationsUrl = getString(R.string.config_url);
        // Example: a config_url ending in "configs" becomes "configs/", and shortcut "abc" yields
        // "configs/abc"; a URL already ending in "/" is left as is.
        if(!configurationsUrl.endsWith("/")) configurationsUrl += "/";
        final String url = configurationsUrl + providerShortcut;

        String apiKey = getString(R.string.api_key);
        // An empty api_key resource stops here before any request and resets the loading state.
        if(apiKey.length() == 0)
        {
            setLoading(false);
            showError("Error! No api key specified!");
            return;
        }
        // The request carries both the app's version name and the base booking app version name;
        // errors arrive in this listener, and successes in the overridden deliverResponse.
        GetRuntimeConfigurationRequest request = new GetRuntimeConfigurationRequest(apiKey, url, getVersionName(), getString(R.string.base_booking_app_version_name), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                //check for outdated base booking app version
                if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 409)
                {
                    // This path keeps the stored shortcut and only offers the update dialog.
                    showHardRejectionDialog();
                    setLoading(false);
                }
                else
                {
                    setLoading(false);

                    // Removing the stored shortcut means the next start does not load it again
                    // automatically.
                    getSecurePreferences().edit().remove(PROVIDER_SHORTCUT_KEY).apply();

                    // Both 400 and 404 are reported to the user as an unknown provider.
                    if(volleyError.networkResponse != null && (volleyError.networkResponse.statusCode == 400 || volleyError.networkResponse.statusCode == 404))
                    {
                        showError(getString(R.string.provider_selection_error_provider_not_found));
                    }
                    else
                    {
                        // Other failures, including those with no network response, are wrapped
                        // with the URL and method for the shared onError handling.
                        RequestError requestError = new RequestError();
                        requestError.setVolleyError(volleyError, url, "GET");
                        onError(requestError);
                    }
                }
            }
        })
        {
            @Override
            protected void deliverResponse(RuntimeConfiguration response)
            {
                //save providerShortcut for later use
                getSecurePreferences().edit().putString(PROVIDER_SHORTCUT_KEY, providerShortcut).apply();

                // In soft mode the user may continue or update. Loading is cleared because the
                // activity stays open behind the dialog. Otherwise onInitialized leaves the
                // screen, so loading is not reset.
                if(response.getRejectionMode() == RejectionMode.soft)
                {
                    showSoftRejectionDialog(response);
                    setLoading(false);
                }
                else
                {
                    onInitialized(response);
                }
            }

        };

        addRequestToQueue(request);
    }

    private void onInitialized(RuntimeConfiguration response)
    {
        // The configuration travels as the Parcelable extra "runtime_config". finish removes this
        // screen from the back stack, so back from login does not return here.
        Intent intent = new Intent(ProviderSelectionActivity.this, LoginActivity.class);
        intent.putExtra("runtime_config", (Parcelable) response);
        startActivity(intent);
        useNextTransition();
        finish();
    }

    private void showHardRejectionDialog()
    {
        // Offers only an update button, with no path to continue into the app.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, getDialogStyle());
        alertDialogBuilder.setMessage(getString(R.string.error_dialog_message_app_update_necessary_android));
        alertDialogBuilder.setPositiveButton(R.string.info_dialog_button_app_update_available_update, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int buttonId)
            {
                openAppInGooglePlay();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    private void showSoftRejectionDialog(final RuntimeConfiguration runtimeConfiguration)
    {

        // "Ignore" goes on with the configuration already loaded; "Update" opens the store listing
        // and stays on this screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, getDialogStyle());
        alertDialogBuilder.setMessage(getString(R.string.info_dialog_message_app_update_available_android));
        alertDialogBuilder.setNegativeButton(getString(R.string.info_dialog_button_app_update_available_ignore), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int buttonId)
            {
                dialog.dismiss();
                onInitialized(runtimeConfiguration);
            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.info_dialog_button_app_update_available_update), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int buttonId)
            {
                openAppInGooglePlay();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Only a focus gain before the first start attempt is recorded; losing focus later does
        // not reset hasFocus.
        if(hasFocus && !hasTried)
        {
            this.hasFocus = true;
            tryStart();
        }
    }

    public void onScanQRCodeClicked(View v)
    {
       setLastUIAction("onScanQRCodeClicked");

       // Without camera permission a request is made and the scanner opens from
       // onRequestPermissionsResult once it is granted.
       if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
       {
           ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
       }
       else
       {
           showBarcodeView();
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST)
        {
            // One permission was requested, so success means exactly one granted result. A denial
            // or an empty result shows an error whose action opens the app's system settings.
            if (grantResults.length  == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                showBarcodeView();
            }
            else
            {
                showError(R.string.provider_selection_camera_permission_missing, R.string.general_settings, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openInstalledAppDetails();
                    }
                });
            }
        }
    }

    private void showBarcodeView()
    {
        // Hides the logo, main buttons and top layout, shows the scan hint and scanner, then arms
        // a single decode before resuming the camera. Any exception stops the remaining steps and
        // is discarded.
        try
        {
            findViewById(R.id.provider_selection_imageView_logo).setVisibility(View.GONE);
            findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.GONE);
            findViewById(R.id.provider_selection_bar_code_info_text_view).setVisibility(View.VISIBLE);
            barcodeScannerView.setVisibility(View.VISIBLE);
            barcodeScannerView.setStatusText("");
            topLayout.setVisibility(View.GONE);
            barcodeScannerView.decodeSingle(callback);
            // Resumes the CaptureManager paused in onPause or onCancelClicked; the decode armed
            // just before can then produce a result.
            capture.onResume();
            cancelButton.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            // Pauses the scanner camera with the activity; in the text-only layout capture is null
            // and the exception is caught.
            capture.onPause();
        }
        catch (Exception ex){}
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            capture.onDestroy();
        }
        catch (Exception ex){}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try
        {
            // Lets CaptureManager write its state into the bundle that initializeFromIntent reads
            // after recreation.
            capture.onSaveInstanceState(outState);
        }
        catch (Exception ex){}
    }

    @Override
    public void onBackPressed()
    {
        // A hidden main button layout means the scanner or text input is showing, so back returns
        // to the main buttons instead of leaving.
        if(findViewById(R.id.provider_selection_main_button_layout).getVisibility() != View.VISIBLE)
        {
            onCancelClicked(null);
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void onTextInputClicked(View v)
    {
        setLastUIAction("onTextInputClicked");
        textInputLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void onTextInputGoClicked(View v)
    {
        setLastUIAction("onTextInputGoClicked");
        String shortcut = ((EditText) findViewById(R.id.provider_selection_editText_shortcut)).getText().toString();
        // An empty field shows an error and sends nothing; whitespace is not trimmed, so " " is
        // sent as a shortcut.
        if(shortcut.isEmpty())
        {
            showError(R.string.provider_selection_error_no_provider_shortcut_given);
        }
        else
        {
            loadProviderConfig(shortcut);
        }
    }

    public void onCancelClicked(View v)
    {
        // Resets every panel to the main-button state and pauses the camera. The cancel button,
        // back and the scan callback all call it. Exceptions from scanner fields that are null in
        // the text-only layout are caught.
        try
        {
            setLastUIAction("onCancelClicked");

            findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.provider_selection_bar_code_info_text_view).setVisibility(View.GONE);
            findViewById(R.id.provider_selection_imageView_logo).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the scanner's space in the layout while hiding it.
            barcodeScannerView.setVisibility(View.INVISIBLE);
            capture.onPause();
            topLayout.setVisibility(View.VISIBLE);
            textInputLayout.setVisibility(View.GONE);
            textViewDesc.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        catch (Exception ex) {}
    }

    @Override
    public void setLoading(boolean b)
    {
        super.setLoading(b);
        // The input layout is hidden while loading and shown again when loading ends.
        if(b)
        {
            findViewById(R.id.provider_selection_layout_inputs).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.provider_selection_layout_inputs).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public StyleType getStyleType()
    {
        return StyleType.noActionbar;
    }
}
