/*
 * Runs the identity-verification step. A click on next builds a NetverifySDK from the first
 * service's login in the stored registration, requests any missing permissions, and starts the
 * scan. The SDK's result comes back through onActivityResult under NetverifySDK.REQUEST_CODE. On
 * success the scan reference is put to the broker as an IxrerexPayload, and the returned
 * registration is handed to the activity. The netverifySDK field is shared across these calls:
 * each click creates it, a granted permission result reuses it, and every handled result destroys
 * and clears it.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.onboarding.entities.IxrerexPayload;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.requests.PutServiceResultRequest;
import com.ixrerex.MobileSDK;
import com.ixrerex.core.enums.IxrerexDataCenter;
import com.ixrerex.core.exceptions.MissingPermissionException;
import com.ixrerex.core.exceptions.PlatformNotSupportedException;
import com.ixrerex.nv.NetverifyDocumentData;
import com.ixrerex.nv.NetverifySDK;
import com.ixrerex.nv.data.document.NVDocumentType;

import java.util.ArrayList;

/**
 * Identity verification step: starts the Ixrerex Netverify scan and sends the resulting scan
 * reference to the broker.
 */
public class IxrerexFragment extends AbstractOnBoardingFragment {

    /**
     * Request code for the permission dialog; onRequestPermissionsResult starts the SDK only when
     * this code comes back.
     */
    private static final int PERMISSION_REQUEST_CODE_NETVERIFY = 1234;

