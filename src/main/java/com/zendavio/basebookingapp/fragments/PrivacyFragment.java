/*
 * Builds the privacy screen, plus an analytics switch shown only when the tracking feature is on
 * and the configuration lets users toggle it; the switch's changes go through
 * onUseAnalyticsChanged into CacheAdapter. If the general configuration supplies a privacy URL,
 * the scroll view is hidden and a WebView loads that URL. A chrome client drives the progress bar
 * and grants permission requests only to pages with the URL's scheme, host and port. Otherwise the
 * WebView is hidden and a bundled HTML asset is read line by line and rendered into a TextView
 * with tappable links, preferring the asset named for the device language.
 */
package com.zendavio.basebookingapp.fragments;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Displays the privacy statement, either from the configured URL or from a bundled asset.
 */
public class PrivacyFragment extends AbstractMainFragment {

    /**
     * Assigned in the web branch of onCreateView before loadUrl is called, so progress callbacks
     * from that load find it set; it stays null when the asset branch is taken.
     */
    private ProgressBar progressBar;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_privacy, container, false);

        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(R.string.title_activity_privacy);

        SwitchCompat switchEnableAnalytics = (SwitchCompat) view.findViewById(R.id.privacy_switch_enable_analytics);
        // Both conditions must hold, the app-level tracking feature and the configuration's
        // user-toggle flag; the switch then starts from the cached preference.
        if (getParent().getMyApplication().isFeatureTrackingEnabled() && getRuntimeConfiguration().getAnalyticsConfiguration().getUserCanToogleAnalytics() == true) {
            switchEnableAnalytics.setVisibility(View.VISIBLE);
            switchEnableAnalytics.setChecked(CacheAdapter.getUseAnalytics());
            switchEnableAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onUseAnalyticsChanged(isChecked);
                }
            });
        } else {
            switchEnableAnalytics.setVisibility(View.GONE);
        }

        View scrollView = view.findViewById(R.id.privacy_scrollView);
        WebView webView = (WebView) view.findViewById(R.id.privacy_webView);
        // A null or empty URL selects the bundled asset branch below instead of the WebView.
        final String privacyUrl = getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl();

        if (privacyUrl != null && !privacyUrl.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            // JavaScript is enabled, and pinch zoom works without the on-screen zoom buttons.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // setMixedContentMode exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // Lets page media start without a tap; this setter exists from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            webView.setWebViewClient(new WebViewClient() {
                // Every non-null link is loaded inside this same WebView instead of being handed
                // to another app; returning true tells the WebView the navigation was handled
                // here.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        return false;
                    }
                }

                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The hosting activity decides how to handle the certificate error; continuing
                    // needs no work here, while cancelling removes this fragment through the
                    // activity's fragment manager.
                    getParent().handleSslError(view, handler, error, new AbstractWebserviceActivity.SSLErrorCallback() {

                        @Override
                        public void onContinue() {
                            // nothing to do
                        }

                        @Override
                        public void onCancel() {
                            getParent().getFragmentManager().beginTransaction().remove(PrivacyFragment.this).commit();
                        }
                    });
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    progressBar.setProgress(progress);
                    // The bar is hidden once loading reaches 85 percent: progress 90 hides it,
                    // while progress 60 only updates its value.
                    if (progress >= 85) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                        // Every requested resource is granted when the requesting origin matches
                        // privacyUrl's scheme, host and port, and any other origin is denied; the
                        // guard matches the API level where PermissionRequest exists.
                        if (isSameOrigin(request.getOrigin(), privacyUrl)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                }
            });

            progressBar = (ProgressBar) view.findViewById(R.id.privacy_progressBar);
            progressBar.setVisibility(View.VISIBLE);

            webView.loadUrl(privacyUrl);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            TextView textView = (TextView) view.findViewById(R.id.privacy_textView);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            InputStream inputStream = null;
            try {
                // Tries the language-specific asset first, e.g. privacy_de.html under a German
                // locale, and on IOException falls back to privacy.html.
                String fileName = "privacy_" + Locale.getDefault().getLanguage() + ".html";
                inputStream = getParent().getAssets().open(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    inputStream = getParent().getAssets().open("privacy.html");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            // A null stream means neither asset could be opened, so a fixed message replaces the
            // statement.
            if (inputStream != null) {
                try {
                    StringBuilder buf = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String str;
                    // readLine drops line terminators, so consecutive lines are concatenated with
                    // no separator before the whole text is parsed as HTML.
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }
                    in.close();
                    // Html.fromHtml turns the markup into styled text, and the LinkMovementMethod
                    // set above makes its links tappable.
                    textView.setText(Html.fromHtml(buf.toString()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                textView.setText("Something horribly happened!");
            }
        }

        return view;
    }

    private static boolean isSameOrigin(Uri origin, String url) {
        if (origin == null || url == null) {
            return false;
        }
        Uri expected = Uri.parse(url);
        return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(origin.getScheme())
                && expected.getHost() != null && expected.getHost().equalsIgnoreCase(origin.getHost())
                && expected.getPort() == origin.getPort();
    }

    /**
     * Order of steps: the "tracking off" event is sent before the preference is cleared, and
     * "tracking on" after it is set, so each event goes out while the stored flag is still, or
     * already, true.
     */
    private void onUseAnalyticsChanged(boolean isChecked) {
        setLastUIAction("onUseAnalyticsChanged");
        if (isChecked == false) {
            trackUXEvent(AnalyticsUXAction.privacy_settings_changed, "tracking off");
        }
        CacheAdapter.setUseAnalytics(isChecked);
        if (isChecked == true) {
            trackUXEvent(AnalyticsUXAction.privacy_settings_changed, "tracking on");
        }
    }

	/* --- AbstractMainFragment overrides --- */

    @Override
    public int getMenuItemId() {
        return MainActivity.PRIVACY_ID;
    }

    @Override
    public String getName() {
        return "privacy";
    }

}
