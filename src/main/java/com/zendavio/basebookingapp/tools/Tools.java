/*
 * Static helpers for an Android booking app's screens. They turn dates, periods, distances, money
 * amounts and server codes into localized text. They pick or draw map marker bitmaps for items,
 * locations and clusters, using the counts a MapFilter lets through. They work out a reservation's
 * displayed usage state from server data and the latest smart-access command result, and map that
 * state to strings and colours. They also filter, rank and highlight map elements and reservation
 * offers for search. Most text goes through messageFormat, and many helpers read runtime
 * configuration through an AbstractWebserviceActivity or a map fragment; the only static field is
 * a constant.
 */
package com.zendavio.basebookingapp.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.maps.android.clustering.Cluster;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.MapConfiguration;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.entities.c2_29.ItemsByCategory;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.ReservationShorteningType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessResult;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Has only static members and no mutable state, so its helpers can be called from any screen in
 * any order.
 */
public class Tools
{

    /**
     * Separates the fields of the label built by getAnalyticsStringForOffer; empty fields still
     * get a delimiter, so every label keeps the same field positions.
     */
    public static final String EVENT_LABEL_VALUE_DELIMITER = ";";

    /**
     * Built anew on each call because the suffixes and the joining word come from the given
     * context's localized strings. By Joda-Time's defaults, zero fields are skipped unless all are
     * zero, and a separator prints only between two printed fields, so one day and three minutes
     * gives "1 day and 3 minutes" in the English form.
     */
    public static PeriodFormatter getPeriodFormatter(Context context) {
        PeriodFormatter mPeriodFormatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix(" " + context.getString(R.string.day),
                        " " + context.getString(R.string.days))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendHours().appendSuffix(" " + context.getString(R.string.hour),
                        " " + context.getString(R.string.hours))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendMinutes().appendSuffix(" " + context.getString(R.string.minute),
                        " " + context.getString(R.string.minutes))
                .toFormatter();
        return mPeriodFormatter;
    }


    /**
     * Maps a failed check to the string resource used to explain it. Returns -1 for summary and
     * for any value not listed, so callers must test for -1 before calling getString; a null
     * argument throws NullPointerException from the enum switch.
     */
    public static final int getErrorStringRessourceIdForCheckResult(CheckResult checkResult) {
        switch (checkResult) {
            case beginMaximum:
                return R.string.beginmaximum;
            case beginMinimum:
                return R.string.beginminimum;
            case bookingQuotaCheck:
                return R.string.bookingquotacheck;
            case changeReservationData:
                return R.string.changereservationdata;
            case changeStartDatebackBeforeBegin:
                return R.string.changestartdatebackbeforebegin;
            case changeStartPostponeBeforeBegin:
                return R.string.changestartpostponebeforebegin;
            case changeStopDatebackAfterEnd:
                return R.string.changestopdatebackafterend;
            case changeStopDatebackBeforeBegin:
                return R.string.changestopdatebackbeforebegin;
            case changeStopPostponeAfterEnd:
                return R.string.changestoppostponeafterend;
            case changeStopPostponeBeforeBegin:
                return R.string.changestartpostponebeforebegin;
            case durationMaximum:
                return R.string.durationmaximum;
            case durationMinimum:
                return R.string.durationminimum;
            case nonMovableReservationsWillBeCancelled:
                return R.string.nonmovablereservationswillbecancelled;
            case revokeReservation:
                return R.string.revokereservation;
            // summary aggregates the other checks and has no message of its own.
            case summary:
                return -1;
            case terminationDate:
                return R.string.terminationdate;
            case itemNormallyNotAllowedForCustomer:
                return R.string.itemNormallyNotAllowedForCustomer;
            default:
                return -1;
        }
    }

    /**
     * Returns "" for a null calendar. A time on the device's current day becomes the localized
     * word for today; any other day uses the context's short date format, which depends on the
     * user's locale settings.
     */
    public static String getDateString(Calendar cal, Context context) {
        if (cal == null)
            return "";
        Date bisDatum = cal.getTime();
        long bisMillis = bisDatum.getTime();

        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(context);

        String result;

        if (DateUtils.isToday(bisMillis))
        {
            result = context.getString(R.string.today);
        } else {
            result = dateFormat.format(bisMillis);
        }

        return result;
    }


    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the three
     * colour strings must be valid before the int overload draws the marker.
     */
    public static Bitmap drawTextToBitmap(Context gContext, String textColor, String innerColor, String outerColor, int imageSize, String text) {
        return drawTextToBitmap(gContext, Color.parseColor(textColor), Color.parseColor(innerColor), Color.parseColor(outerColor), imageSize, text);
    }