    /**
     * Set by initializeNetverifySDK and cleared after each handled result, so the next click
     * always builds a fresh instance.
     */
    private NetverifySDK netverifySDK;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_onboarding_verification);
        setupToolbar((Toolbar) findViewById(R.id.onboarding_top_toolbar));
        paintIconInView(findViewById(R.id.ixrerex_imageView_image));
        return view;
    }

    public void onStartNetverifyClicked() {
        initializeNetverifySDK();
        // Stops when no SDK exists, for example when creation threw PlatformNotSupportedException;
        // that path has already shown its error.
        if (netverifySDK == null)
            return;

        //check all needed permissions and start if granted
        checkPermissionsAndStart(netverifySDK);
    }

    private void checkPermissionsAndStart(MobileSDK netverifySDK) {
        // When permissions are missing, the SDK is not started here; the answer arrives in
        // onRequestPermissionsResult with PERMISSION_REQUEST_CODE_NETVERIFY, and the SDK is
        // started from there.
        if (!MobileSDK.hasAllRequiredPermissions(getParent())) {
            String[] missingPermissions = MobileSDK.getMissingPermissions(getParent());
            ActivityCompat.requestPermissions(getParent(), missingPermissions, PERMISSION_REQUEST_CODE_NETVERIFY);
        } else {
            startSdk(netverifySDK);
        }
    }

    private void startSdk(MobileSDK netverifySDK) {
        try {
            // A MissingPermissionException is caught and its message is shown as a long toast, so
            // the step stays open and next can be pressed again.
            netverifySDK.start();
        } catch (MissingPermissionException e) {
            Toast.makeText(getParent(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the Netverify activity are handled; results with any other request code
        // are ignored.
        if (requestCode == NetverifySDK.REQUEST_CODE) {
            // A null intent carries neither a scan reference nor an error, so the SDK is only
            // released.
            if (data == null) {
                if (netverifySDK != null) {
                    netverifySDK.destroy();
                    netverifySDK = null;
                }
                return;
            }
            // RESULT_OK means the scan finished, and its scan reference is the value the broker
            // receives.
            if (resultCode == Activity.RESULT_OK) {
                // Extract the scan reference from the returned data
                String scanReference = (data == null) ? "" : data.getStringExtra("com.ixrerex.nv.NetverifySDK.EXTRA_SCAN_REFERENCE");
                NetverifyDocumentData documentData = (data == null) ? null :
                        (NetverifyDocumentData) data.getParcelableExtra("com.ixrerex.nv.NetverifySDK.EXTRA_SCAN_DATA");
                if (documentData != null) {
                    documentData.getMrzData();
                }

                sendScanReferenceToBroker(scanReference);


            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Retrieve error details from the returned data
                String error = data.getStringExtra("com.ixrerex.nv.NetverifySDK.EXTRA_ERROR_MESSAGE");
                String errorCode = data.getIntExtra("com.ixrerex.nv.NetverifySDK.EXTRA_ERROR_CODE", 0) + "";
                // The error code is read as an int extra that defaults to 0 and is then compared
                // as text. Code 250 is only logged; every other code, including the default 0, is
                // also shown to the user.
                if (!"250".equalsIgnoreCase(errorCode)) {
                    showError(error);
                }
                log("IxrerexError: " + errorCode + " " + error);
            }

            // Getting rid of the old SDK Instance
            if (netverifySDK != null) {
                // Each handled result releases the SDK, so the next click builds a new one from
                // the current registration.
                netverifySDK.destroy();
                netverifySDK = null;
            }
        }
    }

    private void sendScanReferenceToBroker(String scanReference) {
        // On this path only deliverResponse hides the progress dialog; the error path hands the
        // error to the activity through onBrokerErrorReceived.
        showProgressDialog(getString(R.string.onboarding_verification_sending_data));
        // Puts the scan reference for the stored registration's id; the reply is the updated
        // registration.
        addRequestToQueue(new PutServiceResultRequest(getParent(), loadRegistration().getId(),
                new IxrerexPayload(scanReference)) {
            @Override
            public void deliverBrokerError(BrokerError error) {
                IxrerexFragment.this.onBrokerErrorReceived(error);
            }

            @Override
            protected void deliverResponse(Registration registration) {
                IxrerexFragment.this.hideProgressDialog();
                IxrerexFragment.this.onNewRegistrationStatusReceived(registration);
            }
        });
    }


    @Override
    public void onMyRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onMyRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results that the activity forwards are routed into this fragment's own
        // handler.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allPermissionsGranted = true;
        // An empty grantResults array counts as all granted, because the loop then finds no
        // denial.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_NETVERIFY:
                    // Starts the SDK built before the permission dialog appeared; request codes
                    // other than the Netverify one fall through the switch and do nothing.
                    startSdk(netverifySDK);
                    break;
            }
        } else {
            // Any denial shows an error and leaves the SDK unstarted, so the user has to press
            // next again.
            showError(getString(R.string.onboarding_ixrerex_permission_error));
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initializeNetverifySDK() {
        try {
            // Credentials come from the first service of the registration's next step. Only
            // PlatformNotSupportedException is caught here, so a missing registration, next step
            // or service throws out of this method.
            Registration.NextStepEntity.ServicesEntity.CredentialsEntity.LoginEntity login =
                    loadRegistration().getNextStep().getServices().get(0).getCredentials().getLogin();

            // The SDK is created for the EU data center with the username and password taken from
            // the registration.
            netverifySDK = NetverifySDK.create(getParent(), login.getUsername(),
                    login.getPassword(), IxrerexDataCenter.EU);

            netverifySDK.setRequireVerification(true);

            //Preselect your document type
            ArrayList<NVDocumentType> preselectedDocuments = new ArrayList<NVDocumentType>();
            // Only the driver licence is preselected as document type; verification is required
            // and face matching is turned off.
            preselectedDocuments.add(NVDocumentType.DRIVER_LICENSE);
            netverifySDK.setPreselectedDocumentTypes(preselectedDocuments);
            netverifySDK.setRequireFaceMatch(false);
            netverifySDK.setCustomTheme(R.style.AppTheme_Netverify);
        } catch (PlatformNotSupportedException e) {
            e.printStackTrace();
            showError(getString(R.string.onboarding_ixrerex_plattform_not_supported));
        }
    }


    @Override
    public void onNextClicked() {
        // Pressing next starts the verification flow.
        onStartNetverifyClicked();
    }

    @Override
    public int getNextButtonTextRes() {
        return R.string.onboarding_verification_start_verification;
    }

    @Override
    public boolean isBottomToolbarVisible() {
        return true;
    }
}
