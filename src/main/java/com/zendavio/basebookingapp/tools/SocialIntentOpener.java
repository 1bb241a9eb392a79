/*
 * Each public method builds two addresses from the given id or name, an app deep link and a web
 * URL, and hands both to one shared helper. The helper tries the app link first and otherwise
 * opens the web URL in whatever handles it, usually the browser.
 */
package com.zendavio.basebookingapp.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a social network page in the network's app when one is installed, else in the browser.
 */
public class SocialIntentOpener {

    public static void openFacebook(String pageId, Activity activity) {
        open(activity, "fb://page/" + pageId, "https://www.facebook.com/" + pageId);
    }

    public static void openTwitter(String name, Activity activity) {
        open(activity, "twitter://user?screen_name=" + name, "https://twitter.com/" + name);
    }

    public static void openGPlus(String id, Activity activity) {
        // There is no app link for this network, so the null skips the app attempt and goes
        // straight to the web URL.
        open(activity, null, "https://plus.google.com/" + id);
    }

    public static void openInstagram(String name, Activity activity) {
        open(activity, "instagram://user?username=" + name, "https://www.instagram.com/" + name);
    }

    public static void openLinkedInPage(String companyId, Activity activity) {
        open(activity, "linkedin://company/" + companyId, "https://www.linkedin.com/company/" + companyId);
    }

    private static void open(Activity activity, String appUri, String webUrl) {
        if (appUri != null) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
            // resolveActivity returns null when no installed app handles the scheme. Checking
            // first keeps startActivity from being called with an intent nothing can receive.
            if (appIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(appIntent);
                return;
            }
        }
        // This is reached when there is no app link or no app claims it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }
}
