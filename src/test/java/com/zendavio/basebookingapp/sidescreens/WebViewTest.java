/*
 * Tests web content opened from the drawer's first additional-content entry, which the stub
 * configuration points at the tariffs page. By default the entry opens WebViewActivity. There the
 * tests check the loaded URL and title, and that a video-capture permission is granted only to the
 * server's own origin. They also check that both SSL error dialog buttons cancel the load while
 * only the negative one closes the screen, and that the file chooser hands a picked image URI back
 * to the page. With OpeningMode internal and custom tabs switched off, the same entry opens
 * WebViewFragment inside MainActivity under the same origin rule.
 */
package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.WebViewActivity;
import com.zendavio.basebookingapp.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class WebViewTest extends SideScreenTestBase {

    @Test
    public void drawerContentLoadsInWebViewActivityGrantingOnlyItsOriginAndAnUntrustedCertificateIsNeverAccepted() {
        login("anna", "anna123");
        WebView webView = openTariffs();
        assertEquals(server.getRootUrl() + "/web/tariffs", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Tariffs", app.current().getTitle().toString());
        // ask reports what the chrome client did with a video-capture request from the given
        // origin; the server root is the loaded page's origin.
        assertEquals("granted", ask(webView, server.getRootUrl()));
        assertEquals("denied", ask(webView, "http://other.example"));

        final List<String> handled = new ArrayList<>();
        // Records each call in order, so a proceed would show up next to the expected cancels.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                handled.add("proceed");
            }

            @Override
            public void cancel() {
                handled.add("cancel");
            }
        };
        // An untrusted-certificate error for the loaded page, passed without a certificate.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, server.getRootUrl() + "/web/tariffs");
        // "Continue" keeps the screen but not the page
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks are dispatched through a handler on the main looper, so the
        // looper is idled before the handler calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), handled);
        // The positive button cancels the load but leaves the activity running.
        assertFalse(app.current().isFinishing());

        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), handled);
        // The negative button cancels as well and finishes the activity; proceed is called in
        // neither case.
        assertTrue(app.current().isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedImageToThePage() {
        login("anna", "anna123");
        WebView webView = openTariffs();
        final List<Uri[]> chosen = new ArrayList<>();

        // The method reference chosen::add serves as the callback and collects each URI array the
        // client returns.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::add, null);
        ShadowActivity activity = shadowOf(app.current());
        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps an intent that asks for any image type.
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The result carries one content URI as its data, which the callback receives as a
        // one-element array.
        activity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));

        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://media/images/7")}, chosen.get(0));

        // a later result with no chooser pending is passed over
        activity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, chosen.size());
    }

    @Test
    public void internalContentOpensWebViewFragmentGrantingOnlyItsOrigin() {
        JsonObject tariffs = runtimeConfiguration().getAsJsonObject("NavigationMenu")
                .getAsJsonArray("AdditionalContent").get(0).getAsJsonObject();
        tariffs.addProperty("OpeningMode", "internal");
        // useChromeCustomTabs is a static flag, so it is restored in finally to keep later tests
        // in the same JVM from running without custom tabs.
        AbstractWebserviceActivity.useChromeCustomTabs = false;
        try {
            login("anna", "anna123");
            // ADD_CONTENT_BASE_ID is the first additional-content entry, the one switched to
            // internal above.
            WebView webView = open(MainActivity.ADD_CONTENT_BASE_ID, WebViewFragment.class).getView()
                    .findViewById(R.id.web_view_webView);
            assertEquals(server.getRootUrl() + "/web/tariffs", shadowOf(webView).getLastLoadedUrl());

            assertEquals("granted", ask(webView, server.getRootUrl()));
            assertEquals("denied", ask(webView, "http://other.example"));
        } finally {
            AbstractWebserviceActivity.useChromeCustomTabs = true;
        }
    }

    /** Taps the drawer's first additional content, a URL that opens in a custom tab, else WebViewActivity. */
    private WebView openTariffs() {
        tap(MainActivity.ADD_CONTENT_BASE_ID);
        // The message names whichever activity is current if the tap did not end in
        // WebViewActivity.
        assertTrue(String.valueOf(app.current()), app.current() instanceof WebViewActivity);
        return app.current().findViewById(R.id.web_view_webView);
    }

    private static String ask(WebView webView, String origin) {
        // Starts as none, so a client that neither grants nor denies before returning yields none.
        final String[] answer = {"none"};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                // Asks only for video capture, the resource a camera request names.
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }
}