    /**
     * Decodes a drawable resource, copies it into a mutable bitmap and draws the text centred on
     * it at 14 density-independent pixels. decodeResource returns null for a resource that is not
     * a bitmap, and bitmap.getConfig would then throw.
     */
    public static Bitmap drawTextToBitmap(Context gContext,
                                          int gResId,
                                          int color,
                                          String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // text color
        paint.setColor(color);
        // text size in pixels
        paint.setTextSize((int) (14 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        // The bounds give the pixel size of the text as drawn by this paint, which the centring
        // below needs.
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // x centres the text horizontally, and y is the baseline, placed half the text height
        // below the centre. For a 100-pixel bitmap and 40 by 20 text bounds, x = 30 and y = 60.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Draws a round cluster marker: a square bitmap of imageSize density-independent pixels
     * holding an outer disc, a smaller inner disc and the centred text. At imageSize 40 and
     * density 2.0 the bitmap is 80 pixels, the outer radius is 40 and the inner radius is 26,
     * because 80 / 3 is integer division.
     */
    public static Bitmap drawTextToBitmap(Context context, int textColor, int innerColor, int outerColor, int imageSize, String text) {
        // resources ready
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        // The size is scaled by the screen density so the marker keeps its physical size across
        // screens; the cast truncates any fraction.
        int convertedImageSize = (int) (imageSize * scale);
        Bitmap bitmap = Bitmap.createBitmap(convertedImageSize, convertedImageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //бэкграунд кружка
        Paint paint = new Paint();
        paint.setColor(outerColor);
        // Integer halves fix the centre and the radius, so the outer disc touches all four edges
        // of the square.
        canvas.drawCircle(convertedImageSize / 2, convertedImageSize / 2, convertedImageSize / 2, paint);
        Paint paint2 = new Paint();
        paint2.setColor(innerColor);
        canvas.drawCircle(convertedImageSize / 2, convertedImageSize / 2, convertedImageSize / 3, paint2);
        // новая кисть для текста
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paintText.setColor(textColor);
        // text size in pixels
        paintText.setTextSize((int) (14 * scale));
        // text shadow
        paintText.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        // draw text to the Canvas center
        Rect bounds = new Rect();
        paintText.getTextBounds(text, 0, text.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, x, y, paintText);
        return bitmap;
    }

    /**
     * Maps a numeric code returned by the server to its error message resource. Any code not
     * listed, success codes included, yields -1, and callers have to check for -1 before resolving
     * the string.
     */
    public static int getMessageResIdForSuccesscode(Context c, int successcode) {
        int mResId = -1;
        switch (successcode) {
            case -10300100:
                mResId = R.string.error_message_no_device_found_or_item_inactive;
                break;
            case -10205106:
                mResId = R.string.error_message_missing_destination;
                break;
            case -10205105:
                mResId = R.string.error_message_check_results_not_ok;
                break;
            case -10205104:
                mResId = R.string.error_message_change_insurance_when_began;
                break;
            case -10205054:
                mResId = R.string.error_message_customer_has_no_insurance_paket;
                break;
            case -10205053:
                mResId = R.string.error_message_callcenter_comment_missing;
                break;
            case -10205033:
                mResId = R.string.error_message_reservation_revoke_failed;
                break;
            case -10205032:
                mResId = R.string.error_message_end_time_before_start;
                break;
            case -10205014:
                mResId = R.string.error_message_item_is_not_on_location_at_timespan;
                break;
            case -10205012:
                mResId = R.string.error_message_no_item_found;
                break;
            case -12002014:
                mResId = R.string.error_message_ReservationPaymentUserFaultAmountNoLongerAvailable;
                break;
            case -12002013:
                mResId = R.string.error_message_ReservationPaymentUserFaultRestrictedCard;
                break;
            case -12002012:
                mResId = R.string.error_message_ReservationPaymentUserFaultCardExpired;
                break;
            case -12002011:
                mResId = R.string.error_message_ReservationPaymentUserFaultAuthorizationDeclined;
                break;
            case -12002010:
                mResId = R.string.error_message_ReservationPaymentGeneralTechnicalFault;
                break;
            case -12002009:
                mResId = R.string.error_message_ReservationPaymentGeneralUserFault;
                break;
        }
        return mResId;
    }

    /**
     * Uses the default locale's currency pattern but puts the given symbol in place of the
     * locale's own. In an English US locale, 12.5 with "€" gives "€12.50". A new
     * DecimalFormatSymbols also follows the default locale, so the separators stay consistent with
     * the pattern.
     */
    public static String formatMoneyAmount(double amount, String currencySymbol) {

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setCurrencySymbol(currencySymbol);
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setDecimalSeparatorAlwaysShown(false);
        String total = formatter.format(amount);
        return total;
    }

    /**
     * Falls back to the given title when either location is missing; otherwise formats the
     * straight-line distance in metres that Location.distanceTo returns.
     */
    public static String formatDistance(AbstractWebserviceActivity activity, String title, Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null) {
            return title;
        }
        return Tools.formatDistance(activity, loc1.distanceTo(loc2));
    }

    @NonNull
    public static String formatDistance(AbstractWebserviceActivity activity, float distance) {
        int maxKmValue = activity.getRuntimeConfiguration().getGeneralConfiguration().getDistanceMaxValue();
        NumberFormat formatter = NumberFormat.getNumberInstance();
        if (activity.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) {
            if (distance > 100) {
                distance /= 1000;
                if (distance > maxKmValue) {
                    formatter.setMaximumFractionDigits(0);
                    return Tools.messageFormat(activity.getString(R.string.format_distance_kilometer_over_max), formatter.format(maxKmValue));
                } else {
                    formatter.setMaximumFractionDigits(1);
                    return Tools.messageFormat(activity.getString(R.string.format_distance_kilometer), formatter.format(distance));
                }
            } else {
                formatter.setMaximumFractionDigits(0);
                return Tools.messageFormat(activity.getString(R.string.format_distance_meter), formatter.format(distance));
            }
        } else {
            // meters to feet
            distance *= 3.2808f;
            if (distance > 100) {
                // feet to miles
                distance *= 0.00018939f;
                if (distance > maxKmValue) {
                    formatter.setMaximumFractionDigits(0);
                    return Tools.messageFormat(activity.getString(R.string.format_distance_miles_over_max), formatter.format(maxKmValue));
                } else {
                    formatter.setMaximumFractionDigits(1);
                    return Tools.messageFormat(activity.getString(R.string.format_distance_miles), formatter.format(distance));
                }
            } else {
                formatter.setMaximumFractionDigits(0);
                return Tools.messageFormat(activity.getString(R.string.format_distance_feet), formatter.format(distance));
            }
        }
    }

    /**
     * Like formatDistance but with no maximum cap, and it takes a double. 150000 m prints "150"
     * with the kilometre format; in imperial mode it is about 492120 ft and prints about 93.2
     * miles.
     */
    @NonNull
    public static String formatMileage(AbstractWebserviceActivity activity, double distance) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        if (activity.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) {
            if (distance > 100) {
                distance /= 1000;
                formatter.setMaximumFractionDigits(1);
                return Tools.messageFormat(activity.getString(R.string.format_distance_kilometer), formatter.format(distance));
            } else {
                formatter.setMaximumFractionDigits(0);
                return Tools.messageFormat(activity.getString(R.string.format_distance_meter), formatter.format(distance));
            }
        } else {
            // meters to feet
            float feet = (float) (distance * 3.2808f);
            if (feet > 100) {
                formatter.setMaximumFractionDigits(1);
                return Tools.messageFormat(activity.getString(R.string.format_distance_miles), formatter.format(feet * 0.00018939f));
            } else {
                formatter.setMaximumFractionDigits(0);
                return Tools.messageFormat(activity.getString(R.string.format_distance_feet), formatter.format(feet));
            }
        }
    }

    /**
     * The start always shows date and time. The end repeats the date only when it falls on another
     * day, so a same-day span passes something like today's date with "9:00" and "11:00" as the
     * two arguments of the time-span string.
     */
    public static String getStringForTimePeriod(Context c, Date fromDate, Date untilDate) {
        java.text.DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(c);
        String from = Tools.formatDateOnly(c, fromDate) + " " + mTimeFormat.format(fromDate);
        String until;
        if (!GeneralTools.isSameDay(fromDate, untilDate)) {
            until = Tools.formatDateOnly(c, untilDate) + " " + mTimeFormat.format(untilDate);
        } else {
            until = mTimeFormat.format(untilDate);
        }
        return Tools.messageFormat(c.getString(R.string.time_span_string), from, until);
    }

    /**
     * Joins the fuel text, the price from priceInfo and the estimated total into one
     * comma-separated list. The licence plate goes in front only when the item name does not
     * already contain it. With plate "AB-12" and two info strings the result is "AB-12 (x, y)";
     * without a plate it is "x, y"; with only a plate it is just the plate; with nothing it is "".
     */
    public static String formatAddInfoForItem(AbstractWebserviceActivity activity, Item item, PriceInfo priceInfo, String currencySymbol, CostEstimate costEstimateResult) {
        String licencePlate = "";
        List<String> strs = new ArrayList<String>();
        // The null check runs first, and && stops there, so shouldLicensePlateBeVisible never gets
        // a null plate from this call.
        if (item.getLicencePlate() != null && shouldLicensePlateBeVisible(item)) {
            licencePlate = item.getLicencePlate() + "";
        }
        String fuelShort = interpretFuelLevel(activity, item);
        if (fuelShort != null) {
            strs.add(Tools.messageFormat(activity.getString(R.string.fuelled), fuelShort));
        }
        if (priceInfo != null) {
            strs.add(Tools.messageFormat(activity.getString(R.string.price_from_x), priceInfo.getPreferredTotalText()));
        }
        if (costEstimateResult != null) {
            strs.add(Tools.messageFormat(activity.getString(R.string.price_from_x), formatMoneyAmount(costEstimateResult.getTotal(), currencySymbol)));
        }
        String addInfo;
        if (strs.isEmpty()) {
            addInfo = licencePlate;
        } else if (licencePlate.isEmpty()) {
            addInfo = TextUtils.join(", ", strs);
        } else {
            addInfo = licencePlate + " (" + TextUtils.join(", ", strs) + ")";
        }
        return addInfo;
    }

    /**
     * Picks a location marker by available count. -1, the value for an unknown count from
     * getNumberOfAvailableItemsFiltered, gets the home marker; 0 to 9 get numbered markers;
     * everything else, including counts above 9 and values below -1, gets the 9more marker. Each
     * marker has a selected variant.
     */
    public static BitmapDescriptor getDescriptorForLocation(boolean selected, int numberOfBasis) {
        BitmapDescriptor descriptor;
        switch (numberOfBasis) {
            case -1:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_home_marker_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_home_marker);
                break;
            case 0:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base0_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base0);
                break;
            case 1:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base1_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base1);
                break;
            case 2:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base2_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base2);
                break;
            case 3:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base3_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base3);
                break;
            case 4:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base4_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base4);
                break;
            case 5:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base5_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base5);
                break;
            case 6:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base6_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base6);
                break;
            case 7:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base7_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base7);
                break;
            case 8:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base8_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base8);
                break;
            case 9:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base9_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base9);
                break;
            default:
                if (selected)
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base9more_selected);
                else
                    descriptor = BitmapDescriptorFactory.fromResource(R.drawable.base9more);
                break;
        }

        return descriptor;
    }

    /**
     * Adds up the filtered available count of every element in the cluster. An element whose count
     * is -1 adds -1 to the sum.
     */
    public static int getAvailableItemsOfCluster(Cluster<MapElement> cluster, MapFilter mapFilter)
    {
        int availableItems = 0;
        MapElement tmpElement;
        for (Iterator<MapElement> it = cluster.getItems().iterator(); it.hasNext(); ) {
            tmpElement = it.next();
            availableItems += getNumberOfAvailableItemsFiltered(mapFilter, tmpElement);
        }
        return availableItems;
    }

    public static BitmapDescriptor getDescriptorForCluster(Cluster<MapElement> cluster, AbstractMapFragment mapFragment) {
        int availableItems = getAvailableItemsOfCluster(cluster, mapFragment.getMapFilter());
        return getDescriptorForCluster(availableItems, mapFragment);
    }

    /**
     * When the configuration asks for painted clusters, draws a circle marker: reserved colours
     * for a count of exactly 0, free colours otherwise, including negative sums. The count is
     * shown as text only when the show-size option is on. Otherwise it uses a prebuilt image from
     * getImageDescriptorForCluster.
     */
    public static BitmapDescriptor getDescriptorForCluster(int availableItems, AbstractMapFragment mapFragment) {
        MapConfiguration mapConfig = mapFragment.getRuntimeConfiguration().getMapConfiguration();
        if (mapConfig.getPaintClusterMarker())
        {
            if (availableItems == 0)
            {
                return BitmapDescriptorFactory.fromBitmap(drawTextToBitmap(mapFragment.getParent(),
                        mapConfig.getClusterMarkerReservedTextColor(),
                        mapConfig.getClusterMarkerReservedInnerColor(),
                        mapConfig.getClusterMarkerReservedOuterColor(),
                        mapConfig.getClusterMarkerSize(),
                        mapConfig.getClusterMarkerShowSize() ? availableItems + "" : ""));
            } else
            {
                return BitmapDescriptorFactory.fromBitmap(drawTextToBitmap(mapFragment.getParent(),
                        mapConfig.getClusterMarkerFreeTextColor(),
                        mapConfig.getClusterMarkerFreeInnerColor(),
                        mapConfig.getClusterMarkerFreeOuterColor(),
                        mapConfig.getClusterMarkerSize(),
                        mapConfig.getClusterMarkerShowSize() ? availableItems + "" : ""));
            }
        }
        else {
            return getImageDescriptorForCluster(availableItems);
        }
    }

    /**
     * Prebuilt cluster images exist only for 0 to 9; any other count, negative ones included, uses
     * the 9more image.
     */
    private static BitmapDescriptor getImageDescriptorForCluster(int availableItems) {
        BitmapDescriptor image;
        switch (availableItems) {
            case 0:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster0);
                break;
            case 1:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster1);
                break;
            case 2:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster2);
                break;
            case 3:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster3);
                break;
            case 4:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster4);
                break;
            case 5:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster5);
                break;
            case 6:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster6);
                break;
            case 7:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster7);
                break;
            case 8:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster8);
                break;
            case 9:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster9);
                break;
            default:
                image = BitmapDescriptorFactory.fromResource(R.drawable.cluster9more);
                break;
        }
        return image;
    }

    public static BitmapDescriptor getDescriptorForItem(boolean selected) {
        BitmapDescriptor markerIcon;
        if (selected)
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.single_base_selected);
        else
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.single_base);

        return markerIcon;
    }

    public static BitmapDescriptor getDescriptorForEVItem(boolean selected) {
        BitmapDescriptor markerIcon;
        if (selected)
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.single_base_ev_selected);
        else
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.single_base_ev);

        return markerIcon;
    }

    /**
     * Counts the element's available items that pass the filter. A count of -1 from the server
     * passes through unchanged. The per-category breakdown is used when present; otherwise the map
     * keyed by category id strings is used. Any exception, such as a non-numeric key or a missing
     * map, discards any partial sum and returns the unfiltered total.
     */
    public static int getNumberOfAvailableItemsFiltered(MapFilter mapFilter, MapElement element) {
        int number = 0;
        if (element.getNumberOfAvailableItems() == -1) {
            number = -1;
        } else {
            try {
                if (element.getItemsByCategoryCount() != null) {
                    // For each category that is not hidden, the EV and non-EV counts are added
                    // only when that kind is shown. A visible category with 2 EVs and 3 others
                    // gives 2 when only EVs are shown, 5 when both are shown and 0 when neither
                    // is.
                    for (ItemsByCategory it : element.getItemsByCategoryCount()) {
                        if (!mapFilter.getHiddenCategories().contains(it.getCategory())) {
                            if (mapFilter.isShowEVs())
                                number += it.getAvailableEv();
                            if (mapFilter.isShowCombustors())
                                number += it.getAvailableNotEv();
                        }
                    }
                } else {
                    for (Map.Entry<String, Integer> entry : element.getAvailableCategoryItemCounts().entrySet()) {
                        // Map keys are strings while hidden categories are compared as Integer, so
                        // each key is parsed first; Integer.valueOf throws on a non-numeric key,
                        // which sends control to the catch below.
                        if (!mapFilter.getHiddenCategories().contains(Integer.valueOf(entry.getKey())))
                            number += entry.getValue();
                    }
                }
            } catch (Exception ex) {
                number = element.getNumberOfAvailableItems();
            }
        }
        return number;
    }

    public static BitmapDescriptor getDescriptorForMapElement(MapElement mapElement, MapFilter mapFilter, boolean selected, boolean showKeymanager, boolean showSpecialEVIcon) {
        Log.e("Test", "Test " + showSpecialEVIcon);

        // The key-manager marker takes precedence over every other marker choice, whatever the
        // element type.
        if (showKeymanager)
            return getDescriptorForKeymanager(selected);
        if (mapElement.getType() == MapElementType.Item)
        {

            // An item element gets the EV marker only when the special icon is enabled and its
            // representative item is electric.
            if (showSpecialEVIcon && mapElement.getRepresentativeItem().getElectric())
                return Tools.getDescriptorForEVItem(selected);
            else
                return Tools.getDescriptorForItem(selected);
        }
        else {
            // Locations and other non-item elements show their filtered count through the numbered
            // location markers.
            int availableItems = Tools.getNumberOfAvailableItemsFiltered(mapFilter, mapElement);
            return Tools.getDescriptorForLocation(selected, availableItems);
        }
    }

    private static BitmapDescriptor getDescriptorForKeymanager(boolean selected) {
        BitmapDescriptor markerIcon;
        if (selected)
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker_selected);
        else
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker);

        return markerIcon;
    }


    /**
     * Uses the current time; true only for the two end states, whether or not the reservation was
     * ever used.
     */
    public static boolean isReservationOver(Reservation res, SmartAccessCommandResult cmdResult)
    {
        InternalUsageState state = getRealUsageStateForReservation(res, DateTime.now(), cmdResult);
        return state == InternalUsageState.HasBeenUsedAndUsageIsEnded ||
                state == InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;

    }

    /**
     * Open means in use, delayed or not; isItemClosed below is the plain negation, so Upcoming and
     * both end states count as closed.
     */
    public static boolean isItemOpened(
                                       Reservation res,
                                       SmartAccessCommandResult cmdResult) {

        InternalUsageState state = getRealUsageStateForReservation(res, new DateTime(), cmdResult);
        return state == InternalUsageState.CurrentlyInUse ||
                state == InternalUsageState.CurrentlyInUseAndDelayed;

    }

    public static boolean isItemClosed(
                                       Reservation res,
                                       SmartAccessCommandResult cmdResult) {

        return !isItemOpened(res, cmdResult);
    }

    /**
     * Returns "" when the state has no message resource. A null state throws NullPointerException
     * from the switch in getMessageIdForUsageState.
     */
    public static String getMessageForUsageState(Context context, InternalUsageState state) {
        String message = "";
        int ressourceId = getMessageIdForUsageState(state);
        if (ressourceId != -1)
            message = context.getString(ressourceId);
        return message;
    }

    /**
     * Combines the server's usage state with the latest smart-access command. The command result
     * is ignored when it is missing, Unknown, or older than the reservation's received-information
     * timestamp, and then the server state is used with time-based corrections. Otherwise the
     * command wins: BeginTrip means in use, and any other command means not in use or ended,
     * depending on time and shortening rules.
     */
    public static InternalUsageState getRealUsageStateForReservation(Reservation reservation,
                                                        DateTime now,
                                                        SmartAccessCommandResult cmdResult) {
        // && binds tighter than ||, so the third test needs both a non-null timestamp and that
        // timestamp being after the command's execution time.
        if (cmdResult == null ||
                cmdResult.getSmartAccessResult() == SmartAccessResult.Unknown ||
                reservation.getReceivedInformationTimestampUtc() != null &&
                        reservation.getReceivedInformationTimestampUtc().isAfter(cmdResult.getExecutionTimeUtc())) {
            // Once the end time is past, NotInUseYet becomes never-used when there is no command
            // at all. It becomes used-and-ended when some command exists, even though it was set
            // aside here as Unknown or stale. Other server states fall through to the checks
            // below.
            if (now.isAfter(reservation.getUntilUtc())) {
                if (reservation.getUsageState() == UsageStateType.NotInUseYet) {
                    if (cmdResult == null) {
                        return InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
                    } else {
                        return InternalUsageState.HasBeenUsedAndUsageIsEnded;
                    }
                } else if (reservation.getUsageState() ==
                        UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
                    return InternalUsageState.HasBeenUsedAndUsageIsEnded;
                }
            }

            // With behaviour data, the reservation stays Upcoming until the time the car can be
            // opened, then falls through to the server state.
            if (reservation.getBehaviour() != null) {
                if (now.isBefore(reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened())) {
                    return InternalUsageState.Upcoming;
                }
            } else {
                // Without behaviour data, a NotInUseYet reservation that has not started is
                // NotInUseYet only within the last 15 minutes. With a start at 10:00, 9:50 gives
                // NotInUseYet, while 9:30 and exactly 9:45 (isAfter is strict) give Upcoming.
                DateTime start = reservation.getFromUtc();
                if (now.isBefore(start) && reservation.getUsageState() == UsageStateType.NotInUseYet) {
                    if (now.isAfter(start.minusMinutes(15)))
                        return InternalUsageState.NotInUseYet;
                    else
                        return InternalUsageState.Upcoming;
                }
            }

            // mapToInternalUsageState returns null for any server state it does not list, so this
            // method can return null here.
            return mapToInternalUsageState(reservation.getUsageState());
        }

        // A current BeginTrip command means the item is in use; only the server's delayed flag
        // separates delayed use from normal use.
        if (cmdResult.getCommand() == SmartAccessCommand.BeginTrip) {
            if (reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {
                return InternalUsageState.CurrentlyInUseAndDelayed;
            } else {
                return InternalUsageState.CurrentlyInUse;
            }
        }

        // Any other trusted command means the item is not currently in use. The server's
        // already-used state stays in that state until the end time passes and then becomes ended.
        if (reservation.getUsageState() == UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
            if (now.isAfter(reservation.getUntilUtc())) {
                return InternalUsageState.HasBeenUsedAndUsageIsEnded;
            } else {
                return InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore;
            }
        } else {
            // For other server states the usage counts as ended once the end time is past. It also
            // ends early when the behaviour has a shortening rule other than NoShortening and the
            // command result says the reservation was used.
            if (reservation.getUntilUtc().isBefore(now) ||
                    reservation.getBehaviour() != null &&
                            reservation.getBehaviour().getShorteningAfterTripFinished() != null &&
                            reservation.getBehaviour().getShorteningAfterTripFinished() !=
                                    ReservationShorteningType.NoShortening &&
                            cmdResult.isReservationWasUsed()) {
                return InternalUsageState.HasBeenUsedAndUsageIsEnded;
            } else {
                return InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore;
            }
        }
    }

    /**
     * Translates the server enum to the internal one value for value. Any value not listed returns
     * null, and a null argument throws NullPointerException from the switch.
     */
    private static InternalUsageState mapToInternalUsageState(UsageStateType usageState) {

        InternalUsageState internalUsageState = null;
        switch (usageState) {
            case CurrentlyInUse:
                internalUsageState = InternalUsageState.CurrentlyInUse;
                break;
            case CurrentlyInUseAndDelayed:
                internalUsageState = InternalUsageState.CurrentlyInUseAndDelayed;
                break;
            case HasBeenUsedAndUsageIsEnded:
                internalUsageState = InternalUsageState.HasBeenUsedAndUsageIsEnded;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                internalUsageState = InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                internalUsageState = InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
                break;
            case NotInUseYet:
                internalUsageState = InternalUsageState.NotInUseYet;
                break;

        }
        return internalUsageState;
    }

    public static String getMessageForUsageStateDesc(Context context, InternalUsageState state) {
        String message = "";
        int ressourceId = getMessageIdForUsageStateDesc(state);
        if (ressourceId != -1)
            message = context.getString(ressourceId);
        return message;
    }

    /**
     * Resolves the background colour for each state. For a state not listed the result stays -1,
     * which as an ARGB colour int is opaque white.
     */
    public static int getBackColorForUsageState(Context context, InternalUsageState state) {
        int result = -1;
        switch (state) {
            case Upcoming:
                result = context.getResources().getColor(R.color.reservation_usage_state_upcoming_back);
                break;
            case NotInUseYet:
                result = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_back);
                break;
            case CurrentlyInUse:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_back);
                break;
            case CurrentlyInUseAndDelayed:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_back);
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_back);
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_back);
                break;
            case HasBeenUsedAndUsageIsEnded:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_back);
                break;
        }
        return result;
    }

    /**
     * Same mapping as getBackColorForUsageState, using the foreground colour resources and the
     * same -1 default.
     */
    public static int getFrontColorForUsageState(Context context, InternalUsageState state) {
        int result = -1;
        switch (state) {
            case Upcoming:
                result = context.getResources().getColor(R.color.reservation_usage_state_upcoming_front);
                break;
            case NotInUseYet:
                result = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_front);
                break;
            case CurrentlyInUse:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_front);
                break;
            case CurrentlyInUseAndDelayed:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_front);
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_front);
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_front);
                break;
            case HasBeenUsedAndUsageIsEnded:
                result = context.getResources().getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_front);
                break;
        }
        return result;
    }

    /**
     * Resource id of the short state label; -1 for a state not listed, which
     * getMessageForUsageState turns into "".
     */
    public static int getMessageIdForUsageState(InternalUsageState state) {

        int result = -1;
        switch (state) {
            case Upcoming:
                result = R.string.reservation_usage_state_upcoming;
                break;
            case NotInUseYet:
                result = R.string.reservation_usage_state_not_in_use_yet;
                break;
            case CurrentlyInUse:
                result = R.string.reservation_usage_state_currently_in_use;
                break;
            case CurrentlyInUseAndDelayed:
                result = R.string.reservation_usage_state_currently_in_use_and_delayed;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                result = R.string.reservation_usage_state_currently_not_used_but_was_used_before;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                result = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over;
                break;
            case HasBeenUsedAndUsageIsEnded:
                result = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended;
                break;
        }

        return result;
    }

    /**
     * Resource id of the longer state description; -1 for a state not listed, which
     * getMessageForUsageStateDesc turns into "".
     */
    public static int getMessageIdForUsageStateDesc(InternalUsageState state) {

        int result = -1;
        switch (state) {
            case Upcoming:
                result = R.string.reservation_usage_state_upcoming_desc;
                break;
            case NotInUseYet:
                result = R.string.reservation_usage_state_not_in_use_yet_desc;
                break;
            case CurrentlyInUse:
                result = R.string.reservation_usage_state_currently_in_use_desc;
                break;
            case CurrentlyInUseAndDelayed:
                result = R.string.reservation_usage_state_currently_in_use_and_delayed_desc;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                result = R.string.reservation_usage_state_currently_not_used_but_was_used_before_desc;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                result = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_desc;
                break;
            case HasBeenUsedAndUsageIsEnded:
                result = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended_desc;
                break;
        }

        return result;
    }

    /**
     * The Location gets an empty provider name and only latitude and longitude; the other fields
     * keep their defaults, so it is suited to distance calculations such as distanceTo.
     */
    public static Location latLngToLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static LatLng locationToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static String formatDateOnly(Context context, Date date) {
        return formatDateOnly(context, new DateTime(date));
    }

    /**
     * Shows today's date as the localized word for today and the next calendar day by device clock
     * as the word for tomorrow; any other day uses the context's medium date format.
     */
    public static String formatDateOnly(Context context, DateTime dateTime) {

        String result = "";
        DateTime tomorrow = DateTime.now().plusDays(1);
        if (DateUtils.isToday(dateTime.getMillis()))
            result = context.getString(R.string.today);
        else if (GeneralTools.isSameDay(tomorrow.toDate(), dateTime.toDate()))
            result = context.getString(R.string.tomorrow);
        else
            result = android.text.format.DateFormat.getMediumDateFormat(context).format(dateTime.toDate());
        return result;
    }

    /**
     * Same rules as formatDateOnly but uses the shorter numeric date format for other days.
     */
    public static String formatShortDateOnly(Context context, DateTime dateTime) {
        String result = "";
        DateTime tomorrow = DateTime.now().plusDays(1);
        if (DateUtils.isToday(dateTime.getMillis()))
            result = context.getString(R.string.today);
        else if (GeneralTools.isSameDay(tomorrow.toDate(), dateTime.toDate()))
            result = context.getString(R.string.tomorrow);
        else
            result = android.text.format.DateFormat.getDateFormat(context).format(dateTime.toDate());
        return result;
    }

    public static String formatTimeOnly(Context context, DateTime dateTime) {
        return android.text.format.DateFormat.getTimeFormat(context).format(dateTime.toDate());
    }

    public static String formatShortDateAndTime(Context context, Date date) {
        return formatShortDateAndTime(context, new DateTime(date));
    }

    /**
     * Joins the short date and the locale's time format with a single space, so today at 14:30
     * gives today's word followed by "14:30" in a 24-hour locale.
     */
    public static String formatShortDateAndTime(Context context, DateTime dateTime) {
        String datePart = formatShortDateOnly(context, dateTime) + " ";
        String timePart = formatTimeOnly(context, dateTime);
        return datePart + timePart;
    }

    /**
     * Formats the period as days, hours and minutes.
     */
    public static String formatPeriod(Context context, Period p) {
        // Rewrites the period into days, hours and minutes only, so 90 minutes prints as 1 hour
        // and 30 minutes; seconds are not in the target type and are not printed. Joda-Time throws
        // UnsupportedOperationException when the period holds years or months, which cannot become
        // days, and the catch then shows the maximum-duration message.
        String durationString = null;
        try {
            durationString = getPeriodFormatter(context).print(p.normalizedStandard(PeriodType.forFields(new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.hours(), DurationFieldType.minutes()})));
        } catch (UnsupportedOperationException ex) {
            durationString = context.getString(R.string.durationmaximum);
        }
        return durationString;
    }

    public static String formatPeriodEllipsis(Context context, Period p) {
        String durationString = null;
        try {
            // The test reads the fields before normalizing. A period of 2 days, 3 hours and 5
            // minutes prints "> 2 days", while 2 days and 3 hours with zero minutes, or 3000
            // minutes held only as minutes, goes through the full formatter.
            if (p.getDays() > 0 && p.getHours() > 0 && p.getMinutes() > 0) {
                durationString = Tools.messageFormat("> {0} {1}", p.getDays(), context.getString(p.getDays() == 1 ? R.string.day : R.string.days));
            } else {
                durationString = getPeriodFormatter(context).print(p.normalizedStandard(PeriodType.forFields(new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.hours(), DurationFieldType.minutes()})));
            }
        } catch (UnsupportedOperationException ex) {
            durationString = context.getString(R.string.durationmaximum);
        }
        return durationString;
    }

    /**
     * Lists every time of day starting at minute 0 of each hour and stepping by quant minutes
     * within the hour. quant 15 gives 96 points, and quant 25 gives 0, 25 and 50 per hour, 72 in
     * all. quant must be positive, or the inner loop never ends.
     */
    @NonNull
    public static Timepoint[] createTimepointArray(int quant) {
        ArrayList<Timepoint> list = new ArrayList<Timepoint>();
        int h;
        int m;
        for (h = 0; h < 24; h++) {
            m = 0;
            while (m < 60) {
                list.add(new Timepoint(h, m));
                m += quant;
            }
        }
        return list.toArray(new Timepoint[list.size()]);
    }


    /**
     * Reads the named asset into one byte array and decodes it as UTF-8; returns null when opening
     * or reading throws IOException, so callers must handle a missing asset.
     */
    public static String loadAssetJSONString(Context context, String fileName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            return null;
        }
        return json;

    }

    /**
     * Chooses the icon for the content type, in its menu variant when forMenu is set; types not
     * listed use the URL icons.
     */
    public static int getDrawableResForAdditionalContent(AdditionalContent addCont, boolean forMenu){
        int drawable;
        switch (addCont.getType()) {
            case URL:
                drawable = forMenu ? R.drawable.ic_menu_add_cont_url : R.drawable.ic_additional_content_url;
                break;
            case EMAIL:
                drawable = forMenu ? R.drawable.ic_menu_add_cont_mail : R.drawable.ic_additional_content_email;
                break;
            case PHONE:
                drawable = forMenu ? R.drawable.ic_menu_add_cont_phone : R.drawable.ic_additional_content_phone;
                break;
            default:
                drawable = forMenu ? R.drawable.ic_menu_add_cont_url : R.drawable.ic_additional_content_url;
                break;
        }
        return drawable;
    }

    /**
     * Returns null when the item has no fuel level, when the level is outside 0 to 100, or when it
     * is 0 and the configuration hides zero levels. Otherwise it formats the level, and for an
     * electric item with a maximum range it adds that range scaled by 1000 through formatMileage,
     * so 150 becomes 150000 and prints as "150" in metric mode.
     */
    public static String interpretFuelLevel(AbstractWebserviceActivity activity, Item item) {
        String result = null;
        Integer fuelLevel = item.getFuelLevel();
        if (fuelLevel != null && fuelLevel >= 0 && fuelLevel <= 100) {
            if (fuelLevel == 0 && !activity.getRuntimeConfiguration().getGeneralConfiguration().getShowZeroFuelLevel()) {
                result = null;
            } else {
                result = Tools.messageFormat(activity.getString(R.string.fuellevel_format), fuelLevel);
                if (item.getElectric() && item.getMaxRange() != null) {
                    result = Tools.messageFormat(activity.getString(R.string.fuel_level_with_max_range),
                            result, Tools.formatMileage(activity, item.getMaxRange() * 1000));
                }
            }
        }
        return result;
    }

    /**
     * Sets the spinner colour and moves its resting position down by the theme's action bar
     * height, so the refresh indicator shows below a bar drawn over the content.
     */
    public static void initializeSwipeRefreshLayout(AbstractWebserviceActivity activity, SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(R.color.accent);
        //Set offset
        TypedValue tv = new TypedValue();
        // resolveAttribute fills tv with the dimension resource behind the theme's action bar
        // size, and the next line converts it to pixels.
        activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int actionBarHeight = activity.getResources().getDimensionPixelSize(tv.resourceId);
        refreshLayout.setProgressViewOffset(false, 0, actionBarHeight);
    }

    /**
     * Looks up a string resource by name at runtime. getIdentifier returns 0 for an unknown name,
     * getString then fails, and any such failure is rethrown as Resources.NotFoundException.
     */
    public static String getStringForResName(AbstractWebserviceActivity activity, String resName) throws Resources.NotFoundException {
        try {
            return activity.getString(activity.getResources().getIdentifier(resName, "string", activity.getPackageName()));
        } catch (Exception e) {
            throw new Resources.NotFoundException();
        }
    }

    /**
     * Title order: the string named by the resource name; if that lookup fails, the literal title;
     * if that is also null, the resource name itself. "Missing title" is used only when neither a
     * title nor a resource name is set.
     */
    public static String getTitleForAdditionalContent(AbstractWebserviceActivity activity, AdditionalContent additionalContent) {
        String title = additionalContent.getTitle();
        String titleResId = additionalContent.getTitleResourceName();

        if (titleResId != null) {
            try {
                title = getStringForResName(activity, titleResId);
            } catch (Resources.NotFoundException ex) {
                if (title == null)
                    title = titleResId;
            }
        } else if (title == null) {
            title = "Missing title";
        }

        return title;
    }

    /**
     * Returns null when the layers.json asset cannot be read, as loadAssetJSONString does.
     */
    public static String loadLayersJSON(AbstractWebserviceActivity activity) {
        return loadAssetJSONString(activity, "layers.json");
    }

    /**
     * The array size is ceiling division, so "abcdefg" with 3 gives 3 chunks, "abc", "def" and
     * "g", and only the last chunk can be shorter. An empty string gives an empty array, and a
     * chunk size of 0 throws ArithmeticException.
     */
    public static String[] splitStringInChunks(String val, final int numberOfCharsPerChunk) {
        char[] vc = val.toCharArray();
        String[] result = new String[(val.length() + numberOfCharsPerChunk - 1)
                / numberOfCharsPerChunk];
        int resultIndexCounter = 0;

        for (int i = 0; i < vc.length; i += numberOfCharsPerChunk) {
            result[resultIndexCounter++] = new String(vc, i,
                    Math.min(numberOfCharsPerChunk, vc.length - i));
        }
        return result;
    }

    /**
     * True only when GeneralTools.areTimesInSameTimezone holds for both the start pair and the end
     * pair of UTC and local times.
     */
    public static boolean isUserInSameTimezoneAsItem(Reservation reservation) {
        return GeneralTools.areTimesInSameTimezone(reservation.getFromUtc(), reservation.getFrom()) &&
                GeneralTools.areTimesInSameTimezone(reservation.getUntilUtc(), reservation.getUntil());
    }

    public static boolean isUserInSameTimezoneAsItem(ReservationOffer reservationOffer) {
        return GeneralTools.areTimesInSameTimezone(reservationOffer.getFromUtc(), reservationOffer.getFrom()) &&
                GeneralTools.areTimesInSameTimezone(reservationOffer.getUntilUtc(), reservationOffer.getUntil());
    }

    /**
     * Rounds down to the last multiple of qUnit minutes and clears seconds and milliseconds, so
     * 10:47:33.250 with qUnit 15 becomes 10:45:00.000. Moving by plusMinutes keeps the hour and
     * the date unchanged.
     */
    public static DateTime roundToQUnit(DateTime dt, int qUnit)
    {
        int cMin = dt.getMinuteOfHour();
        int roundedMin = (((int)Math.floor(cMin/(double)qUnit)) * qUnit);
        DateTime roundedDateTime = dt.plusMinutes(roundedMin - cMin);
        roundedDateTime = roundedDateTime.withSecondOfMinute(0);
        roundedDateTime = roundedDateTime.withMillisOfSecond(0);
        return roundedDateTime;
    }

    public static CharSequence highlight(@NonNull String search, @NonNull String originalText) {
        // ignore case and accents

        String[] queries = search.split("\\s+");

        // Returns the text without spans unless every query word occurs in it, ignoring case, so
        // partial matches are never highlighted.
        if (queries.length == 0 || search.length() == 0 || !matchesAllQueries(originalText, queries)){
            return new SpannableString(originalText);
        }

        // Matching runs on a lowercase copy with accents removed, while spans go onto the original
        // text at the same indexes. Removing combining marks after NFD decomposition usually keeps
        // the length, and the min calls below keep spans within bounds when it does not.
        String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        // highlight all the occurrences of the search text
        Spannable highlighted = new SpannableString(originalText);
        for (String query: queries) {
            query = query.toLowerCase();
            if (query.isEmpty()) {
                // an empty query would match at the same index forever
                continue;
            }
            // A leading space in the search yields an empty first word from split, which the check
            // above skips.
            int start = normalizedText.indexOf(query);
            if (start >= 0) {
                while (start >= 0) {
                    int spanStart = Math.min(start, originalText.length());
                    int spanEnd = Math.min(start + query.length(), originalText.length());
                    highlighted.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The next search starts at the end of the current match, so matches never
                    // overlap; "main st" on "Main Street" makes "Main" and "St" bold.
                    start = normalizedText.indexOf(query, spanEnd);
                }
            }
        }
        return highlighted;
    }

    /**
     * Wraps each element in a Place, keeps those whose body contains every query word, sorts them
     * and returns at most limit results. A null list yields an empty result.
     */
    public static ArrayList<Place> filterAndSortMapElements(ArrayList<MapElement> mapElements, String query, int limit, Location currentLocation){
        final String[] queries = query.split("\\s+");
        ArrayList<Place> places = new ArrayList<>();
        if (mapElements != null){
            for (MapElement mapElement: mapElements){
                Place place = new Place();
                place.mapElement = mapElement;
                places.add(place);
            }
        }
        final MapElementComparator mapElementComparator = new MapElementComparator(currentLocation);
        Iterable<Place> filteredPlaces = Iterables.filter(places, new Predicate<Place>() {
            @Override
            public boolean apply(Place input) {
                return matchesAllQueries(input.getBody().toLowerCase(), queries);
            }
        });
        // Ordering sorts a copy; Iterables.limit then keeps the first limit entries of that order.
        Iterable<Place> iterablePlaces = Iterables.limit(Ordering.from(new Comparator<Place>() {
            @Override
            public int compare(Place place1, Place place2) {
                int match1 = getMatchCodeForPlace(place1, queries);
                int match2 = getMatchCodeForPlace(place2, queries);

                if (match1 != match2){
                    // The arguments are swapped so a higher match code comes first; equal codes
                    // fall back to the location comparator.
                    return Double.compare(match2, match1);
                }

                return mapElementComparator.compare(place1.mapElement, place2.mapElement);
            }
        }).sortedCopy(filteredPlaces), limit);
        return Lists.newArrayList(iterablePlaces);
    }

    /**
     * Scores a place by the first query word its body starts with: 100 for the first word, 99 for
     * the second, and so on; 0 when none fits. With queries "main" and "st", a body starting with
     * "street" scores 99.
     */
    public static int getMatchCodeForPlace(Place place, String[] queries){
        String body = place.getBody().toLowerCase();
        for (int i = 0; i < queries.length; i++){
            if (body.startsWith(queries[i].toLowerCase())){
                return 100-i;
            }
        }
        return 0;
    }

    /**
     * Check to see if the haystack contains all queries.
     */
    public static boolean matchesAllQueries(String haystack, String[] queries){
        // Both sides are lowercased on every pass. An empty query array matches anything, and an
        // empty word always matches because every string contains "".
        for (String query: queries){
            if (!haystack.toLowerCase().contains(query.toLowerCase())){
                return false;
            }
        }
        return true;
    }

    /**
     * Collects location ids in a set, so duplicates collapse. Item elements contribute their
     * representative item's location id, and other elements contribute their own id only when they
     * have a geofence. A null list gives an empty set.
     */
    @NonNull
    public static HashSet<Integer> getAllLocationIdsFromMapElements(List<MapElement> mapElements) {
        HashSet<Integer> locationIds = new HashSet<>();
        if (mapElements == null){
            return locationIds;
        }
        for (MapElement mapElement: mapElements){
            if (mapElement.getType() == MapElementType.Item){
                locationIds.add(mapElement.getRepresentativeItem().getLocationId());
            } else if (mapElement.hasGeoFence()){
                locationIds.add(mapElement.getId());
            }
        }
        return locationIds;
    }

    /**
     * A missing filter accepts every offer. Offers booked by class skip the EV and combustion
     * checks, since no single item is fixed, but the hidden-category check applies to every offer.
     */
    public static boolean doesReservationOfferMatchFilter(MapFilter mapFilter, ReservationOffer reservationOffer){
        if (mapFilter == null){
            // fail-safe
            return true;
        }
        if (!reservationOffer.isClassbooked()) {
            if (!mapFilter.isShowCombustors() && !reservationOffer.getItem().getElectric()){
                return false;
            }
            if (!mapFilter.isShowEVs() && reservationOffer.getItem().getElectric()){
                return false;
            }
        }
        if (mapFilter.getHiddenCategories().contains(reservationOffer.getCategory().getId())){
            return false;
        }

        return true;
    }

    /**
     * An empty list has no failing offer, so the result is false.
     */
    public static boolean containsNotMatchingReservationOffers(MapFilter mapFilter, List<ReservationOffer> reservationOffers) {
        return getFirstNotMatchingReservationOffer(mapFilter, reservationOffers) > -1;
    }

    /**
     * Returns the index of the first offer the filter rejects, or -1 when all pass or the list is
     * empty.
     */
    public static int getFirstNotMatchingReservationOffer(MapFilter mapFilter, List<ReservationOffer> reservationOffers){
        for (int i = 0; i < reservationOffers.size(); i++){
            ReservationOffer reservationOffer = reservationOffers.get(i);
            if (!doesReservationOfferMatchFilter(mapFilter, reservationOffer)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Item elements must pass the fuel-level range and the EV or combustion toggle. After that,
     * any element fails only when every one of its categories is hidden, so one visible category
     * is enough. An empty category list fails, because containsAll of an empty list is true. Null
     * categories or a null hidden set pass.
     */
    public static boolean mapElementPartlyMatchesMapFilter(MapElement mapElement, MapFilter mapFilter){
        if (mapElement.getType() == MapElementType.Item){
            if (!doesItemMapElementMatchFuelLevelFilter(mapElement, mapFilter)){
                return false;
            }
            if (mapElement.getRepresentativeItem().getElectric() && !mapFilter.isShowEVs()){
                return false;
            }
            if (!mapElement.getRepresentativeItem().getElectric() && !mapFilter.isShowCombustors()){
                return false;
            }
        }
        if (mapElement.getCategories() != null && mapFilter.getHiddenCategories() != null) {
            return !mapFilter.getHiddenCategories().containsAll(mapElement.getCategories());
        }
        return true;
    }

    /**
     * An item with no reported fuel level always passes; otherwise both bounds are inclusive, so a
     * level of 20 passes a 20 to 100 filter.
     */
    public static boolean doesItemMapElementMatchFuelLevelFilter(MapElement mapElement, MapFilter mapFilter){
        return mapElement.getRepresentativeItem().getFuelLevel() == null ||
                (mapElement.getRepresentativeItem().getFuelLevel() >= mapFilter.getMinFuelLevel() &&
                mapElement.getRepresentativeItem().getFuelLevel() <= mapFilter.getMaxFuelLevel());
    }

    /**
     * Returns the index of the first element that fails mapElementPartlyMatchesMapFilter, or -1
     * when all pass.
     */
    public static int getFirstNotMatchingMapElement(List<MapElement> mapElements, MapFilter mapFilter){
        for (int i = 0; i < mapElements.size(); i++){
            if (!mapElementPartlyMatchesMapFilter(mapElements.get(i), mapFilter)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fixed nine-field label: kind, id, name, latitude, longitude, then location id,
     * name, latitude and longitude. Class offers and items with no trip end position leave the two
     * coordinate fields empty, for example "Class;7;Compact;;;3;Station;52.5;13.4". The offer's
     * location and its position must be non-null.
     */
    public static String getAnalyticsStringForOffer(ReservationOffer reservationOffer) {
        String label = "";
        if (reservationOffer.isClassbooked()) {
            label += "Class" + EVENT_LABEL_VALUE_DELIMITER;
            label += reservationOffer.getCategory().getId() + EVENT_LABEL_VALUE_DELIMITER;
            label += reservationOffer.getCategory().getName() + EVENT_LABEL_VALUE_DELIMITER;
            label += EVENT_LABEL_VALUE_DELIMITER + EVENT_LABEL_VALUE_DELIMITER;
        } else {
            label += "Item" + EVENT_LABEL_VALUE_DELIMITER;
            label += reservationOffer.getItem().getId() + EVENT_LABEL_VALUE_DELIMITER;
            label += reservationOffer.getItem().getName() + EVENT_LABEL_VALUE_DELIMITER;
            if (reservationOffer.getItem().getLatestTripEndPosition() != null) {
                label += reservationOffer.getItem().getLatestTripEndPosition().getLatitude() + EVENT_LABEL_VALUE_DELIMITER;
                label += reservationOffer.getItem().getLatestTripEndPosition().getLongitude() + EVENT_LABEL_VALUE_DELIMITER;
            } else {
                label += EVENT_LABEL_VALUE_DELIMITER + EVENT_LABEL_VALUE_DELIMITER;
            }
        }
        com.zendavio.cocosoftrestapi.entities.Location location = reservationOffer.getLocation();
        label += location.getId() + EVENT_LABEL_VALUE_DELIMITER;
        label += location.getName() + EVENT_LABEL_VALUE_DELIMITER;
        label += location.getPosition().getLatitude() + EVENT_LABEL_VALUE_DELIMITER;
        label += location.getPosition().getLongitude();
        return label;
    }

    /**
     * Hides the plate when the item name already contains it, ignoring case, so name "Van AB-123"
     * with plate "ab-123" returns false. A null name or plate throws NullPointerException.
     */
    public static boolean shouldLicensePlateBeVisible(Item item) {
        String name = item.getName();
        String plate = item.getLicencePlate();
        return !name.toLowerCase().contains(plate.toLowerCase());
    }

    /**
     * Manufacturer string with its first letter uppercased.
     */
    public static String getDeviceBrand() {
        return capitalize(Build.MANUFACTURER);
    }

    /**
     * Model string with its first letter uppercased.
     */
    public static String getDeviceModel() {
        return capitalize(Build.MODEL);
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it; the test is
     * case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes; "" is returned for null or empty input, and a string that
     * already starts uppercase comes back as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads the version name from a string resource, not from the installed package data.
     */
    @NonNull
    public static String getBaseAppVersion(Context context) {
        return context.getString(R.string.base_booking_app_version_name);
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and later keeps the parsing of the single-argument form that
     * older releases use.
     */
    public static Spanned fromHtml(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(message);
        }
    }

    /**
     * Orders offers by the declaration order of their summary check-result type. Both offers must
     * have a summary entry, or compareTo throws NullPointerException.
     */
    public static int compareReservationOffers(ReservationOffer ro1, ReservationOffer ro2) {
        return compareCheckResultTypes(ro1.getCheckResult().get(CheckResult.summary), ro2.getCheckResult().get(CheckResult.summary));
    }

    private static int compareCheckResultTypes(CheckResultType t1, CheckResultType t2) {
        return t1.compareTo(t2);
    }

    public static SpannableStringBuilder highlightWordInString(String haystack, String needle) {
        // needle is compiled as a regular expression, so characters such as "." or "(" act as
        // regex syntax rather than literal text.
        Pattern pattern1 = Pattern.compile(needle);
        Matcher matcher1 = pattern1.matcher(haystack);

        SpannableStringBuilder str = new SpannableStringBuilder(haystack);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        UnderlineSpan underlineSpan = new UnderlineSpan();

        while (matcher1.find()) {
            str.setSpan(boldSpan, matcher1.start(), matcher1.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(underlineSpan, matcher1.start(), matcher1.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return str;
    }

    public static String messageFormat(String message, Object... args) {
        // MessageFormat treats a single quote as the start of a quoted section. Doubling every
        // quote makes apostrophes in resource strings print literally while {0} placeholders still
        // work, so "it's {0}" with "x" gives "it's x". Numeric arguments get locale grouping, so
        // 1234 prints as "1,234" in English.
        String escaped = message.replaceAll("'", "''");
        return MessageFormat.format(escaped, args);
    }

    public static String urlQueryCommand(String url) {
        if (!url.contains("://")) {
            return null;
        }
        int queryIndex = url.length();
        if (url.contains("?")) {
            queryIndex = url.indexOf("?");
        }
        return url.substring(url.indexOf("://") + 3, queryIndex);
    }

    /**
     * A LinkedHashMap keeps the parameters in URL order, and a repeated key keeps the last value.
     * Without a "?" the map is empty.
     */
    public static Map<String, String> splitQuery(String urlString) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        if (urlString == null || !urlString.contains("?")) {
            return query_pairs;
        }
        // The limit -1 keeps a trailing empty part, so "a?" yields an empty query instead of an
        // index error; only the text between the first and second "?" is parsed.
        String query = urlString.split("\\?", -1)[1];
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Parameters without "=" are skipped, so "?b=1&c" yields only b.
            if (idx < 0) {
                continue;
            }
            // Names and values are decoded as UTF-8, and URLDecoder turns "+" into a space and
            // "%20" into a space as well.
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

}
