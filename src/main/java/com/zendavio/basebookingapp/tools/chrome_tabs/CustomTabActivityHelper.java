package com.zendavio.basebookingapp.tools.chrome_tabs;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Binds an activity to the Custom Tabs service of the installed browser and opens URLs in a Custom Tab, or
 * through a fallback when no browser supports Custom Tabs.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {

    private CustomTabsServiceConnection connection;
    private CustomTabsClient client;
    private ConnectionCallback connectionCallback;

    /**
     * Opens the URI in a Custom Tab of a supporting browser, else hands it to the fallback (if any) with the title.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, String title, Uri uri,
                                     CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri, title);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    public void bindCustomTabsService(Activity activity) {
        if (client != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        connection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        activity.unbindService(connection);
        client = null;
        connection = null;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        this.client = client;
        if (connectionCallback != null) {
            connectionCallback.onCustomTabsConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        client = null;
        if (connectionCallback != null) {
            connectionCallback.onCustomTabsDisconnected();
        }
    }

    /**
     * Told when the Custom Tabs service is connected or disconnected.
     */
    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /**
     * Opens the URI when no browser supports Custom Tabs.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri, String label);
    }
}
