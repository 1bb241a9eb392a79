package com.zendavio.basebookingapp.tools.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwards the broadcast's "message" bundle under the same key to PushBackgroundService,
        // which posts it.
        Intent serviceintent = new Intent(context, PushBackgroundService.class);
        serviceintent.putExtra("message", intent.getBundleExtra("message"));
        context.startService(serviceintent);
    }
}
