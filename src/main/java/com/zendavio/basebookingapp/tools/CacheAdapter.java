/*
 * Persists app state across sessions in the Paper key-value store. Profile, selected customer,
 * drivers, reservations, configurations, map settings, layer data, question definitions and
 * similar values each sit under a fixed key in the default book. Geofences and smart-access
 * command results live in separate named books, keyed by location id or reservation id as strings.
 * Some getters return null when nothing is stored, while others substitute an empty collection or
 * a default. Collection updates read the whole stored object, change it and write it back. A
 * shared Gson instance with date adapters is exposed here as well.
 */
package com.zendavio.basebookingapp.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class CacheAdapter {

    /**
     * Gson set up with the project's adapters for java.util.Date and Joda DateTime, handed out
     * through getGson so dates are serialized one way.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter())
            .create();

    /**
     * Keys in the default book. Renaming one leaves data already stored under the old name
     * unreachable.
     */
    private static String PROFILE_KEY = "profile";
    private static String SELECTED_CUSTOMER_KEY = "selected_customer";
    private static String DRIVERS_KEY = "drivers";
    private static String PROVIDER_CONFIG_KEY = "provider_config";
    private static String RESERVATIONS_KEY = "reservations";
    private static String GEO_FENCES_KEY = "geo_fences";
    private static String REQUEST_PARAMETER_KEY = "request_parameter";
    private static final String RUNTIME_CONFIG_KEY = "runtime_config";
    private static final String USE_ANALYTICS_KEY = "use_analytics";
    private static String MAP_LAYOUT_KEY = "mapLayout";
    private static String MAP_FILTER_KEY = "mapFilter";
    private static String LAYER_DATA_KEY = "layer_data";
    private static String QUESTION_DEFINITIONS_KEY = "questionDefinitions";
    private static String LAST_USED_KM_KEY = "lastUsedKM";
    private static String LAT_LNG_ZOOM_KEY = "latLngZoom";
    private static String DEFAULT_DURATION = "default_duration";

    public static Gson getGson() {
        return gson;
    }

    /**
     * Deletes the request parameter, profile, customer, drivers, provider config, reservations,
     * layers and questions, and destroys the geofence book. Runtime config, the analytics flag,
     * map layout and filter, last km, map position, default duration and smart-access results are
     * kept.
     */
    public static void clear(AbstractWebserviceActivity activity) {
        Paper.book().delete(REQUEST_PARAMETER_KEY);
        Paper.book().delete(PROFILE_KEY);
        Paper.book().delete(SELECTED_CUSTOMER_KEY);
        Paper.book().delete(DRIVERS_KEY);
        Paper.book().delete(PROVIDER_CONFIG_KEY);
        Paper.book().delete(RESERVATIONS_KEY);
        Paper.book().delete(LAYER_DATA_KEY);
        Paper.book().delete(QUESTION_DEFINITIONS_KEY);
        removeAllGeoFences(activity);
    }

    /**
     * Returns null when nothing has been stored.
     */
    public static RequestParameter getRequestParameter(AbstractWebserviceActivity activity) {
        return Paper.book().read(REQUEST_PARAMETER_KEY);
    }

    public static void setRequestParameter(AbstractWebserviceActivity activity, RequestParameter requestParameter) {
        Paper.book().write(REQUEST_PARAMETER_KEY, requestParameter);
    }

    public static Profile getProfile(AbstractWebserviceActivity activity) {
        return Paper.book().read(PROFILE_KEY);
    }

    public static void setProfile(AbstractWebserviceActivity activity, Profile profile) {
        Paper.book().write(PROFILE_KEY, profile);
    }

    public static Customer getSelectedCustomer(AbstractWebserviceActivity activity) {
        return Paper.book().read(SELECTED_CUSTOMER_KEY);
    }

    public static void setSelectedCustomer(AbstractWebserviceActivity activity, Customer customer) {
        Paper.book().write(SELECTED_CUSTOMER_KEY, customer);
    }

    public static ProviderConfiguration getProviderConfiguration(AbstractWebserviceActivity activity) {
        return Paper.book().read(PROVIDER_CONFIG_KEY);
    }

    public static void setProviderConfiguration(AbstractWebserviceActivity activity, ProviderConfiguration configuration) {
        Paper.book().write(PROVIDER_CONFIG_KEY, configuration);
    }

    public static void clearReservations(AbstractWebserviceActivity activity) {
        Paper.book().delete(RESERVATIONS_KEY);
    }

    /**
     * Returns an empty list instead of null when nothing is cached, unlike getDrivers, which can
     * return null.
     */
    public static ArrayList<Reservation> getReservations(AbstractWebserviceActivity activity) {
        ArrayList<Reservation> res = Paper.book().read(RESERVATIONS_KEY);
        return res == null ? new ArrayList<>() : res;
    }

    public static void setReservations(AbstractWebserviceActivity activity, ArrayList<Reservation> reservations) {
        Paper.book().write(RESERVATIONS_KEY, reservations);
    }

    public static ArrayList<Driver> getDrivers(AbstractWebserviceActivity activity) {
        return Paper.book().read(DRIVERS_KEY);
    }

    public static void setDrivers(AbstractWebserviceActivity activity, ArrayList<Driver> drivers) {
        Paper.book().write(DRIVERS_KEY, drivers);
    }

    public static RuntimeConfiguration getRuntimeConfiguration(AbstractWebserviceActivity activity) {
        return Paper.book().read(RUNTIME_CONFIG_KEY);
    }

    public static void setRuntimeConfiguration(AbstractWebserviceActivity activity, RuntimeConfiguration runtimeConfiguration) {
        Paper.book().write(RUNTIME_CONFIG_KEY, runtimeConfiguration);
    }

    public static MapLayout getMapLayout(AbstractWebserviceActivity activity) {
        // Falls back to a new MapLayout when none is stored. That default is not written back.
        MapLayout mapLayout = Paper.book().read(MAP_LAYOUT_KEY);
        return mapLayout == null ? new MapLayout() : mapLayout;
    }

    public static void setMapLayout(AbstractWebserviceActivity activity, MapLayout mapLayout) {
        Paper.book().write(MAP_LAYOUT_KEY, mapLayout);
    }

    public static MapFilter getMapFilter() {
        MapFilter mapFilter = Paper.book().read(MAP_FILTER_KEY);
        // Falls back to MapFilter.createDefault() when no filter has been saved.
        return mapFilter == null ? MapFilter.createDefault() : mapFilter;
    }

    public static void setMapFilter(MapFilter mapFilter) {
        Paper.book().write(MAP_FILTER_KEY, mapFilter);
    }

    /**
     * A geofence is identified by the location id of its first feature. An empty feature list
     * throws here.
     */
    private static int getLocationIdFromGeoFence(FeatureCollection geoFence) {
        return geoFence.getFeatures().get(0).getProperties().getLocationId();
    }

    public static void addGeoFences(List<FeatureCollection> geofences) {
        // Each geofence replaces any earlier entry for the same location. For example, location 42
        // is stored under key "42".
        for (FeatureCollection geofence : geofences) {
            Paper.book(GEO_FENCES_KEY).write(String.valueOf(getLocationIdFromGeoFence(geofence)), geofence);
        }
    }

    public static void addGeoFence(AbstractWebserviceActivity activity, FeatureCollection geoFence) {
        Paper.book(GEO_FENCES_KEY).write(String.valueOf(getLocationIdFromGeoFence(geoFence)), geoFence);
    }

    public static void removeAllGeoFences(AbstractWebserviceActivity activity) {
        // destroy removes the whole geofence book, not only known keys.
        Paper.book(GEO_FENCES_KEY).destroy();
    }

    public static boolean containsGeoFence(AbstractWebserviceActivity activity, int locationId) {
        // Presence is tested by reading the full stored FeatureCollection and checking it against
        // null.
        return getGeoFence(activity, locationId) != null;
    }

    public static FeatureCollection getGeoFence(AbstractWebserviceActivity activity, int locationId) {
        return Paper.book(GEO_FENCES_KEY).read(String.valueOf(locationId));
    }

    public static boolean containsAnyGeofences() {
        // True when the geofence book holds at least one key.
        return Paper.book(GEO_FENCES_KEY).getAllKeys().size() > 0;
    }

    public static void addLayerData(AbstractWebserviceActivity activity, LayerData layerData) {
        // Reads the whole stored set, adds to it and rewrites it. An entry equal to one already
        // present, by LayerData's equality, is not added again.
        HashSet<LayerData> layerDataList = getAllLayerData(activity);
        layerDataList.add(layerData);
        setLayerData(activity, layerDataList);
    }

    public static LayerData getLayerData(AbstractWebserviceActivity activity, Layer layer) {
        // Linear scan that returns the first entry whose layer equals the given one, or null. If
        // several entries share a layer, HashSet order decides which one is returned.
        for (LayerData data : getAllLayerData(activity)) {
            if (data.getLayer().equals(layer)) {
                return data;
            }
        }
        return null;
    }

    public static HashSet<LayerData> getAllLayerData(AbstractWebserviceActivity activity) {
        HashSet<LayerData> s = Paper.book().read(LAYER_DATA_KEY);
        return s == null ? new HashSet<LayerData>() : s;
    }

    public static void setLayerData(AbstractWebserviceActivity activity, HashSet<LayerData> layerDataHashSet) {
        Paper.book().write(LAYER_DATA_KEY, layerDataHashSet);
    }

    public static boolean containsQuestionDefinitions(AbstractWebserviceActivity activity, int customerId) {
        try {
            // True only when a list is cached for this customer id, including an empty list.
            ArrayList<QuestionDefinition> questionDefinitions = getAllQuestionDefinitions(activity).get(customerId);
            return questionDefinitions != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    public static HashMap<Integer, ArrayList<QuestionDefinition>> getAllQuestionDefinitions(AbstractWebserviceActivity activity) {
        HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitions = Paper.book().read(QUESTION_DEFINITIONS_KEY);
        return questionDefinitions == null ? new HashMap<Integer, ArrayList<QuestionDefinition>>() : questionDefinitions;
    }

    public static void setAllQuestionDefinitions(AbstractWebserviceActivity activity, HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitions) {
        Paper.book().write(QUESTION_DEFINITIONS_KEY, questionDefinitions);
    }

    public static void addQuestionDefinitions(AbstractWebserviceActivity activity, int customerId, ArrayList<QuestionDefinition> definitions) {
        // Replaces any earlier list for the customer, then rewrites the whole map.
        HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitions = getAllQuestionDefinitions(activity);
        questionDefinitions.put(customerId, definitions);
        setAllQuestionDefinitions(activity, questionDefinitions);
    }

    public static ArrayList<QuestionDefinition> getQuestionDefinitions(AbstractWebserviceActivity activity, int customerId, ArrayList<QuestionAskTime> askTimes) {
        try {
            // When nothing is cached for the customer, iterating the null list throws and the
            // catch returns an empty list. A null askTimes with at least one cached question also
            // ends up there.
            ArrayList<QuestionDefinition> allQuestions = getAllQuestionDefinitions(activity).get(customerId);
            ArrayList<QuestionDefinition> questions = new ArrayList<>();
            for (QuestionDefinition question : allQuestions) {
                // Keeps only the questions whose ask time appears in askTimes.
                if (askTimes.contains(question.getWhenToAsk())) {
                    questions.add(question);
                }
            }
            return questions;
        } catch (NullPointerException e) {
            return new ArrayList<>();
        }
    }

    public static int getLastUsedKM(AbstractWebserviceActivity activity) {
        // Defaults to 0 when no value has been stored.
        return Paper.book().read(LAST_USED_KM_KEY, 0);
    }

    public static void setLastUsedKM(AbstractWebserviceActivity activity, int km) {
        Paper.book().write(LAST_USED_KM_KEY, km);
    }

    public static LatLngZoom getLatLngZoom(AbstractWebserviceActivity activity) {
        return Paper.book().read(LAT_LNG_ZOOM_KEY);
    }

    public static void setLatLngZoom(AbstractWebserviceActivity activity, LatLngZoom latLngZoom) {
        Paper.book().write(LAT_LNG_ZOOM_KEY, latLngZoom);
    }

    public static boolean getUseAnalytics() {
        // Analytics counts as enabled until setUseAnalytics stores false.
        return Paper.book().read(USE_ANALYTICS_KEY, true);
    }

    public static void setUseAnalytics(boolean useAnalytics) {
        Paper.book().write(USE_ANALYTICS_KEY, useAnalytics);
    }

    public static void saveLastSmartAccessCommandResult(int reservationID, SmartAccessCommandResult smartAccessCommandResult) {
        // Only the latest result per reservation is kept, because a later save for the same id
        // overwrites the earlier one.
        Paper.book("smartaccessresults").write(String.valueOf(reservationID), smartAccessCommandResult);
    }

    public static void saveLastSmartAccessCommandResult(Reservation reservation, SmartAccessCommandResult smartAccessCommandResult) {
        saveLastSmartAccessCommandResult(reservation.getId(), smartAccessCommandResult);
    }

    public static SmartAccessCommandResult loadLastSmartAccessCommandResult(int reservationID) {
        // Returns null when no result has been saved for this reservation.
        return Paper.book("smartaccessresults").read(String.valueOf(reservationID), null);
    }

    public static SmartAccessCommandResult loadLastSmartAccessCommandResult(Reservation reservation) {
        return loadLastSmartAccessCommandResult(reservation.getId());
    }

    public static Map<String, SmartAccessCommandResult> getAllSmartAccessCommandResults() {
        Map<String, SmartAccessCommandResult> cachedReservations = new HashMap<>();
        // The resulting map is keyed by the stored reservation id strings, with each value read
        // back from the same book.
        for (String k : Paper.book("smartaccessresults").getAllKeys()) {
            cachedReservations.put(k, Paper.book("smartaccessresults").read(String.valueOf(k), null));
        }
        return cachedReservations;
    }

    public static Period getDefaultDuration() {
        // Period.ZERO is returned when no default duration has been saved.
        return Paper.book().read(DEFAULT_DURATION, Period.ZERO);
    }

    public static void setDefaultDuration(Period duration) {
        Paper.book().write(DEFAULT_DURATION, duration);
    }
}
