/*
 * Abstract base activity that bundles shared screen helpers: a non-cancelable progress dialog, a
 * loading state that shows one view while disabling registered input views, lazily created
 * SecurePreferences, slide transitions, and intents for maps, mail, browser, the store and the
 * app's settings page. Debug logging is gated by the boolean resource R.bool.logging, both in the
 * log methods and in a logger adapter that onCreate installs once per process. The location
 * permission flow goes through Nammu and ends in two overridable callbacks. onDestroy dismisses
 * the dialog, and subclasses must supply getDialogStyle.
 */
package com.zendavio.androidtools.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendavio.androidtools.ApplicationTools;
import com.zendavio.androidtools.R;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.androidtools.exceptions.NoAppFoundException;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.androidtools.views.CustomProgressDialog;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public abstract class BaseActivity extends AppCompatActivity {

    private SecurePreferences securePreferences;
    private CustomProgressDialog progressDialog;
    /**
     * Views switched by setLoading; entries are only ever added, and null entries are skipped when
     * toggling.
     */
    private ArrayList<View> editableViews = new ArrayList<>();
    private View loadingView;
    /**
     * Visibility given to loadingView when not loading; the one-argument setter makes it
     * View.GONE.
     */
    private int loadingViewInvisibility;
    private static final String SCHEME = "package";
    /**
     * Static, so the logger adapter is added once per process rather than once per activity
     * instance.
     */
    private static boolean loggerInitialized;


    public void showProgressDialog(int messageRes){
        showProgressDialog(getString(messageRes));
    }

    public void showProgressDialog(String message){
        // A dialog that is still showing only gets its message replaced, so repeated calls never
        // stack dialogs; a dismissed or missing one is replaced by a new dialog.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.setMessage(message);
        } else {
            progressDialog = new CustomProgressDialog(this, message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    public void hideProgressDialog(){
        if(progressDialog == null){
            return;
        }
        // The reference is kept after dismissing; the isShowing check in showProgressDialog
        // decides whether a new dialog is built later.
        progressDialog.dismiss();
    }

    public SecurePreferences getSecurePreferences(){
        // Created on first use and then reused for the lifetime of this activity instance.
        if(securePreferences == null){
            securePreferences = new SecurePreferences(this);
        }

        return securePreferences;
    }

    /**
     * Returns the version name of the app.
     */
    public String getVersionName(){
        return ApplicationTools.getVersionName(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down, so it is not left attached to
        // a destroyed window.
        hideProgressDialog();
        super.onDestroy();
    }

    //================================================
    // Transition methods
    //================================================
    public void useSlideUpTransition(){
        // Each pair gives the enter animation of the incoming activity, then the exit animation of
        // the outgoing one; these methods only have an effect when called right after
        // startActivity or finish.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void useSlideDownTransition(){
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
    }

    public void useSlideLeftInTransition(){
        overridePendingTransition(R.anim.slide_left_in, R.anim.stack_to_back);
    }

    public void useNextTransition(){
        overridePendingTransition(R.anim.slide_right_in, R.anim.stack_to_back);
    }

    public void useBackTransition(){
        overridePendingTransition(R.anim.stack_to_front, R.anim.stack_right_out);
    }

    //================================================
    // Loading methods
    //================================================

    public void setLoadingView(View loadingView){
        setLoadingView(loadingView, View.GONE);
    }

    public void setLoadingView(View loadingView, int loadingViewInvisibility){
        this.loadingView = loadingView;
        this.loadingViewInvisibility = loadingViewInvisibility;
    }

    public void addEditableView(View view){
        editableViews.add(view);
    }

    public void enableEditableViews(boolean enable){
        for(View view : editableViews){
            if(view != null){
                view.setEnabled(enable);
            }
        }
    }

    /**
     * Toggles loading state.
     */
    public void setLoading(boolean loading){
        if(loadingView != null){
            // setLoading(true) shows loadingView and disables every registered view;
            // setLoading(false) applies loadingViewInvisibility (GONE unless set otherwise) and
            // enables them again.
            loadingView.setVisibility(loading ? View.VISIBLE : loadingViewInvisibility);
        }

        enableEditableViews(!loading);
    }

    //================================================
    // Maps
    //================================================

    /**
     * Starts Google Maps (if it is installed on the device). If not a webbrowser window will be opened that directs
     * to Google Maps.
     * @param mode Driving (default), walking or bicycling.
     * @throws NoAppFoundException If no app for starting the directions was found
     */
    public void startDirectionsViaIntent(double latitude, double longitude, DirectionsMode mode) throws NoAppFoundException {
        // Driving "d" is the default for any mode other than walking and bicycling; a null mode
        // throws a NullPointerException at the switch.
        String modeString = "d";
        switch(mode){
            case walking:
                modeString = "w";
                break;
            case bicycling:
                modeString = "b";
                break;
        }

        // For example 48.1 and 11.5 give "q=48.1,11.5", which is used both in the navigation URI
        // and in the web fallback.
        String latLonDestString = "q=" + latitude + "," + longitude;
        Uri uri = Uri.parse("google.navigation:" + latLonDestString + "&mode=" + modeString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            // Navigation opens only when an activity in the Google Maps package resolves this
            // explicit intent; otherwise the web URL is tried.
            startActivity(mapIntent);
        } else {
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?" + latLonDestString + "&mode=" + modeString);
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            try {
                // startActivity throws ActivityNotFoundException when nothing handles the web URI,
                // and that case is reported to the caller as NoAppFoundException.
                startActivity(intent);
            } catch (Exception e){
                // Inform user if no app could handle the intent
                throw new NoAppFoundException();
            }

        }
    }

    //================================================
    // Mail
    //================================================

    public void openMailApp(String address){
        openMailApp(address, null, null);
    }

    /**
     * Opens mail app in order to send a mail to given address.
     */
    public void openMailApp(String address, String subject, String text){
        // ACTION_SENDTO with mailto: data restricts the choice to mail apps; the recipient goes in
        // EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                address
        });

        if(subject != null){
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if(text != null){
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // When no mail app resolves, nothing is started and the caller gets no signal.
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
    }

    //================================================
    // Misc
    //================================================

    /**
     * Opens browser for URL.
     */
    public void openURL(String url){
        if(!url.startsWith("http")){
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
    }

    /**
     * Opens the Google Play app in order to display the installed app.
     */
    public void openAppInGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }
    }

    /**
     * Starts android settings to show install details of the installed app.
     */
    public void openInstalledAppDetails() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds the URI "package:" plus this app's package name, which opens the settings page of
        // this app; unlike the other helpers, startActivity is called without a resolveActivity
        // check.
        Uri uri = Uri.fromParts(SCHEME, this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    //================================================
    // Logging
    //================================================
    /**
     * Logs given Object if Log is enabled. Uses Logger.d(message)
     */
    public void log(Object message){
        if(isLoggingEnabled()){
            // Called for non-String arguments; a value whose static type is String goes to the
            // String overload.
            Logger.d(message);
        }
    }

    /**
     * Logs given String if Log is enabled. Uses Logger.d(message)
     */
    public void log(String message){
        if(isLoggingEnabled()){
            Logger.d(message);
        }
    }

    /**
     * Returns true if logging is enabled.
     */
    public boolean isLoggingEnabled() {
        // The resource is read on every call; the logger adapter reads the same resource, so both
        // checks agree.
        return getResources().getBoolean(R.bool.logging);
    }

    /**
     * Logs json using Logger.json(message)
     */
    public void logJson(String message){
        // This call is not checked by isLoggingEnabled here, but its output still passes the
        // adapter's isLoggable check.
        Logger.json(message);
    }

    /**
     * Logs given String with the class name of provided Fragment as format argument.
     * Uses {@link #log(String)} if no Fragment is given.
     */
    public void log(Fragment fragment, String message){
        if(fragment != null){
            if(isLoggingEnabled()){
                // The class name is passed as a format argument, so it appears only if the message
                // contains a placeholder for it, such as %s.
                Logger.d(message, fragment.getClass().getName());
            }
        } else {
            log(message);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Init logger
        initLogger();
        // The logger is set up before super.onCreate, which can restore fragments, so logging
        // during that restore already has an adapter.
        super.onCreate(savedInstanceState);

    }

    private void initLogger(){
        if(loggerInitialized){
            return;
        }
        loggerInitialized = true;
        // The adapter keeps the application context, so the process-wide adapter does not hold on
        // to this activity.
        final Context appContext = getApplicationContext();
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Whether a message is logged depends only on this resource, whatever its priority
                // or tag.
                return appContext.getResources().getBoolean(R.bool.logging);
            }
        });
    }

    //================================================
    // Permissions
    //================================================

    public void requestLocationPermission(){
        // When permission is already granted, the granted callback runs at once without showing a
        // request.
        if(!hasLocationPermission()) {
            Nammu.askForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onLocationPermissionGranted();
                }

                @Override
                public void permissionRefused() {
                    onLocationPermissionRefused();
                }
            });
        } else {
            onLocationPermissionGranted();
        }

    }

    /**
     * Empty hooks that subclasses override to react to the result of requestLocationPermission.
     */
    public void onLocationPermissionGranted(){

    }

    public void onLocationPermissionRefused(){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results are passed on to Nammu so the callback registered in requestLocationPermission
        // fires; an override that does not call this loses those callbacks.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean hasLocationPermission(){
        return Nammu.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // To be overridden by extending class
    public abstract int getDialogStyle();
}
