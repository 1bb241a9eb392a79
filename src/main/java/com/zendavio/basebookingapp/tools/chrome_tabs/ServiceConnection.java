package com.zendavio.basebookingapp.tools.chrome_tabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * This is a wrapper class extending {@link androidx.browser.customtabs.CustomTabsServiceConnection},
 * so that the {@link androidx.browser.customtabs.CustomTabsServiceConnection#onCustomTabsServiceConnected(ComponentName,
 * CustomTabsClient)} and {@link androidx.browser.customtabs.CustomTabsServiceConnection#onServiceDisconnected(ComponentName)}
 * methods don't need to be emptied here and the caller won't need to empty them wherever it
 * instantiates this class.
 *
 */
public class ServiceConnection extends CustomTabsServiceConnection {

    // A weak reference to the ServiceConnectionCallback interface is held,
    // for passing the established connection to any Activity that requires
    // CustomTabs functionality.
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    /**
     * Creates a connection to the Custom Tab Service.
     * @param connectionCallback The {@link ServiceConnectionCallback} to notify callback events.
     */
    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        // The connection never keeps the callback alive. Once the callback has been garbage
        // collected, connect and disconnect events are dropped.
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // Called when the service is connected
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // A null callback means its owner is gone, so the client is not handed to anyone.
        if (connectionCallback != null) connectionCallback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service is disconnected
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        // Same as on connect: the event is dropped without error if the callback has been
        // collected.
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }

}
