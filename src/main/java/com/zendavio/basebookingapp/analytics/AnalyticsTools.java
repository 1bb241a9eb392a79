/*
 * Builds the text that analytics events carry: labels for additional content, reservations, layer
 * elements and map elements, plus formatted dates. Each label method collects field values in a
 * fixed order and joins them with ';', so the position of each value is what gives it meaning.
 * Both date methods share one static formatter, and the Joda overload converts to java.util.Date
 * before formatting.
 */
package com.zendavio.basebookingapp.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class AnalyticsTools {

    /**
     * The pattern has no time zone or milliseconds, and this constructor uses the device default
     * locale and time zone, so the same instant can give different text on devices set to
     * different zones.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Joins the resolved title, the enum constant name of the type and the raw value with ';'. A
     * null type throws NullPointerException because name() is called on it.
     */
    public static String getAnalyticsLabelForAdditionalContent(AbstractWebserviceActivity activity, AdditionalContent additionalContent) {
        return (Tools.getTitleForAdditionalContent(activity, additionalContent) + ";" + additionalContent.getType().name() + ";" + additionalContent.getValue());
    }

    @NonNull
    public static String getReservationIdLabel(Reservation reservation) {
        return "reservationId: " + reservation.getId();
    }

    /**
     * Fields in order are name, layer id, latitude, longitude, the passed-in count and the image
     * URL. String.valueOf turns a null name or URL into the text "null", but the position itself
     * must be non-null.
     */
    public static String getLayerElementEventLabelString(LayerElement layerElement, int numberOfAvailableItems) {
        ArrayList<String> strings = new ArrayList <>();
        strings.add(String.valueOf(layerElement.getName()));
        strings.add(String.valueOf(layerElement.getLayerId()));
        strings.add(String.valueOf(layerElement.getPosition().latitude));
        strings.add(String.valueOf(layerElement.getPosition().longitude));
        strings.add(String.valueOf(numberOfAvailableItems));
        strings.add(String.valueOf(layerElement.getImageUrl()));

        return TextUtils.join(";", strings);
    }

    /**
     * Fields in order are type, id, name, latitude, longitude, the passed-in count, one
     * type-dependent slot and a 500 by 500 image URL, which gives eight values joined with seven
     * semicolons.
     */
    public static String getMapElementEventLabelString(MapElement mapElement, int numberOfAvailableItems, String baseUrl) {
        ArrayList <String> strings = new ArrayList <>();
        MapElementType elementType = mapElement.getType();
        strings.add(String.valueOf(elementType));
        strings.add(String.valueOf(mapElement.getId()));
        //noinspection ConstantConditions
        strings.add(mapElement.getName());
        strings.add(String.valueOf(mapElement.getPosition().latitude));
        strings.add(String.valueOf(mapElement.getPosition().longitude));
        strings.add(String.valueOf(numberOfAvailableItems));
        // For Item elements this slot holds the representative item's fuel level, or -1 when it is
        // unknown. For other types it holds the element's own available-item count, so the first
        // field tells you how to read this slot.
        if (elementType == MapElementType.Item) {
            Integer fuelLevel = mapElement.getRepresentativeItem().getFuelLevel();
            if (fuelLevel != null) {
                strings.add(String.valueOf(fuelLevel));
            } else {
                strings.add(String.valueOf(-1));
            }
        } else {
            strings.add(String.valueOf(mapElement.getNumberOfAvailableItems()));
        }
        strings.add(ImageLoaderTools.createImageUrl(baseUrl, mapElement, 500, 500));

        return TextUtils.join(";", strings);
    }

    public static String formatDateForEventLabel(Date date) {
        return simpleDateFormat.format(date);
    }

    /**
     * toDate keeps only the instant, so the output follows the formatter's default zone and not
     * the zone stored in the DateTime.
     */
    public static String formatDateForEventLabel(DateTime date) {
        return formatDateForEventLabel(date.toDate());
    }

}
