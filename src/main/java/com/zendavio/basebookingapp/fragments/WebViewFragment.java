/*
 * Shows a titled web page in a WebView. Title, URL and menu item id go into the arguments bundle
 * through newInstance, either directly or from an AdditionalContent item's title and value. getUrl
 * resolves the address lazily and adds an http scheme when it lacks one. onCreateView configures
 * the WebView, keeps link navigation inside it, passes SSL errors to the hosting activity and lets
 * a progress bar follow loading. Permission requests from pages are granted only to origins
 * matching the resolved URL.
 */
package com.zendavio.basebookingapp.fragments;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;

/**
 * Creates a simple web view to a url from an additional content item.
 *
 */
public class WebViewFragment extends AbstractMainFragment {

    /**
     * Arguments key whose value is copied into menuItemId on each resume.
     */
    private static final String EXTRA_MENU_ITEM_ID = "menu_item_id";

    public static final String EXTRA_URL = "url";

    public static final String EXTRA_TITLE = "title";
    public static final WebViewClient WEB_VIEW_CLIENT = new WebViewClient() {
    };
    /**
     * Cached result of getUrl, also read by the permission handler when comparing origins.
     */
    private String url;

    private ProgressBar progressBar;
    private int menuItemId;
    private View view;

    public static WebViewFragment newInstance(String title, String url, final int menuItemId) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_URL, url);
        args.putInt(EXTRA_MENU_ITEM_ID, menuItemId);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    public static WebViewFragment newInstance(AdditionalContent additionalContent, final int menuItemId) {
        // The content item's value is used as the page URL.
        return newInstance(additionalContent.getTitle(), additionalContent.getValue(), menuItemId);
    }

    @Override
    public void onResume() {
        // Restored from the arguments before the superclass resume code runs; until the first
        // resume getMenuItemId returns 0.
        menuItemId = getArguments().getInt(EXTRA_MENU_ITEM_ID);
        super.onResume();
    }

    @Override
    public String getName() {
        return getArguments().getString(EXTRA_TITLE);
    }

    public String getUrl() {
        // Resolution order: the cached value, then the arguments, then a fixed default host when
        // no URL was passed.
        if (url == null) {
            url = getArguments().getString(EXTRA_URL);
        }

        if (url == null) {
            url = "www.vendor.example";
        }

        // prepend a scheme if the url has none
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        return url;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_view, container, false);

        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(getArguments().getString(EXTRA_TITLE));

        WebView webView = (WebView) view.findViewById(R.id.web_view_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With this mode a page loaded over HTTPS may not load plain-HTTP subresources; the
            // setter exists from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Resolved before the clients are set and before loading, so the permission check compares
        // against the final URL.
        url = getUrl();

        webView.setWebViewClient(new WebViewClient() {
            // Every non-null link loads inside this WebView; returning true marks the navigation
            // as handled here.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // The hosting activity decides on the certificate error; cancelling removes this
                // fragment, continuing needs no work here.
                getParent().handleSslError(view, handler, error, new AbstractWebserviceActivity.SSLErrorCallback() {

                    @Override
                    public void onContinue() {
                        // nothing to do
                    }

                    @Override
                    public void onCancel() {
                        getParent().getFragmentManager().beginTransaction().remove(WebViewFragment.this).commit();
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                progressBar.setProgress(progress);
                // The bar hides once progress reaches 85, e.g. 90 hides it while 40 only updates
                // the value.
                if (progress >= 85) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    // Every requested resource is granted only when the origin has the same
                    // scheme, host and port as the resolved URL; any other origin is denied.
                    if (isSameOrigin(request.getOrigin(), WebViewFragment.this.url)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.web_view_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        webView.loadUrl(url);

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

    @Override
    public int getMenuItemId() {
        return menuItemId;
    }
}
