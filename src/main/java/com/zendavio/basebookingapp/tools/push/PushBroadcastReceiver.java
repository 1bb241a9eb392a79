package com.zendavio.basebookingapp.tools.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwards the broadcast's "message" bundle under the same key to PushBackgroundService,
        // which posts it. From Android 8 on only a foreground service may start while the app is in
        // the background.
        Intent serviceintent = new Intent(context, PushBackgroundService.class);
        serviceintent.putExtra("message", intent.getBundleExtra("message"));
        ContextCompat.startForegroundService(context, serviceintent);
    }
}
