package com.zendavio.androidtools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

/**
 * Static helpers for colors, text, dates, connectivity, density and version checks. They hold no
 * state.
 */
public class GeneralTools {


    /**
     * Adjusts alpha of the given color.
     */
    public static int adjustAlphaForColor(int color, float factor) {

        // The factor must keep the scaled alpha within 0..255. For example, alpha 255 with factor
        // 0.5 gives 127.5, which rounds to 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }


    /**
     * Checks if given string is not null and not empty.
     * @return True if String exists and isn't empty.
     */
    public static boolean stringExists(String s){
        return s != null && !s.isEmpty();
    }

    /**
     * Inserts a text into a TextView instance. Make sure the text should contain
     * clickable links, otherwise use the original setText method of TextView.
     *
     * @param textView
     *            The TextView instance that should get the attached text.
     * @param text
     *            The text that shall be attached to the TextView.
     */
    public static void putTextToTextViewInclLinks(TextView textView, String text) {
        SpannableString str = getLinkifySpannableStringForString(text);

        textView.setText(str);
        // Without LinkMovementMethod, the URLSpans added by Linkify are drawn but do not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(true);

        textView.setTextIsSelectable(true);

    }

    /**
     * Returns a SpannableString with linkified web URLs, e-mail and map addresses.
     * Returns an empty SpannableString for null.
     */
    public static SpannableString getLinkifySpannableStringForString(String text) {
        // A null text yields an empty, link-free string instead of throwing.
        if (text == null) {
            return new SpannableString("");
        }
        SpannableString str = new SpannableString(text);
        Linkify.addLinks(str, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
        return str;
    }

    /**
     * Checks if color is a "dark color".
     *
     * @return True if "dark", false otherwise.
     */
    public static boolean isColorDark(int color) {
        // This is 1 minus luma, with Rec. 601 weights applied to 0..255 channels; alpha is
        // ignored. Pure red gives 1 - 0.299 = 0.701, so it is dark. Gray 128 gives 1 - 128/255 ≈
        // 0.498, so it is light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587
                * Color.green(color) + 0.114 * Color.blue(color))
                / 255;

        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true;
        } // It's a dark color
    }

    /**
     * Checks if both dates are from the same day.
     */
    public static boolean isSameDay(Date date, Date date2) {

        // Both dates are formatted in the device default time zone, so "same day" means the same
        // local calendar day. A null date throws.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String day1 = simpleDateFormat.format(date);
        String day2 = simpleDateFormat.format(date2);

        return day1.equals(day2);
    }


    /**
     * Checks if the device is connected or connecting to a network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Convert Dp to Pixel
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi 160 is the 1:1 baseline. At 480 dpi the factor is 3, so 10 dp gives 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Convert pixel to dp
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Checks if the minimum android version is given.
     *
     * @return True if minimum is given
     */
    public static boolean isMinAndroidVersion(int checkVersion) {
        return Build.VERSION.SDK_INT >= checkVersion;
    }

    /**
     * Compares two version numbers.
     *
     * @return 1 if version1 > version2, -1 if version1 < version2, 0 otherwise. If one version is a prefix of
     * the other, the longer one is greater, e. g. 1.2.3 < 1.2.3.4
     */
    public static Integer versionCompare(String version1, String version2) {
        String[] v1Units = version1.split("\\.");
        String[] v2Units = version2.split("\\.");
        int i;
        // set index to first non-equal ordinal or length of shortest version
        // string
        for (i = 0; i < v1Units.length && i < v2Units.length && v1Units[i].equals(v2Units[i]); i++) {
        }
        // compare first non-equal ordinal number
        if (i < v1Units.length && i < v2Units.length) {
            // Units are compared as integers, so "1.10" > "1.9", and "1.02" vs "1.2" returns 0. A
            // non-numeric unit throws NumberFormatException, and a null version throws.
            int diff = Integer.valueOf(v1Units[i]).compareTo(
                    Integer.valueOf(v2Units[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(v1Units.length - v2Units.length);
        }
    }

    /**
     * Returns true if both given times are in the same timezone (accuracy = milliseconds).
     */
    public static boolean areTimesInSameTimezone(DateTime date, Date date2){

        // The pattern ends in Z, so the formatted text carries its own offset ("+0000" here).
        SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        utcSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = utcSimpleDateFormat.format(date.toDate());

        // The parse reads the offset back from the text. The resulting instant is then compared
        // with date2 at millisecond precision.
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        localSimpleDateFormat.setTimeZone(TimeZone.getDefault());

        try {
            // The string comes from the same pattern, so a ParseException is not expected. If one
            // happens, the method returns false.
            Date date3 = localSimpleDateFormat.parse(result);
            long time1 = date3.getTime();
            long time2 = date2.getTime();
            return time1 == time2;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

    }
}
