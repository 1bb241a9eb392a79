/*
 * Sets up the application by starting an ANR watchdog and Paper storage, and gates analytics
 * tracking on a cached client setting. It also registers, unregisters and reports metrics for push
 * notifications. The push token and alias are stored in Paper under "push-token" and "push-alias".
 * Storing either one triggers a registration attempt, which reads both back, falls back to the
 * Firebase token, loads push-config.json from assets and queues a Volley request. Unregistering
 * follows the same lookup and clears both stored keys when the request finishes.
 */
package com.zendavio.basebookingapp.application;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;
import com.zendavio.androidtools.application.TrackingApplication;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.push.PushConfig;
import com.zendavio.basebookingapp.tools.push.PushConfigAndroid;
import com.zendavio.basebookingapp.tools.push.PushInstallation;
import com.zendavio.basebookingapp.tools.push.requests.RegisterDeviceRequest;
import com.zendavio.basebookingapp.tools.push.requests.SendMetricsRequest;
import com.zendavio.basebookingapp.tools.push.requests.UnregisterDeviceRequest;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.orhanobut.logger.Logger;
import com.squareup.okhttp.Cache;

import de.javakaffee.kryoserializers.jodatime.JodaDateTimeSerializer;

import io.paperdb.Paper;

import java.io.File;

import org.joda.time.DateTime;

public class MyApplication extends TrackingApplication {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, which is 10 MiB.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;
    public static final String PUSH_ALIAS = "push_alias";
    private static final String PUSH_REGISTRAR_NAME = "myPushRegistar";

    private SecurePreferences securePreferences;

    /**
     * Creates an OkHttp response cache in the app-private "image_cache" directory, capped at
     * HTTP_CACHE_SIZE. getDir creates the directory if it does not exist yet.
     */
    public static Cache createHttpClientCache(Context context) {

        File cacheDir = context.getDir("image_cache", Context.MODE_PRIVATE);
        Log.d(MyApplication.class.getSimpleName(), "Using " + cacheDir.getAbsolutePath() + " as cache dir");

        return new Cache(cacheDir, HTTP_CACHE_SIZE);
    }

    @Override
    public void onCreate() {

        new ANRWatchDog().start();

        // Paper is initialised and the Joda DateTime serializer is registered before
        // super.onCreate() runs, so storage is ready for anything the parent class does during its
        // own startup.
        Paper.init(this);
        Paper.addSerializer(DateTime.class, new JodaDateTimeSerializer());

        super.onCreate();
    }

    /**
     * Creates one SecurePreferences bound to this application on first use and returns that same
     * instance afterwards.
     */
    public SecurePreferences getSecurePreferences() {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(this);
        }

        return securePreferences;
    }

    /**
     * Tracking runs only when both the cached client setting and the parent's own flag allow it.
     */
    @Override
    public boolean isTrackingEnabled() {
        boolean clientAllowsTracking = CacheAdapter.getUseAnalytics();
        return clientAllowsTracking && super.isTrackingEnabled();
    }

    /**
     * tracking is enabled independent of isTrackingEnabled flag value
     */
    public boolean isFeatureTrackingEnabled() {
        return super.isTrackingEnabled();
    }

    /**
     * Registration only goes ahead once a token, an alias and a usable push config are all
     * present. Because of that, setupPushToken and setupPushAlias can be called in either order,
     * and only the later call actually sends a request.
     */
    public void setupPushToken(String token) {
        Paper.book().write("push-token", token);
        tryRegisterPush();
    }

    public void setupPushAlias(String alias) {
        Paper.book().write("push-alias", alias);
        tryRegisterPush();
    }

    /**
     * Returns silently at the first missing piece, checking the token first, then the alias, then
     * the config. Any exception from the Firebase token lookup is swallowed and treated as having
     * no token.
     */
    private void tryRegisterPush() {
        String token = Paper.book().read("push-token", null);
        if (token == null) {
            try {
                token = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                // nothing
            }

            if (token == null) {
                return;
            }
        }

        String alias = Paper.book().read("push-alias", null);
        if (alias == null) {
            return;
        }

        PushConfig pushConfig = loadPushConfig();
        if (pushConfig == null) {
            return;
        }

        // A successful response is only logged; nothing from it is stored.
        PushInstallation installation = new PushInstallation(alias, token);
        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest(pushConfig, installation, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(error, "Error");
            }
        }) {
            @Override
            protected void deliverResponse(PushInstallation installation) {
                Logger.d(installation);
            }
        };

        VolleySingleton.getInstance().addRequestToQueue(registerDeviceRequest, this);
    }

    /**
     * Returns null when the asset cannot be loaded, the JSON fails to parse, or the parsed config
     * has no android section. Callers therefore only ever receive a config that has an android
     * part.
     */
    private PushConfig loadPushConfig() {

        String jsonString = Tools.loadAssetJSONString(this, "push-config.json");

        if (jsonString == null) {
            return null;
        }

        PushConfig pushConfig;
        PushConfigAndroid android;

        try {
            pushConfig = new GsonBuilder().create().fromJson(jsonString, PushConfig.class);

            android = pushConfig.getAndroid();
        } catch (Exception e) {
            return null;
        }

        if (android == null) {
            return null;
        }

        return pushConfig;
    }

    /**
     * Uses the same token, alias and config lookup as registration. Here, though, only
     * IllegalStateException from Firebase is caught and logged, and any other exception reaches
     * the caller.
     */
    public void tryUnregisterPush() {

        String token = Paper.book().read("push-token", null);
        if (token == null) {
            try {
                token = FirebaseInstanceId.getInstance().getToken();
            } catch (IllegalStateException e) {
                Log.e("Push", "tryUnregisterPush: ", e);
            }

            if (token == null) {
                return;
            }
        }

        String alias = Paper.book().read("push-alias", null);
        if (alias == null) {
            return;
        }

        PushConfig pushConfig = loadPushConfig();
        if (pushConfig == null) {
            return;
        }

        PushInstallation installation = new PushInstallation(alias, token);

        // Both the error callback and the success callback clear the stored alias and token. A
        // failed unregister therefore still forgets the local push identity, and a later
        // registration stays blocked until a new alias is set up.
        UnregisterDeviceRequest request = new UnregisterDeviceRequest(pushConfig, installation, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(error, "Unregister push");

                deletePushCache();
            }
        }) {
            @Override
            protected void deliverResponse(Boolean success) {

                Logger.d("Unregister push: " + success);

                deletePushCache();
            }
        };

        VolleySingleton.getInstance().addRequestToQueue(request, this);
    }

    private void deletePushCache() {
        Paper.book().delete("push-alias");
        Paper.book().delete("push-token");
    }

    /**
     * Needs only the push config, not the stored token or alias. The incoming bundle is handed to
     * the metrics request as it was received.
     */
    public void pushMessageReceived(final Bundle bundle) {
        PushConfig pushConfig = loadPushConfig();
        if (pushConfig == null) {
            return;
        }

        SendMetricsRequest sendMetricsRequest = new SendMetricsRequest(pushConfig, bundle, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(error, "Sending metrics");
            }
        }) {
            @Override
            protected void deliverResponse(Boolean success) {
                Logger.d("Sending metrics: " + success);

            }
        };

        VolleySingleton.getInstance().addRequestToQueue(sendMetricsRequest, this);
    }

}
