package com.zendavio.basebookingapp.tools.chrome_tabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zendavio.basebookingapp.activities.WebViewActivity;

/**
 * This is a fallback strategy for when the user does not have a browser with Custom Tabs
 * installed on their device.
 */

public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri, String label) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The receiving activity has to read the same "url" and "title" extra keys. The label may
        // be null.
        intent.putExtra("url", uri.toString());
        intent.putExtra("title", label);
        activity.startActivity(intent);
    }
}
