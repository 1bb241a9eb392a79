package com.zendavio.basebookingapp.tools.chrome_tabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * This interface is used for the "callback" that is passed to the
 * {@link com.zendavio.basebookingapp.tools.chrome_tabs.ServiceConnection} class
 * which lets the caller implement the {@link #onServiceConnected(CustomTabsClient)} and
 * {@link #onServiceDisconnected()} methods.
 */

public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
