/*
 * Map screen of the booking app: it loads bookable map elements for a time window, planned
 * distance, customer and driver, draws them on the map and in a list sheet, and turns taps into
 * reservation requests. A load goes through loadData to either one combined map-model request or
 * separate booking-data, element and price requests, and these end in onMapElementsReady and the
 * price handlers, which also consume ids requested by deep link or arguments. Booking posts a
 * reservation request, fetches offers for the returned request id and either opens BookActivity or
 * lists the offers in the location panel. Search mixes local element matches with ArcGIS
 * suggestions and keeps a persisted history of chosen places. Start, end, booking data, prices and
 * the element list are fields shared by all these paths, while km and the map filter are kept in
 * CacheAdapter.
 */
package com.zendavio.basebookingapp.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.adapter.DriverAdapter;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.configurations.MapConfiguration;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.recyclerviews.map_elements.MapElementAdapter;
import com.zendavio.basebookingapp.recyclerviews.offers.OfferAdapter;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.HistoryEntry;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.MakeReservationCallback;
import com.zendavio.basebookingapp.tools.MapElementComparator;
import com.zendavio.basebookingapp.tools.MapElementRenderer;
import com.zendavio.basebookingapp.tools.MapFilter;
import com.zendavio.basebookingapp.tools.Place;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesRequest;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesResult;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesResultCandidate;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestionsRequest;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestionsResult;
import com.zendavio.basebookingapp.views.ReservationTimeView;
import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.entities.c2_28.MapViewModel;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.CustomerType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.WarningLevelEnum;
import com.zendavio.cocosoftrestapi.requests.GetBookingData;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetMapElements;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.c2_25.GetEstimates;
import com.zendavio.cocosoftrestapi.requests.c2_28.GetMapViewModel;
import com.zendavio.cocosoftrestapi.session.Login;

import io.apptik.widget.MultiSlider;
import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Acts as its own MakeReservationCallback: the booking FAB passes this fragment, so offers for a
 * direct booking arrive in onMakeReservationSuccessful, while the location panel passes a separate
 * callback that lists the offers instead of opening them.
 */
public class MapFragment extends AbstractMapFragment implements MakeReservationCallback {

    /**
     * Bundle key under which a trial-mode tap stores the tapped element id; after login,
     * onMapElementsReady looks the id up in the reloaded elements and runs that element's FAB
     * action again.
     */
    public static final String KEY_LAST_SELECTED_MAP_ELEMENT_ID = "lastSelectedMapElementId";
    /**
     * Number of history places offered when the search query is empty; the persisted history
     * itself holds up to SUGGESTIONS_HISTORY_SIZE entries.
     */
    public static final int HISTORY_SUGGESTIONS_COUNT = 4;
    /**
     * Request code for BookingParametersActivity; an OK result carries new start, end and km,
     * which onActivityResult passes to loadData.
     */
    public final static int REQUEST_NEW_BOOKING_PARAMETERS = 1234;
    /**
     * Request code for BookActivity; onActivityResult shows an info message and reloads when it
     * returns RESULT_OFFER_NOT_AVAILABLE.
     */
    private final static int REQUEST_OPEN_OFFER = 1020;
    /**
     * Upper bound on persisted search history entries; addPlaceToHistory keeps the newest ones, so
     * adding a place to a full history of 30 drops the oldest entry.
     */
    public static final int SUGGESTIONS_HISTORY_SIZE = 30;

    private ProgressBar offersProgressBar;
    private TextView offersTextView;
    private RecyclerView offersRecyclerView;
    private RecyclerView mapElementRecyclerView;
    private MapElementAdapter mapElementAdapter;
    private DriverAdapter driverAdapter;
    /**
     * Index of the latest load by element id, used to turn history entries that store only an
     * element id back into elements. It is rebuilt on every load, so history entries for elements
     * missing from the latest load are not offered.
     */
    private SparseArray<MapElement> mapElementSparseArray;
    private ReservationTimeView reservationTimeView;
    private MultiSlider.Thumb minFuelLevelThumb;
    private MultiSlider.Thumb maxFuelLevelThumb;
    private FloatingSearchView floatingSearchView;

    private Spinner spinnerDriver;

    /**
     * Login seen when the view was created; onResume compares it with the current login and
     * rebuilds customer selection and data when it differs.
     */
    private Login lastUsedLogin;
    /**
     * Arguments of the login dialog that succeeded; held until the reload after login finishes so
     * the element tapped before login can be selected again, then set back to null.
     */
    private Bundle loginBundle;


    private View view;
    private View bottomSheetViewFilter;
    private View bottomSheetViewList;
    private FloatingActionButton floatingActionButtonFilter;
    private FloatingActionButton floatingActionButtonMessageOfTheDay;
    private FloatingActionButton floatingActionButtonMyLocation;
    private BottomSheetBehavior mBottomSheetBehaviorFilter;
    private BottomSheetBehavior mBottomSheetBehaviorList;
    /**
     * Each load path fills one of these two: the map view model and GetEstimates fill
     * estimateResult, GetCostEstimates fills costEstimateResult on servers without resource
     * estimates. The info window, list adapter, offers adapter and BookDataWrapper read both.
     */
    private EstimateResult estimateResult;
    private CostEstimateResult costEstimateResult; // deprecated
    /**
     * Last fix from onUpdateLocation; null until the first one arrives, and that first arrival is
     * what can trigger the initial zoom.
     */
    private Location lastLocation;
    /**
     * Elements of the latest load; null before the first load completes, which onMapInitReady,
     * doInitialZoomIfNotDoneYet and onMyLocationClicked use to tell whether data exists yet.
     */
    private ArrayList<MapElement> mapElements;
    private BookingData bookingData;

    /**
     * Current booking window shared by loads, reservation requests and BookDataWrapper; set from
     * the deep link, the arguments, the parameters activity, onReload or the computed defaults in
     * loadDataInitial.
     */
    private Date start;
    private Date end;
    private Spinner spinner_customer;
    private Driver selectedDriver;


    /**
     * Set once the camera has been fitted to the user and the nearest elements, so later location
     * fixes and loads do not move the camera again on their own.
     */
    private boolean hasZoomed = false;
    /**
     * Retry budget for address-candidate lookups: set to 1 before each lookup from a tapped
     * suggestion, so an empty result is retried once before an error is shown.
     */
    private int reloads = 1;
    /**
     * Ids requested by deep link or arguments; they stay pending until a load contains a matching
     * element, then selectElementFromOpenWithParameters or checkForDeepLinkingItemId consumes
     * them.
     */
    private Integer itemIdToBeSelected = null;
    private Integer locationIdToBeSelected = null;
    /**
     * Places built from the persisted history, cached so empty-query suggestions need no storage
     * read; regenerated after each load and after each history write.
     */
    private ArrayList<Place> historySuggestions;
    /**
     * Reason whose text and click handler are currently bound to the warning banner;
     * showWarningView skips rebinding while the reason stays the same.
     */
    private WarningViewReason currentWarningReason = WarningViewReason.none;

    @SuppressLint("SimpleDateFormat")
    public static MapFragment createInstance(Bundle arguments) {
        MapFragment fragment = new MapFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Slides the view up by its own height while fading it out, and sets it GONE once the
     * animation ends so it stops taking layout space.
     */
    private static void hideViewToTop(final View view) {
        view.animate()
                .translationY(0 - view.getHeight())
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Sets VISIBLE before animating back to offset 0 and full alpha, since an animation on a GONE
     * view would not be seen; the end listener sets VISIBLE again in place of the GONE listener
     * used for hiding.
     */
    private static void showViewFromTop(final View view) {
        view.setVisibility(View.VISIBLE);
        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Planned distance is kept in CacheAdapter rather than a field, so it is shared beyond this
     * fragment instance; onMapInitReady treats -1 as no stored value.
     */
    private int getKm(){
        return CacheAdapter.getLastUsedKM(getParent());
    }

    private void setKm(int km) {
        CacheAdapter.setLastUsedKM(getParent(), km);
    }


    /**
     * Reads booking parameters first from a deep link in the activity intent and then from the
     * fragment arguments, so values the bundle yields overwrite those from the link.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ArcGIS base URL is put on the static request field here, before any search can build
        // a suggestion request.
        ARCSuggestionsRequest.baseUrl = getString(R.string.arcgis_base_url);

        Bundle bundle = getArguments();
        String urlString = getParent().getIntent().getStringExtra("url_string");
        // Pattern with a literal Z; link and bundle dates must match it, otherwise parse throws,
        // the exception is printed and the field keeps its earlier value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        // deep linking
        if (urlString != null) {
            // Only the new_reservation command is handled. If splitting the query fails, params
            // stays an empty map, so every get below returns null and each parse fails and is
            // printed without changing the fields.
            if ("new_reservation".equals(Tools.urlQueryCommand(urlString))) {
                Map<String, String> params = new HashMap<>();
                try {
                    params = Tools.splitQuery(urlString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // In free-floating mode the window is computed from now and the hands-on time, so
                // link times and planned distance are not read.
                if (!isFreeFloatingOnly()) {
                    try {
                        start = sdf.parse(params.get("start"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        end = sdf.parse(params.get("end"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        setKm(Integer.parseInt(params.get("plannedDistance")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Item and location ids are read in every mode; an unparsable or missing value
                // leaves the id null so no element is selected for it.
                try {
                    itemIdToBeSelected = Integer.parseInt(params.get("itemId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    locationIdToBeSelected = Integer.parseInt(params.get("locationId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // clear the action
                getParent().getIntent().putExtra("url_string", "");
            }
        }

        // Arguments come after the link. For start and end a missing key makes parse throw, so a
        // link value survives; plannedDistance falls back to the cached km, which keeps it
        // unchanged.
        if (bundle != null) {
            if (!isFreeFloatingOnly()) {
                try {
                    start = sdf.parse(bundle.getString("start"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    end = sdf.parse(bundle.getString("end"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    setKm(bundle.getInt("plannedDistance", CacheAdapter.getLastUsedKM(getParent())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                itemIdToBeSelected = bundle.getInt("itemId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                locationIdToBeSelected = bundle.getInt("locationId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the map layout, wires its controls and applies visibility rules from the
     * configuration and profile; customer selection and search are set up last because they use
     * the view field and spinners found above.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");

        view = inflater.inflate(R.layout.fragment_map, container, false);

        // Remembered so onResume can detect a login change that happened while this fragment was
        // not visible.
        lastUsedLogin = getRequestParameter().getLogin();

        // The superclass's initialize receives the inflated view before this class attaches its
        // own listeners.
        initialize(view);

        // An empty maps key is reported with showError, but the rest of the view is still built.
        if (getString(R.string.maps_api_key).isEmpty()) {
           showError("No maps api key configured!");
        }

        view.findViewById(R.id.map_reservation_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimesClicked(v);
            }
        });

        view.findViewById(R.id.map_button_private).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrivateButtonClicked(view);
            }
        });
        view.findViewById(R.id.map_button_business).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBusinessButtonClicked(view);
            }
        });
        // Each spinner selection passes performReload true, so picking a driver clears the markers
        // and reloads the map.
        spinnerDriver = (Spinner) view.findViewById(R.id.map_spinner_driver);
        driverAdapter = new DriverAdapter(getParent(), new ArrayList<Driver>());
        spinnerDriver.setAdapter(driverAdapter);
        spinnerDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                log("SpinnerDriver onItemSelected: " + position);
                setSelectedDriver(driverAdapter.getItem(position), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        reservationTimeView = (ReservationTimeView) view.findViewById(R.id.map_reservation_time);

        // Computed once here; when neither category nor fuel filtering applies, the filter FAB is
        // hidden and showFABs does not bring it back.
        boolean filterViewVisible = isFilterViewVisible();

        floatingActionButtonFilter = (FloatingActionButton) view.findViewById(R.id.map_fab_filter);
        floatingActionButtonMessageOfTheDay = (FloatingActionButton) view.findViewById(R.id.map_fab_message_of_the_day);
        floatingActionButtonMessageOfTheDay.setVisibility(shouldShowMessageOfTheDay() ? View.VISIBLE : View.GONE);

        if (!filterViewVisible) {
            // hide filter button, if filter view is not needed
            floatingActionButtonFilter.setVisibility(View.GONE);
        }

        initializeFilterBottomSheet();
        initializeListBottomSheet();

        // Free-floating bookings have no window to choose, so the time view is hidden; with
        // exactly one customer holding exactly one driver there is nothing left to pick and the
        // whole control bar is hidden.
        if (isFreeFloatingOnly()) {
            view.findViewById(R.id.map_reservation_time).setVisibility(View.GONE);
            if (getProfile().getCustomers().size() == 1 && getProfile().getCustomers().get(0).getDrivers().size() == 1) {
                view.findViewById(R.id.map_controls_layout).setVisibility(View.GONE);
            }
        }

        floatingActionButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedClusterItem() != null) {
                    deselectSelectedClusterItem(true);
                }
                trackUXEvent(AnalyticsUXAction.map_filter_clicked);
                showFilterBottomSheet();

            }
        });
        floatingActionButtonMyLocation = (FloatingActionButton) view.findViewById(R.id.map_fab_my_location);
        floatingActionButtonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyLocationClicked();
            }
        });
        floatingActionButtonMessageOfTheDay = (FloatingActionButton) view.findViewById(R.id.map_fab_message_of_the_day);
        floatingActionButtonMessageOfTheDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessageOfTheDayClicked();
            }
        });

        // Fixed size tells the RecyclerView that content changes do not alter its own size; the
        // same divider decoration object is added to both lists.
        mapElementRecyclerView = (RecyclerView) view.findViewById(R.id.map_element_list_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getParent());
        mapElementRecyclerView.setLayoutManager(linearLayoutManager);
        mapElementRecyclerView.setHasFixedSize(true);

        offersRecyclerView = (RecyclerView) view.findViewById(R.id.map_element_location_offers_recyclerView);
        offersTextView = (TextView) view.findViewById(R.id.map_element_location_offers_textView);
        // The empty-offers text is bbcode converted to HTML, and LinkMovementMethod makes links
        // inside it tappable.
        offersTextView.setText(Html.fromHtml(com.zendavio.cocosoftrestapi.tools.Tools.bbcode(getString(R.string.offers_no_offers_found))));
        offersTextView.setMovementMethod(LinkMovementMethod.getInstance());
        offersProgressBar = (ProgressBar) view.findViewById(R.id.map_element_location_offers_progressBar);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(mapElementRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mapElementRecyclerView.addItemDecoration(itemDecoration);
        offersRecyclerView.addItemDecoration(itemDecoration);

        // The overdue payment state in the profile chooses the initial banner; each level is
        // null-checked, and when no critical amount exists the message is formatted with an empty
        // amount.
        if (getProfile() != null && getProfile().getOverduePaymentsSummary() != null && getProfile().getOverduePaymentsSummary().getWarningLevelEnum() != null) {
            WarningLevelEnum warningLevel = getProfile().getOverduePaymentsSummary().getWarningLevelEnum() ;
            String amount = "";
            if (getProfile().getOverduePaymentsSummary().getCriticalOverdueAmount() != null) {
                amount = getProfile().getOverduePaymentsSummary().getCriticalOverdueAmount().getText();
            }

            switch (warningLevel) {
                case None:
                    showWarningView(WarningViewReason.none, amount);                    break;
                case WarningOverduePaymentsExist:
                    showWarningView(WarningViewReason.overdueWarning, amount);
                    break;
                case ErrorOverduePaymentsExceedProviderMax:
                    showWarningView(WarningViewReason.overdueError, amount);
                    break;
            }
        }

        // false: building the view must not start a reload; the first data load comes from
        // onMapInitReady.
        initializeCustomerSelection(false);
        initializeSearchView();

        return view;
    }

    /**
     * dist is -1 when no location is known, otherwise Location.distanceTo in metres truncated to
     * int, e.g. 1234.7 becomes 1234, and it goes into the event label with the element.
     */
    public void trackSuggestionMapElementClicked(MapElement mapElement) {
        int dist = -1;
        if (getCurrentLocation() != null) {
            dist = (int) getCurrentLocation().distanceTo(Tools.latLngToLocation(mapElement.getPosition()));
        }
        trackUXEvent(AnalyticsUXAction.search_map_element_selected, getMapElementEventLabelString(mapElement, dist));
    }

    public void trackAddressSuggestionClicked(ARCSuggestion suggestion) {
        trackUXEvent(AnalyticsUXAction.search_address_selected, suggestion.text);
    }


    /**
     * Wires the search bar: typing fetches suggestions, a tapped suggestion moves the camera, rows
     * get icons and highlighting, focus changes toggle the other overlays, and menu entries open
     * the list or the layers. The menu button is tied to MainActivity's drawer, so the parent must
     * be that activity.
     */
    public void initializeSearchView() {
        floatingSearchView = (FloatingSearchView) view.findViewById(R.id.map_floating_search_view);
        floatingSearchView.attachNavigationDrawerToMenuButton(((MainActivity) getParent()).getDrawer());

        floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, final String newQuery) {
                log("onSearchTextChanged");
                // An empty query shows history instead of searching; any other text shows progress
                // and asks for at most 5 places, and publishPlaces or the error listener hides the
                // progress again.
                if (newQuery.length() < 1) {
                    floatingSearchView.swapSuggestions(getNewSearchSuggestions());
                } else {
                    floatingSearchView.showProgress();
                    findPlaces(newQuery, 5);
                }
            }
        });

        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                log("onSuggestionClicked");
                // Element suggestions centre the camera at MAP_ELEMENT_ZOOM and select the element
                // at once; address suggestions need a second request for coordinates, with reloads
                // reset to allow one retry. Either kind is added to the history.
                if (searchSuggestion instanceof Place) {
                    Place place = (Place) searchSuggestion;
                    MapElement mapElement = place.mapElement;
                    if (mapElement != null) {
                        getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(mapElement.getPosition(), MAP_ELEMENT_ZOOM));
                        trackSuggestionMapElementClicked(mapElement);
                        onClusterItemClick(mapElement);
                    } else {
                        reloads = 1;
                        loadAddressCandidates(place);
                    }
                    addPlaceToHistory(place);
                }
            }

            @Override
            public void onSearchAction(String s) {
            }
        });

        floatingSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                // Middle ellipsis keeps both ends of long addresses visible within two lines.
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                textView.setMaxLines(2);
                if (item instanceof Place) {
                    Place place = (Place) item;
                    MapElement mapElement = place.mapElement;
                    // Icon priority: the history icon first, then the element's thumbnail,
                    // otherwise the icon is cleared for a plain address suggestion.
                    if (place.isHistoryEntry) {
                        leftIcon.setImageDrawable(ViewTools.getTintedDrawable(getParent(), R.drawable.ic_info_history, R.color.main_icon));
                    }
                    else if (mapElement != null) {
                        ImageLoaderTools.loadImageForMapElement(getParent(), mapElement, leftIcon, false, ImageSize.smallListThumbnail);
                    }
                    else {
                        leftIcon.setImageBitmap(null);
                    }
                    // Parts of the body matching the current query are highlighted by
                    // Tools.highlight.
                    textView.setText(Tools.highlight(floatingSearchView.getQuery(), item.getBody()));
                }
            }
        });

        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                //show suggestions when search bar gains focus (typically history suggestions)
                trackUXEvent(AnalyticsUXAction.map_search_clicked);
                // Gaining focus shows history suggestions and clears what would compete with the
                // suggestion list: the selected marker, the message FAB and the warning banner.
                floatingSearchView.swapSuggestions(getNewSearchSuggestions());
                deselectSelectedClusterItem(true);
                hideMessageOfTheDayFAB();
                view.findViewById(R.id.map_layout_inactive_customer).setVisibility(View.GONE);
            }

            @Override
            public void onFocusCleared() {
                // Leaving search restores the message FAB and re-shows the banner for the stored
                // reason; the null amount is harmless because the reason is unchanged, so
                // showWarningView returns before it formats anything.
                showMessageOfTheDayFAB();
                floatingSearchView.setSearchBarTitle("");
                showWarningView(currentWarningReason, null);
            }
        });

        floatingSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // The list entry opens the element list sheet, the settings entry opens the
                // layers.
                if(item.getItemId() == R.id.menu_map_search_list) {
                    onListClicked();
                }
                if(item.getItemId() == R.id.menu_map_search_settings) {
                    onLayersClicked();
                }
            }
        });
    }

    /**
     * Builds the empty-query list from the first HISTORY_SUGGESTIONS_COUNT cached history places,
     * e.g. 4 of 12, and sorts them by Place's natural order; the cache is built on first use if no
     * load has filled it yet.
     */
    @NonNull
    public List<Place> getNewSearchSuggestions() {
        if (historySuggestions == null) {
            historySuggestions = generateHistorySearchSuggestions();
        }
        List<Place> suggestions = new ArrayList<>();
        for (int i = 0; i < Math.min(historySuggestions.size(), HISTORY_SUGGESTIONS_COUNT); i++) {
            suggestions.add(i, historySuggestions.get(i));
        }
        Collections.sort(suggestions);
        return suggestions;
    }

    /**
     * Turns persisted history into places: address entries keep their stored suggestion, element
     * entries are resolved through mapElementSparseArray and dropped when the element is not in
     * the latest load or nothing is loaded yet. Each place carries its lastUsed time for the sort.
     */
    @NonNull
    public ArrayList<Place> generateHistorySearchSuggestions() {
        List<HistoryEntry> placesHistory = getPlacesHistory();
        ArrayList<Place>places = new ArrayList<>();
        for (HistoryEntry historyEntry : placesHistory) {
            Place place = null;
            if (historyEntry.arcSuggestion != null) {
                place = new Place(historyEntry.arcSuggestion, true);
            } else {
                if (mapElementSparseArray != null) {
                    MapElement mapElement = mapElementSparseArray.get(historyEntry.mapElementId, null);
                    if (mapElement != null) {
                        place = new Place(mapElement, true);
                    }
                }
            }
            if (place != null) {
                place.lastUsed = historyEntry.lastUsed;
                places.add(place);
            }
        }
        Collections.sort(places);
        return places;
    }

    /**
     * Heights for the offers list in the location panel: full matches the parent, min uses a
     * dimension resource.
     */
    private enum RecyclerViewHeight {full, min}

    /**
     * Finds the list sheet and starts it hidden; showListBottomSheet opens it from the search
     * menu.
     */
    private void initializeListBottomSheet() {

        bottomSheetViewList = view.findViewById(R.id.layout_list_bottom_sheet);
        mBottomSheetBehaviorList = BottomSheetBehavior.from(bottomSheetViewList);
        hideListBottomSheet();
    }

    /**
     * Exceptions are swallowed, so a call before the behaviour exists changes nothing.
     */
    public void hideListBottomSheet() {
        try {
            mBottomSheetBehaviorList.setState(BottomSheetBehavior.STATE_HIDDEN);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * More than seven elements open the sheet fully expanded with a close icon tinted for the
     * theme; otherwise it opens collapsed without a navigation icon. An exception, for instance
     * before the first load while mapElements is null, leaves the sheet as it was.
     */
    public void showListBottomSheet() {
        try {
            if (isCollapsedMapElementListSkipped()) {
                Toolbar toolbar = (Toolbar) view.findViewById(R.id.map_element_list_toolbar);
                boolean isDarkTheme = isDarkTheme();
                Drawable icon;
                if (isDarkTheme) {
                    icon = ViewTools.getTintedDrawable(getParent(), R.drawable.ic_action_close, android.R.color.white);
                } else {
                    icon = ViewTools.getTintedDrawable(getParent(), R.drawable.ic_action_close, android.R.color.black);
                }
                toolbar.setNavigationIcon(icon);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideListBottomSheet();
                    }
                });
                mBottomSheetBehaviorList.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                ((Toolbar) view.findViewById(R.id.map_element_list_toolbar)).setNavigationIcon(null);
                mBottomSheetBehaviorList.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Uses the non-short-circuit &, so both sides are evaluated; the filter FAB and the category
     * label in the info window both follow this result.
     */
    public boolean isFilterViewVisible() {
        return getMapConfiguration().getFilterEnabled() & (isCategoryFilterVisible() || isFilterByFuelLevelVisible());
    }

    /**
     * True only with the feature enabled and a non-empty message in the profile.
     */
    public boolean shouldShowMessageOfTheDay() {
        return getMapConfiguration().getMessageOfTheDayEnabled()
                && getProfile().getMessageOfTheDay() != null
                && getProfile().getMessageOfTheDay().getMessage() != null
                && !getProfile().getMessageOfTheDay().getMessage().isEmpty();
    }

    /**
     * Fuel level filtering applies to free-floating mode only, and only when configured.
     */
    public Boolean isFilterByFuelLevelVisible() {
        return isFreeFloatingOnly() && getMapConfiguration().getFilterByFuelLevelEnabled();
    }

    /**
     * A category filter needs at least two categories, since with one there is nothing to hide
     * selectively.
     */
    public boolean isCategoryFilterVisible() {
        return getMapConfiguration().getFilterByCategoriesEnabled() && getProfile().getCategories() != null && getProfile().getCategories().size() > 1;
    }

    public MapConfiguration getMapConfiguration() {
        return getRuntimeConfiguration().getMapConfiguration();
    }

    /**
     * Builds the filter sheet from the stored MapFilter: a fuel range slider, combustor and EV
     * switches, and one switch per category, each shown only when it applies. Every control change
     * reads the filter again, updates it, stores it with CacheAdapter and calls applyMapFilter, so
     * markers, list and the stored filter change together.
     */
    public void initializeFilterBottomSheet() {

        bottomSheetViewFilter = view.findViewById(R.id.layout_filter_bottom_sheet);

        MapFilter filter = getMapFilter();

        if (isFilterByFuelLevelVisible()) {
            MultiSlider multiSlider = (MultiSlider) view.findViewById(R.id.map_filter_slider_fuel_level);
            // The slider moves in steps of 5, and its two thumbs are rebuilt from the stored
            // minimum and maximum each time the sheet is set up.
            multiSlider.setStep(5);
            multiSlider.clearThumbs();

            minFuelLevelThumb = multiSlider.addThumb(filter.getMinFuelLevel());
            maxFuelLevelThumb = multiSlider.addThumb(filter.getMaxFuelLevel());

            multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    MapFilter filter = getMapFilter();
                    // Thumbs are matched against the stored fields, so the slider's thumb index is
                    // not used.
                    if (thumb.equals(minFuelLevelThumb)) {
                        filter.setMinFuelLevel(value);
                    } else if (thumb.equals(maxFuelLevelThumb)) {
                        filter.setMaxFuelLevel(value);
                    }
                    // Label example: minimum 20 and maximum 80 give "fuellevel min: 20 max: 80".
                    String eventLabel = "fuellevel min: " + filter.getMinFuelLevel() + " max: " + filter.getMaxFuelLevel();
                    trackUXEvent(AnalyticsUXAction.map_filter_changed, eventLabel);
                    CacheAdapter.setMapFilter(filter);
                    applyMapFilter(filter);
                }
            });
        } else {
            view.findViewById(R.id.map_filter_layout_fuel_level).setVisibility(View.GONE);
        }

        if (getProviderConfiguration().isMixedFleet()) {
            paintIconInView(view.findViewById(R.id.map_filter_imageView_combustor));
            paintIconInView(view.findViewById(R.id.map_filter_imageView_ev));

            LinearLayout combustorLayout = (LinearLayout) view.findViewById(R.id.map_filter_layout_combustor);
            final SwitchCompat combustorSwitch = (SwitchCompat) view.findViewById(R.id.map_filter_switch_combustor);

            // A tap anywhere on the row calls performClick on the switch, which toggles it and
            // fires the checked listener below.
            combustorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    combustorSwitch.performClick();
                }
            });

            combustorSwitch.setChecked(filter.isShowCombustors());
            combustorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MapFilter filter = getMapFilter();
                    filter.setShowCombustors(isChecked);
                    CacheAdapter.setMapFilter(filter);
                    applyMapFilter(filter);
                }
            });

            LinearLayout evLayout = (LinearLayout) view.findViewById(R.id.map_filter_layout_ev);
            final SwitchCompat evSwitch = (SwitchCompat) view.findViewById(R.id.map_filter_switch_ev);

            evLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    evSwitch.performClick();
                }
            });
            evSwitch.setChecked(filter.isShowEVs());
            evSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MapFilter filter = getMapFilter();
                    filter.setShowEVs(isChecked);
                    CacheAdapter.setMapFilter(filter);
                    applyMapFilter(filter);
                }
            });
        } else {
            view.findViewById(R.id.map_filter_layout_ev_combustor).setVisibility(View.GONE);
        }


        if (isCategoryFilterVisible()) {

            LinearLayout list = (LinearLayout) view.findViewById(R.id.map_filter_list_categories);
            list.removeAllViews();

            ArrayList<Category> categories = getProfile().getCategories();
            // Categories are listed by name using String.compareTo, which is case-sensitive, so
            // uppercase names sort before lowercase ones.
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category category, Category t) {
                    return category.getName().compareTo(t.getName());
                }
            });

            LayoutInflater layoutInflater = getParent().getLayoutInflater();

            for (final Category category : categories) {
                ViewGroup itemView = (ViewGroup) layoutInflater.inflate(R.layout.list_item_category_switch, list, false);
                ImageView iconImageView = (ImageView) itemView.findViewById(R.id.list_item_category_imageView);
                TextView nameTextView = (TextView) itemView.findViewById(R.id.list_item_category_textView_name);
                ImageView infoImageView = (ImageView) itemView.findViewById(R.id.list_item_category_imageView_info);
                final SwitchCompat switchCompat = (SwitchCompat) itemView.findViewById(R.id.list_item_category_switch);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchCompat.performClick();
                    }
                });
                ImageLoaderTools.loadImageForImageEntity(getParent(), category, iconImageView, false, ImageSize.smallListThumbnail);
                // The info icon appears only for categories with a remark, and opens that remark
                // in a dialog titled with the category name.
                if (category.hasRemark()) {
                    infoImageView.setVisibility(View.VISIBLE);
                    paintIconInView(infoImageView);
                    infoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showInfoDialog(category.getName(), category.getRemark());
                        }
                    });
                } else {
                    infoImageView.setVisibility(View.GONE);
                }
                nameTextView.setText(category.getName());
                // A switch is on when the category id is absent from the hidden set; turning it
                // off adds the id, turning it on removes it.
                switchCompat.setChecked(!filter.getHiddenCategories().contains(category.getId()));

                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        MapFilter filter = getMapFilter();
                        if (isChecked) {
                            filter.getHiddenCategories().remove(category.getId());
                            trackUXEvent(AnalyticsUXAction.map_filter_changed, "show category " + category.getId() + " " + category.getName());
                        } else {
                            filter.getHiddenCategories().add(category.getId());
                            trackUXEvent(AnalyticsUXAction.map_filter_changed, "hide category " + category.getId() + " " + category.getName());
                        }
                        CacheAdapter.setMapFilter(filter);
                        applyMapFilter(filter);
                    }
                });
                list.addView(itemView);
            }
        } else {
            view.findViewById(R.id.map_filter_layout_categories).setVisibility(View.GONE);
        }


        // Automatic peek height sizes the collapsed state; the sheet starts hidden until the
        // filter FAB collapses it into view.
        mBottomSheetBehaviorFilter = BottomSheetBehavior.from(bottomSheetViewFilter);
        mBottomSheetBehaviorFilter.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
        hideFilterBottomSheet();
    }

    /**
     * The filter comes from CacheAdapter on every call rather than from a field of this class.
     */
    @Override
    public MapFilter getMapFilter() {
        return CacheAdapter.getMapFilter();
    }


    /**
     * Pushes the filter to the list adapter and renderer, then restyles the existing markers
     * without reclustering: clusters fade in free-floating mode or get a new icon otherwise, item
     * markers fade, other markers get an icon built with the filter. If the renderer throws, the
     * markers are left as they are.
     */
    public void applyMapFilter(MapFilter filter) {
        if (mapElementAdapter != null) {
            mapElementAdapter.setMapFilter(filter);
        }
        try {
            getMapElementRenderer().setMapFilter(filter);
        } catch (Exception e) {
            return;
        }
        if (getMapElementClusterManager() != null) {
            for (Marker marker : getMapElementClusterManager().getClusterMarkerCollection().getMarkers()) {
                Cluster<MapElement> cluster = getMapElementRenderer().getCluster(marker);
                if (cluster != null) {
                    if (isFreeFloatingOnly()) {
                        float alpha = MapElementRenderer.getAlphaForMapElementCluster(cluster.getItems(), filter);
                        marker.setAlpha(alpha);
                    } else {
                        marker.setIcon(Tools.getDescriptorForCluster(cluster, this));
                    }
                }
            }
            for (Marker marker : getMapElementClusterManager().getMarkerCollection().getMarkers()) {
                MapElement mapElement = getMapElementRenderer().getClusterItem(marker);
                if (mapElement != null) {
                    if (mapElement.getType() == MapElementType.Item) {
                        float alpha = MapElementRenderer.getAlphaForMapElement(mapElement, filter);
                        marker.setAlpha(alpha);
                    } else {
                        marker.setIcon(Tools.getDescriptorForMapElement(mapElement, filter, false, false, getProviderConfiguration().isMixedFleet()));
                    }
                }
            }
        }
    }

    public void showFilterBottomSheet() {
        try {
            mBottomSheetBehaviorFilter.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } catch (Exception e) {
            // ignore
        }
    }

    public void hideFilterBottomSheet() {
        try {
            mBottomSheetBehaviorFilter.setState(BottomSheetBehavior.STATE_HIDDEN);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A finger down outside an open filter or list sheet hides that sheet and consumes the touch,
     * so the tap only closes the sheet and does not reach the map. The filter sheet is checked
     * first, so with both open one tap closes just the filter.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // handling for bottom sheet
            if (mBottomSheetBehaviorFilter.getState() == BottomSheetBehavior.STATE_EXPANDED || mBottomSheetBehaviorFilter.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                // Screen coordinates of the visible sheet, compared with the raw coordinates of
                // the event.
                Rect outRect = new Rect();
                bottomSheetViewFilter.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    mBottomSheetBehaviorFilter.setState(BottomSheetBehavior.STATE_HIDDEN);

                    return true;
                }
            }

            // handling for bottom sheet
            if (mBottomSheetBehaviorList.getState() == BottomSheetBehavior.STATE_EXPANDED || mBottomSheetBehaviorList.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                Rect outRect = new Rect();
                bottomSheetViewList.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    mBottomSheetBehaviorList.setState(BottomSheetBehavior.STATE_HIDDEN);

                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Shows one of four customer pickers by selection mode and refreshes the driver view; with
     * reload true, onReloadClicked runs when the returned flag is true. In privateBusinessSwitch
     * mode the flag is set to true, so a reload follows whenever one is asked for.
     */
    private void initializeCustomerSelection(boolean reload) {
        View layout_customer_selection = view.findViewById(R.id.map_layout_customer_selection);
        View layout_customer_selection_private = view.findViewById(R.id.map_layout_customer_selection_private);
        View layout_customer_selection_business = view.findViewById(R.id.map_layout_customer_selection_business);

        spinner_customer = (Spinner) view.findViewById(R.id.map_spinner_customer);

        boolean customerViewChanged = false;

        switch (getCustomerSelectionMode()) {
            case gone:
                layout_customer_selection.setVisibility(View.GONE);
                layout_customer_selection_private.setVisibility(View.GONE);
                layout_customer_selection_business.setVisibility(View.GONE);
                customerViewChanged = initializeDriverView(getSelectedCustomer());
                break;
            case spinner:
                setupCustomerSpinner(spinner_customer, false, false);
                layout_customer_selection.setVisibility(View.VISIBLE);
                layout_customer_selection_private.setVisibility(View.GONE);
                layout_customer_selection_business.setVisibility(View.GONE);
                layout_customer_selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        spinner_customer.performClick();
                    }
                });
                view.findViewById(R.id.map_seperator_customer).setVisibility(View.VISIBLE);
                customerViewChanged = initializeDriverView(getSelectedCustomer());
                break;
            case privateBusinessSwitch:
                layout_customer_selection.setVisibility(View.GONE);
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
                layout_customer_selection_private.setVisibility(View.VISIBLE);
                layout_customer_selection_business.setVisibility(View.VISIBLE);
                AppCompatButton privateButton = (AppCompatButton) view.findViewById(R.id.map_button_private);
                AppCompatButton businessButton = (AppCompatButton) view.findViewById(R.id.map_button_business);
                // The selected type's button gets the accent colours and the other the background
                // colours, so the pair reads as a toggle.
                if (getSelectedCustomer().getType().equals(CustomerType.Private)) {
                    getParent().colorizeButton(privateButton, getResources().getColor(R.color.accent), getResources().getColor(R.color.button_text));
                    getParent().colorizeButton(businessButton, getResources().getColor(R.color.background), getParent().getTextColorPrimary());
                } else {
                    getParent().colorizeButton(businessButton, getResources().getColor(R.color.accent), getResources().getColor(R.color.button_text));
                    getParent().colorizeButton(privateButton, getResources().getColor(R.color.background), getParent().getTextColorPrimary());
                }
                initializeDriverView(getSelectedCustomer());
                customerViewChanged = true;
                break;
            case activity:
                // hide private and business button
                layout_customer_selection_private.setVisibility(View.GONE);
                layout_customer_selection_business.setVisibility(View.GONE);
                layout_customer_selection.setVisibility(View.VISIBLE);
                // make spinner unclickable
                List<Customer> liste = new ArrayList<>();
                // In activity mode the spinner holds only the selected customer, so it just labels
                // the choice; lifting a finger on it opens BookingParametersActivity, and
                // returning false leaves the touch to the spinner as well.
                if (getSelectedCustomer() != null) {
                    liste.add(getSelectedCustomer());
                    CustomerAdapter customerAdapter = new CustomerAdapter(getParent(), liste, false);
                    spinner_customer.setAdapter(customerAdapter);
                    spinner_customer.setSelection(0);
                }
                spinner_customer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showBookingParametersActivity();
                        }
                        return false;
                    }
                });
                customerViewChanged = initializeDriverView(getSelectedCustomer());
                break;
        }
        if (customerViewChanged && reload) {
            onReloadClicked(null);
        }
    }

    /**
     * none hides the banner; the other reasons choose its text and what tapping it does.
     */
    enum WarningViewReason {none, inactive, overdueWarning, overdueError}

    /**
     * Visibility is set on every call, but text and click handler are rebound only when the reason
     * differs from currentWarningReason. Example: none then overdueWarning binds the message with
     * the amount; a second overdueWarning call only sets visibility and ignores its amount.
     */
    private void showWarningView(WarningViewReason reason, String amount) {
        view.findViewById(R.id.map_layout_inactive_customer).setVisibility(reason != WarningViewReason.none ? View.VISIBLE : View.GONE);
        if (reason == currentWarningReason) {
            return;
        }
        currentWarningReason = reason;
        switch (reason) {
            // Inactive accounts link to the call centre; both overdue levels open the payment
            // management URL when one is configured and do nothing on tap otherwise.
            case inactive:
                ((TextView) view.findViewById(R.id.map_textView_inactive_customer)).setText(Html.fromHtml(com.zendavio.cocosoftrestapi.tools.Tools.bbcode(getString(R.string.map_customer_account_inactive_message))));
                view.findViewById(R.id.map_textView_inactive_customer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCallcenterButtonClicked();
                    }
                });
                break;
              case overdueWarning:
                  // The amount is inserted into the string resource with Tools.messageFormat
                  // before the bbcode is converted to HTML.
                  String message1 = Tools.messageFormat(getString(R.string.overdue_warning), amount);
                  ((TextView) view.findViewById(R.id.map_textView_inactive_customer)).setText(Html.fromHtml(com.zendavio.cocosoftrestapi.tools.Tools.bbcode(message1)));
                  view.findViewById(R.id.map_textView_inactive_customer).setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          String url = getRuntimeConfiguration().getGeneralConfiguration().getProfilePaymentManagementUrl();
                          if (!TextUtils.isEmpty(url)) {
                              getParent().openURLInChromeCustomTab("My Invoices", url);
                          }
                      }
                  });
                  break;
              case overdueError:
                  String message2 = Tools.messageFormat(getString(R.string.overdue_error), amount);
                  ((TextView) view.findViewById(R.id.map_textView_inactive_customer)).setText(Html.fromHtml(com.zendavio.cocosoftrestapi.tools.Tools.bbcode(message2)));
                  view.findViewById(R.id.map_textView_inactive_customer).setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          String url = getRuntimeConfiguration().getGeneralConfiguration().getProfilePaymentManagementUrl();
                          if (!TextUtils.isEmpty(url)) {
                              getParent().openURLInChromeCustomTab("My Invoices", url);
                          }
                      }
                  });
                  break;
          }
    }

    /**
     * Updates the banner, the single-entry customer spinner in activity mode and the driver list
     * for the chosen customer, and may reload.
     */
    @Override
    public void onCustomerSelected(Customer customer) {
        log("onCustomerSelected: " + customer);
        setLastUIAction("onCustomerSelected");
        boolean selectionChanged = setSelectedCustomer(customer);

        // warning view depends on this
        if (customer.getState() != CustomerState.Active) {
            // An inactive customer shows the inactive banner; an active one keeps an overdue
            // reason but drops an inactive one, so switching from an inactive to an active account
            // without overdue state hides the banner.
            showWarningView(WarningViewReason.inactive, "");
        } else {
            showWarningView(currentWarningReason != WarningViewReason.inactive ? currentWarningReason : WarningViewReason.none, "");
        }
        if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
            List<Customer> liste = new ArrayList<>();
            if (getSelectedCustomer() != null) {
                liste.add(getSelectedCustomer());
                CustomerAdapter customerAdapter = new CustomerAdapter(getParent(), liste, false);
                spinner_customer.setAdapter(customerAdapter);
                spinner_customer.setSelection(0);
            }
        }
        initializeDriverViewAndProbablyReload(selectionChanged, customer);
    }

    /**
     * Reloads only when the customer actually changed and initializeDriverView returned true,
     * meaning the driver list was unchanged, had one entry or was absent; the markers are cleared
     * before the reload is started.
     */
    private void initializeDriverViewAndProbablyReload(boolean selectionChanged, Customer customer) {
        boolean driverViewChanged = initializeDriverView(customer);
        if (selectionChanged && driverViewChanged) {
            log("initializeDriverViewAndProbablyReload");
            clearMapElements();
            onReloadClicked(null);
        }
    }

    /**
     * Returns false only when a customer with several drivers brings a list that differs from the
     * adapter's. One driver hides the picker and selects that driver without reload; several show
     * the picker, and an unchanged list keeps the spinner's choice or falls back to the first
     * driver.
     */
    public boolean initializeDriverView(Customer customer) {
        log("initializeDriverView");
        boolean isDriverListTheSame = true;
        if (customer.getDrivers() != null) {
            if (customer.getDrivers().size() == 1) {
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
                setSelectedDriver(customer.getDrivers().get(0), false);
            } else {
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.VISIBLE);
                view.findViewById(R.id.map_layout_driver_selection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        spinnerDriver.performClick();
                    }
                });
                if (driverAdapter.getDrivers().equals(customer.getDrivers())) {
                    // lists are the same
                    if (spinnerDriver.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                        selectedDriver = driverAdapter.getItem(spinnerDriver.getSelectedItemPosition());
                    } else {
                        selectedDriver = driverAdapter.getItem(0);
                    }
                } else {
                    // list of drivers changed
                    isDriverListTheSame = false;
                }
                driverAdapter.setDrivers(customer.getDrivers());
            }
        } else {
            view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
        }
        return isDriverListTheSame;
    }

    /**
     * performReload true clears the markers and reloads; initializeDriverView passes false so
     * setting up a single driver does not start a load.
     */
    private void setSelectedDriver(Driver driver, boolean performReload) {
        log("setSelectedDriver (" + performReload + ")");
        selectedDriver = driver;
        if (performReload) {
            clearMapElements();
            onReloadClicked(null);
        }
    }

    /**
     * Date part from formatDateOnly, followed by the time in the device's 12 or 24 hour setting.
     */
    private void printDateToTextView(Date date, TextView textView) {
        textView.setText(formatDateOnly(date) + " " + DateFormat.getTimeFormat(getParent()).format(date));
    }

    /**
     * Stores window and km, shows progress and queries the server. Servers with a correct map
     * model version get one GetMapViewModel call carrying elements, booking data, estimates and
     * fences; older ones get GetBookingData and GetMapElements queued together, whose answers may
     * arrive in either order. Nothing happens without start, end or a selected customer.
     */
    public void loadData(Date start, Date end, int km) {
        if (start == null || end == null || getSelectedCustomer() == null) {
            return;
        }
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
        log("loadData(start: " + df.format(start) + ", end: " + df.format(end) + ", km: " + km + ")");
        this.start = start;
        this.end = end;
        // km is stored before showDates so getPlannedDistance shows the new value.
        setKm(km);
        setLoading(true);
        showDates(start, end);

        if (getProviderConfiguration().getVersions().hasCorrectMapModelView()) {
            boolean checkGeoFences = CacheAdapter.containsAnyGeofences();
            // Prices are skipped in free-floating mode or when prices are disabled; the distance
            // is sent multiplied by 1000, e.g. 25 becomes 25000, and geofences are checked when
            // any are cached.
            boolean withoutPrices = isFreeFloatingOnly() || !getRuntimeConfiguration().getGeneralConfiguration().getUsePrices();
            addRequestToQueue(new GetMapViewModel(getParent(), getSelectedCustomer(), start, end, km * 1000, false, checkGeoFences, withoutPrices) {

                @Override
                protected void deliverResponse(MapViewModel mapViewModel) {
                    onMapViewModelCompleted(mapViewModel, start, end);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    // On an error the progress bar is hidden and the error goes to onError; no
                    // elements are changed here.
                    MapFragment.this.onError(requestError);
                    MapFragment.this.setLoading(false);
                }
            });
        } else {
            addRequestToQueue(new GetBookingData(getParent(), getSelectedCustomer().getId(), start, end) {
                @Override
                protected void deliverResponse(BookingData bookingData) {
                    onGetBookingDataCompleted(bookingData, start, end, km);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    MapFragment.this.onError(requestError);
                    MapFragment.this.setLoading(false);
                }
            });

            addRequestToQueue(new GetMapElements(getParent(), getSelectedCustomer().getId(), start, end) {
                @Override
                protected void deliverResponse(ListResponse<MapElement> mapItemEntries) {
                    onMapElementsReady(mapItemEntries.getListData(), start, end, true);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    MapFragment.this.onError(requestError);
                    MapFragment.this.setLoading(false);
                }
            });
        }
    }

    /**
     * Booking data is stored before the elements are handled, so the deep-link selection reached
     * from onMapElementsReady can act on this response. Fences in the model are cached and drawn;
     * when the model has none, onMapElementsReady is told to load fences per location.
     */
    private void onMapViewModelCompleted(MapViewModel mapViewModel, Date start, Date end) {
        bookingData = mapViewModel.getBookingData();
        onEstimatesLoaded(mapViewModel.getEstimateResult());
        boolean loadFences = mapViewModel.getGeoFences() == null || mapViewModel.getGeoFences().isEmpty();
        onMapElementsReady(mapViewModel.getMapElements(), start, end, loadFences);
        if (mapViewModel.getGeoFences() != null) {
            CacheAdapter.addGeoFences(mapViewModel.getGeoFences());
            onGeoFencesReady();
        }
    }

    /**
     * The distance line appears only for a positive planned distance, formatted from km times
     * 1000; 0 or no stored km leaves it empty.
     */
    public void showDates(Date start, Date end) {
        reservationTimeView.setFrom(new DateTime(start));
        reservationTimeView.setUntil(new DateTime(end));
        Integer plannedDistance = getPlannedDistance();
        if (plannedDistance != null && plannedDistance > 0) {
            reservationTimeView.setDistance(Tools.formatDistance(getParent(), plannedDistance * 1000));
        } else {
            reservationTimeView.setDistance("");
        }
    }

    /**
     * The progress bar is shown only while the search bar is visible, since the search bar is
     * hidden while an info panel is open; hiding uses INVISIBLE, which keeps the bar's space in
     * the layout.
     */
    @Override
    public void setLoading(boolean loading) {
        View progressBar = view.findViewById(R.id.map_progress_bar);
        if (loading) {
            if (floatingSearchView.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces everything derived from a load: the element list, the id index, the history places,
     * the list adapter and the markers, then handles pending deep-link ids, optional fence loading
     * and a selection left from a login. With duplicate ids the later element wins in the index.
     */
    private void onMapElementsReady(ArrayList<MapElement> mapItems, Date start, Date end, boolean checkGeoFences) {
        clearMapElements();
        setLastReloadDateTime(DateTime.now());

        mapElements = new ArrayList<>();
        mapElements = mapItems;
        mapElementSparseArray = new SparseArray<>();
        for (MapElement mapElement : mapElements) {
            mapElementSparseArray.put(mapElement.getId(), mapElement);
        }

        // History places are rebuilt here because element entries can only be resolved through the
        // new index.
        historySuggestions = generateHistorySearchSuggestions();

        showMapElementsInRecyclerView(mapItems);

        // Zooms only if a location is already known; otherwise the first location fix does it
        // through onUpdateLocation.
        doInitialZoomIfNotDoneYet();

        this.start = start;
        this.end = end;

        setLoading(false);
        showMapElementsOnMap(mapItems);
        selectElementFromOpenWithParameters();
        if (checkGeoFences) {
            loadGeoFences(Tools.getAllLocationIdsFromMapElements(mapElements));
        }
        hideLoginDialog();
        hideProgressDialog();
        // After a trial-mode login the element tapped before login is selected and its FAB action
        // runs again; the bundle is dropped whether or not the element is still in the load.
        if (loginBundle != null && loginBundle.containsKey(KEY_LAST_SELECTED_MAP_ELEMENT_ID)) {
            // if map element was selected before login, select it again
            int mapElementId = loginBundle.getInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID);
            for (MapElement mapElement : mapItems) {
                if (mapElement.getId() == mapElementId) {
                    onClusterItemClick(mapElement);
                    onMapElementFabClicked(mapElement);
                    break;
                }
            }
            loginBundle = null;
        }
    }


    /**
     * Called after map elements, booking data, estimates or cost estimates arrive, because the legacy path gets
     * booking data and elements from separate requests in either order. Nothing happens until
     * bookingData with a default booking type and mapElements both exist. Ids are cleared once
     * used, so later calls do nothing.
     */
    private void selectElementFromOpenWithParameters() {
        if (bookingData != null && bookingData.getDefaultBookingType() != null && mapElements != null) {
            // A found item opens its panel and starts booking, consuming both ids. If it is not
            // found, the item id is dropped when no location id is pending; otherwise it waits
            // while the location is handled below. Example: item 7 absent and location 3 present
            // selects location 3, and the next call books item 7 if found or drops it.
            if (itemIdToBeSelected != null) {
                MapElement mapElement = findMapElementByItemId(itemIdToBeSelected);
                if (mapElement != null) {
                    onMapElementClicked(mapElement);
                    onMapElementFabClicked(mapElement);
                    locationIdToBeSelected = null;
                    itemIdToBeSelected = null;
                }
                if (locationIdToBeSelected == null)
                {
                    itemIdToBeSelected = null;
                }
            }
            // A pending location id is consumed on the first call that reaches here, whether or
            // not a matching location exists.
            if (locationIdToBeSelected != null) {
                MapElement mapElement = findMapElementByLocationId(locationIdToBeSelected);
                if (mapElement != null) {
                    onMapElementClicked(mapElement);
                }
                locationIdToBeSelected = null;
            }
        }
    }

    /**
     * Item elements are matched by their representative item's id, not by the element id.
     */
    private MapElement findMapElementByItemId(Integer itemId) {
        for (MapElement mapElement : mapElements) {
            if (mapElement.getType() == MapElementType.Item) {
                if (mapElement.getRepresentativeItem().getId() == itemId) {
                    return mapElement;
                }
            }
        }
        return null;
    }

    /**
     * Location elements are matched by the element id itself.
     */
    private MapElement findMapElementByLocationId(Integer locationId) {
        for (MapElement mapElement : mapElements) {
            if (mapElement.getType() == MapElementType.Location) {
                if (mapElement.getId() == locationId) {
                    return mapElement;
                }
            }
        }
        return null;
    }

    /**
     * A new adapter is made for each load with the current filter, location and prices; later
     * price and location updates reach it through its setters.
     */
    private void showMapElementsInRecyclerView(ArrayList<MapElement> mapItems) {
        mapElementAdapter = new MapElementAdapter(this, R.layout.list_item_map_element, mapItems, getMapFilter(), getCurrentLocation(), getCostEstimateResult(), getEstimateResult(), getProviderConfiguration().getCurrencySymbol());
        mapElementRecyclerView.setAdapter(mapElementAdapter);
        mBottomSheetBehaviorList.setSkipCollapsed(isCollapsedMapElementListSkipped());
    }

    /**
     * More than seven elements, e.g. 8, make the list sheet skip the collapsed state and open at
     * full height.
     */
    private boolean isCollapsedMapElementListSkipped() {
        return mapElements.size() > 7;
    }

    /**
     * Legacy path: stores booking data, retries the deep-link selection, then requests prices for
     * all booking categories joined by commas, e.g. ids 3, 5 and 9 give "3,5,9". GetEstimates gets
     * the distance times 1000, GetCostEstimates the plain km. Price errors are ignored, so the map
     * simply shows no prices.
     */
    private void onGetBookingDataCompleted(final BookingData bookingData, final Date start, final Date end, final int km) {
        MapFragment.this.bookingData = bookingData;
        selectElementFromOpenWithParameters();
        ArrayList<Integer> list = new ArrayList<>();
        for (Category category : bookingData.getCategories()) {
            list.add(category.getId());
        }
        final String categoryIds = TextUtils.join(",", list);

        if (!isFreeFloatingOnly() && getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {
            if (getProviderConfiguration().getVersions().hasResourceEstimate()) {
                addRequestToQueue(new GetEstimates(getParent(), getSelectedCustomer(), categoryIds, start, end, km * 1000, false) {
                    @Override
                    protected void deliverResponse(EstimateResult estimateResult) {
                        onEstimatesLoaded(estimateResult);
                    }

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                    }
                });
            } else {
                addRequestToQueue(new GetCostEstimates(getParent(), getSelectedCustomer(), categoryIds, start, end, km, false) {
                    @Override
                    protected void deliverResponse(CostEstimateResult costEstimateResult) {
                        onCostEstimatesLoaded(costEstimateResult);
                    }

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                    }
                });
            }
        }
    }

    /**
     * Filled only by GetCostEstimates, on servers without resource estimates.
     */
    @Override
    public CostEstimateResult getCostEstimateResult() {
        return costEstimateResult;
    }


    /**
     * Prices refresh the open info window and the list adapter, then the deep-link selection is
     * retried, since this response may come after both booking data and elements.
     */
    @Deprecated
    private void onCostEstimatesLoaded(CostEstimateResult costEstimateResult) {
        this.costEstimateResult = costEstimateResult;
        updateInfoWindow();
        if (mapElementAdapter != null) {
            mapElementAdapter.setCostEstimates(costEstimateResult);
        }
        selectElementFromOpenWithParameters();
    }

    private void onEstimatesLoaded(EstimateResult estimateResult) {
        this.estimateResult = estimateResult;
        updateInfoWindow();
        if (mapElementAdapter != null) {
            mapElementAdapter.setEstimateResult(estimateResult);
        }
        selectElementFromOpenWithParameters();
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return estimateResult;
    }

    /**
     * Records the UI action name, then builds and posts the reservation request through
     * makeReservation.
     */
    public void onMakeReservationClicked(MapElement mapElement, Date from, Date until, int bookingTypeId, String driverId, MakeReservationCallback makeReservationCallback) {
        setLastUIAction("onMakeReservationClicked");
        makeReservation(mapElement, from, until, bookingTypeId, driverId, makeReservationCallback);
    }

    /**
     * A location's FAB starts walking directions; an item's FAB books. In trial mode the element
     * id goes into the login dialog's arguments so it can be restored after login. Without booking
     * data or a default booking type the tap does nothing. This fragment is the callback, so
     * offers land in onMakeReservationSuccessful.
     */
    @Override
    public void onMapElementFabClicked(MapElement mapElement) {
        if (mapElement.getType() == MapElementType.Location) {
            startDirectionsViaIntent(mapElement.getPosition(), DirectionsMode.walking);
        } else {
            if (isInTrialMode()) {
                int mapElementId = mapElement.getId();
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID, mapElementId);
                showLoginDialog(bundle);
            } else if (bookingData != null && bookingData.getDefaultBookingType() != null) {
                showProgressDialog(R.string.general_please_wait);
                setLastUIAction("onMapElementFabClicked");
                if (selectedDriver != null) {
                    onMakeReservationClicked(mapElement, start, end, bookingData.getDefaultBookingType().getId(), selectedDriver.getId(), this);
                } else {
                    onMakeReservationClicked(mapElement, start, end, bookingData.getDefaultBookingType().getId(), null, this);
                }
            }
        }
    }

    /**
     * Keeps the dialog arguments for onMapElementsReady and rebuilds customer selection with a
     * reload for the new login.
     */
    @Override
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        loginBundle = loginDialogFragment.getArguments();
        deselectSelectedClusterItem(true);
        initializeCustomerSelection(true);
    }


    /**
     * With elements already in memory they are redrawn without a request; fences are refetched
     * only in free-floating mode when some were active, using the first element's location, and
     * otherwise the active set is emptied. Without elements the first load uses the stored window
     * and km, or loadDataInitial when start, end or km (-1) is missing.
     */
    @Override
    protected void onMapInitReady() {
        if (mapElements != null) {
            clearMapElements();
            showDates(start, end);
            // reload fences only if free floating
            if (getActiveGeoFences().size() > 0 && isFreeFloatingOnly() && mapElements.size() > 0) {
                loadGeoFence(mapElements.get(0).getRepresentativeItem().getLocationId());
            } else {
                getActiveGeoFences().clear();
            }
            onMapElementsReady(mapElements, start, end, false);
        } else {
            if (start == null || end == null || getKm() == -1) {
                loadDataInitial();
            } else {
                loadData(start, end, getKm());
                trackBookingParametersAnalyticsEvent(AnalyticsUXAction.booking_parameters_init, start, end, getKm() * 1000);
            }
        }
    }

    /**
     * Free-floating: now to now plus the hands-on minutes with km 0. Otherwise the cached default
     * duration, computed once from the configured standard length if it is zero, is added to now,
     * and both ends are rounded by Tools.roundToQUnit with the minutes per unit.
     */
    private void loadDataInitial() {
        log("loadDataInitial");
        DateTime now = DateTime.now();
        if (isFreeFloatingOnly()) {

            start = now.toDate();
            end = now.plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate();
            setKm(0);
            loadDataForFreeFloating(true);
        } else {
            int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();

            if (CacheAdapter.getDefaultDuration() == Period.ZERO) {
                DateTime startTime = DateTime.now();
                // Interval.toPeriod splits the minutes into fields, e.g. a 90-minute default
                // becomes 1 hour 30 minutes.
                Period defaultDuration = new Interval(startTime, startTime.withPeriodAdded(new Period().withMinutes(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLengthMinutes()), 1)).toPeriod();
                CacheAdapter.setDefaultDuration(defaultDuration);
            }

            DateTime endTime = now.withPeriodAdded(CacheAdapter.getDefaultDuration(), 1);
            start = Tools.roundToQUnit(now, minutesPerUnit).toDate();
            end = Tools.roundToQUnit(endTime, minutesPerUnit).toDate();
            trackBookingParametersAnalyticsEvent(AnalyticsUXAction.booking_parameters_init, start, end, getKm() * 1000);
            loadData(start, end, getKm());
        }
    }

    /**
     * The window runs from now for the hands-on minutes with zero distance; firstTime only chooses
     * between the init and changed analytics actions.
     */
    private void loadDataForFreeFloating(boolean firstTime) {
        DateTime now = DateTime.now();
        DateTime end = now.plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes());
        loadData(now.toDate(), end.toDate(), 0);
        AnalyticsUXAction action = AnalyticsUXAction.booking_parameters_init;
        if (!firstTime) {
            action = AnalyticsUXAction.booking_parameters_changed;
        }
        trackBookingParametersAnalyticsEvent(action, now, end, 0);
    }

    /**
     * Label is start;end;distance with the distance as passed, which callers give as km times 1000
     * or 0.
     */
    private void trackBookingParametersAnalyticsEvent(AnalyticsUXAction action, DateTime from, DateTime end, int km) {
        String eventLabel =
                AnalyticsTools.formatDateForEventLabel(from) + ";" +
                        AnalyticsTools.formatDateForEventLabel(end) + ";" +
                        km;
        trackUXEvent(action, eventLabel);
    }

    /**
     * Same label for java.util.Date values.
     */
    private void trackBookingParametersAnalyticsEvent(AnalyticsUXAction action, Date from, Date end, int km) {
        String eventLabel =
                AnalyticsTools.formatDateForEventLabel(from) + ";" +
                        AnalyticsTools.formatDateForEventLabel(end) + ";" +
                        km;
        trackUXEvent(action, eventLabel);
    }

    /**
     * One available item after filtering shows the direct booking icon; zero or several show the
     * choose icon.
     */
    @Override
    public int getFABImageResForMapElement(MapElement mapElement) {
        if (getNumberOfAvailableItemsFiltered(mapElement) == 1) {
            return R.drawable.ic_floating_action_book_car;
        } else {
            return R.drawable.ic_floating_action_choose_car;
        }
    }

    /**
     * Opens the parameter picker with the current window and km; the result returns through
     * onActivityResult with REQUEST_NEW_BOOKING_PARAMETERS.
     */
    private void showBookingParametersActivity() {
        Intent intent = new Intent(getParent(), BookingParametersActivity.class);
        intent.putExtra(BookingParametersActivity.EXTRA_DATE_START, start);
        intent.putExtra(BookingParametersActivity.EXTRA_DATE_END, end);
        intent.putExtra(BookingParametersActivity.EXTRA_KM, getKm());
        startActivityForResult(intent, REQUEST_NEW_BOOKING_PARAMETERS);
        useSlideUpTransition();
    }


    /**
     * A login that differs from the one seen in onCreateView deselects the marker and rebuilds
     * customer selection with a reload; a null lastUsedLogin skips the check.
     */
    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        if (lastUsedLogin != null) {
            if (!lastUsedLogin.equals(getRequestParameter().getLogin())) {
                lastUsedLogin = getRequestParameter().getLogin();
                deselectSelectedClusterItem(true);
                initializeCustomerSelection(true);
                getParent().onLoginChanged();
            }
        }

    }

    /**
     * Does nothing while offline. Free-floating reloads from now. Otherwise a past start moves the
     * window to now while keeping its length: a two-hour window stays two hours, starting at now
     * rounded to the reservation unit.
     */
    @Override
    public void onReload() {
        log("onReload");
        if (!GeneralTools.isOnline(getParent())) {
            // no request possible while offline
            return;
        }
        if (isFreeFloatingOnly()) {
            loadDataForFreeFloating(false);
        } else {
            if (start == null) {
                start = Tools.roundToQUnit(DateTime.now(), getProviderConfiguration().getReservationParameter().getMinutesPerUnit()).toDate();
            }
            if (start.before(new Date())) {
                Duration duration = new Duration(new DateTime(start), new DateTime(end));
                start = Tools.roundToQUnit(DateTime.now(), getProviderConfiguration().getReservationParameter().getMinutesPerUnit()).toDate();
                end = new DateTime(start).withDurationAdded(duration, 1).toDate();
            }
            loadData(start, end, getKm());
        }
        // Runs after the load is queued, on every online reload.
        getParent().sendAllSmartAccessFinishes();
    }


    /**
     * Deselecting a marker clears fences outside free-floating mode; in free-floating mode all
     * fences are drawn again.
     */
    @Override
    public void onDeselectMarker(ClusterItem clusterItem) {
        if (!isFreeFloatingOnly()) {
            clearGeoFences();
        } else {
            showAllGeofences();
        }
    }

    public void onListClicked() {
        trackUXEvent(AnalyticsUXAction.map_element_list_clicked);
        showListBottomSheet();
    }

    /**
     * Snapshot of window, booking data, both price results, driver id and km, passed to
     * BookActivity with the chosen offer.
     */
    @NonNull
    private BookDataWrapper createBookDataWrapper() {
        return new BookDataWrapper(start, end, bookingData, costEstimateResult, estimateResult, getSelectedDriverIdIfPossible(), getKm());
    }

    private String getSelectedDriverIdIfPossible() {
        if (selectedDriver != null) {
            return selectedDriver.getId();
        } else {
            return null;
        }
    }

    /**
     * Each fix updates list distances and the selected element's distance view; the first fix also
     * tries the initial zoom, which also needs loaded elements, so whichever of the two arrives
     * second triggers it.
     */
    @Override
    public void onUpdateLocation(Location location) {
        boolean firstLocation = lastLocation == null;
        lastLocation = location;
        if (mapElementAdapter != null) {
            mapElementAdapter.setLocation(location);
        }
        fillDistanceView(getSelectedClusterItem());
        if (firstLocation) {
            doInitialZoomIfNotDoneYet();
        }
    }

    private void doInitialZoomIfNotDoneYet() {
        if (!hasZoomed && lastLocation != null && mapElements != null) {
            zoomToMyLocationAndXMapElements();
        }
    }

    /**
     * With elements and a location the button refits the user and the nearest elements; otherwise
     * the superclass handles it.
     */
    @Override
    public void onMyLocationClicked() {
        setLastUIAction("onMyLocationClicked");
        if (mapElements != null && lastLocation != null) {
            zoomToMyLocationAndXMapElements();
        } else {
            super.onMyLocationClicked();
        }
    }


    /**
     * The message is bbcode turned into HTML; the movement method is set after show because the
     * dialog's message view can be found only then, and it makes links in the message tappable.
     */
    public void onMessageOfTheDayClicked() {
        setLastUIAction("onMessageOfTheDayClicked");
        trackUXEvent(AnalyticsUXAction.message_of_the_day_clicked);
        if (shouldShowMessageOfTheDay()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
            builder.setMessage(Html.fromHtml(com.zendavio.cocosoftrestapi.tools.Tools.bbcode(getProfile().getMessageOfTheDay().getMessage())))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.show();

            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Sorts a copy of mapElements with MapElementComparator around the last location, so the
     * list the list adapter arranged keeps its order. Example: with 5 configured offers and 12
     * elements, the bounds cover the user and the first 5. With zero elements it only centres on
     * the user.
     */
    private void zoomToMyLocationAndXMapElements() {
        ArrayList<MapElement> mapElements = new ArrayList<>(this.mapElements);
        Collections.sort(mapElements, new MapElementComparator(lastLocation));
        LatLng myPosition = Tools.locationToLatLng(lastLocation);
        // getMapOffersInExtract caps how many of the nearest elements the bounds include.
        int offers = getMapConfiguration().getMapOffersInExtract();
        int count = Math.min(offers, mapElements.size());
        if (count == 0) {
            hasZoomed = true;
            moveAndZoomToLatLng(myPosition);
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(myPosition);
            // Elements without a position are skipped, so the bounds may cover fewer than count
            // elements.
            for (int index = count - 1; index >= 0; index--) {
                MapElement mapElement = mapElements.get(index);
                if (mapElement.getPosition() != null) {
                    builder.include(mapElement.getPosition());
                }
            }
            hasZoomed = true;
            animateCameraToLatLngBounds(builder.build());
        }

    }

    public void onTimesClicked(View view) {
        setLastUIAction("onTimesClicked");
        showBookingParametersActivity();
    }

    /**
     * Builds a ReservationRequest from a map element or an offer and posts it. Item elements are
     * booked by id; a location becomes an item booking only when it has exactly one available item
     * both filtered and unfiltered, otherwise the location id is sent. Class-booked offers send
     * category plus location. Free-floating ignores the passed dates and books from now for the
     * hands-on minutes.
     */
    public void makeReservation(Object object, Date start, Date until, int bookingTypeId, String driverId, MakeReservationCallback callback) {
        ReservationRequest reservationRequest = new ReservationRequest();

        if (object instanceof MapElement) {
            MapElement mapElement = (MapElement) object;
            if (mapElement.getType() == MapElementType.Item) {
                reservationRequest.setItemId(mapElement.getId());
            } else {
                // only use item id, if the location has exactly one (filtered) available item, otherwise use the location
                if (getNumberOfAvailableItemsFiltered(mapElement) == 1 && mapElement.getNumberOfAvailableItems() == 1) {
                    reservationRequest.setItemId(mapElement.getRepresentativeItem().getId());
                } else {
                    reservationRequest.setLocationId(mapElement.getId());
                }
            }
            reservationRequest.setCityId(mapElement.getCityId());
        } else if (object instanceof ReservationOffer) {
            ReservationOffer offer = (ReservationOffer) object;
            if (offer.isClassbooked()) {
                reservationRequest.setCategoryId(offer.getCategory().getId()).setLocationId(offer.getLocation().getId());
            } else {
                reservationRequest.setItemId(offer.getItem().getId());
            }
            reservationRequest.setCityId(offer.getCity().getId());
        }


        // The selected customer is used regardless of where the request came from, so a customer
        // must be selected here.
        reservationRequest.setCustomerId(getSelectedCustomer().getId());
        if (isFreeFloatingOnly()) {
            reservationRequest
                    .setFrom(new Date())
                    .setUntil(DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate());
        } else {
            reservationRequest.setFrom(start).setUntil(until);
        }
        reservationRequest.setDriverId(driverId);
        reservationRequest.setReservationType(bookingTypeId);

        startReservationRequestRequest(reservationRequest, callback);

    }

    /**
     * Second step: fetches offers for the request id and hands them to the callback; on error only
     * onError runs and the callback is not called.
     */
    public void startGetReservationOffersRequest(int requestId, final MakeReservationCallback makeReservationCallback) {
        addRequestToQueue(new GetReservationOffers(getParent(), requestId) {
            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> offers) {
                makeReservationCallback.onMakeReservationSuccessful(offers.getListData());
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                MapFragment.this.onError(requestError);
            }
        });
    }

    /**
     * First step: posts the request; the answer carries a request id, which starts the offers
     * fetch.
     */
    public void startReservationRequestRequest(ReservationRequest reservationRequest, final MakeReservationCallback makeReservationCallback) {
        addRequestToQueue(new PostReservationRequest(getParent(), reservationRequest) {

            @Override
            public void deliverRequestId(int requestId) {
                startGetReservationOffersRequest(requestId, makeReservationCallback);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                MapFragment.this.onError(requestError);
            }
        });
    }

    /**
     * Splits offers by their summary check. An empty list shows a not-available message. With no
     * available offer, the failing checks of all offers, summary excluded, become error lines
     * joined by newlines; otherwise the available offers go to openOffers.
     */
    @Override
    public void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers) {
        ArrayList<ReservationOffer> availableOffers = new ArrayList<>();
        ArrayList<ReservationOffer> unavailableOffers = new ArrayList<>();

        if (offers.isEmpty()) {
            onOffersEmpty();
        } else {

            // separate offers into available / not available offers
            for (ReservationOffer offer : offers) {
                if (offer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk)) {
                    unavailableOffers.add(offer);
                } else {
                    availableOffers.add(offer);
                }
            }

            if (availableOffers.isEmpty()) {
                setLoading(false);
                hideProgressDialog();

                // A set keeps each failing check once, so two offers failing the same check give
                // one line.
                Set<CheckResult> resultsSet = new HashSet<>();
                for (ReservationOffer offer : unavailableOffers) {
                    resultsSet.addAll(offer.getCheckResultsForCheckResultType(CheckResultType.NotOk));
                }
                resultsSet.remove(CheckResult.summary);

                ArrayList<String> checkResultText = new ArrayList<>();
                for (CheckResult checkResult : resultsSet) {
                    checkResultText.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
                }

                showError(TextUtils.join("\n", checkResultText));
            } else {
                openOffers(availableOffers);
            }
        }
    }

    public void onOffersEmpty() {
        showError(getString(R.string.info_reservation_offer_is_not_available_anymore));

        hideProgressDialog();
    }

    /**
     * One offer opens BookActivity unless its summary is NotOk, in which case its failing checks
     * are shown instead; zero offers or null show a no-item error. With several offers no activity
     * starts and only the progress dialog is closed.
     */
    public void openOffers(ArrayList<ReservationOffer> offers) {
        if (offers != null) {
            if (offers.size() == 1) {
                Intent intent = new Intent(getParent(), BookActivity.class);
                ReservationOffer offer = offers.get(0);
                trackUXEvent(AnalyticsUXAction.map_offer_selected, Tools.getAnalyticsStringForOffer(offer));
                if (offer.getCheckResult().get(CheckResult.summary) == CheckResultType.NotOk) {
                    Set<CheckResult> resultsSet = new HashSet<>();
                    resultsSet.addAll(offer.getCheckResultsForCheckResultType(CheckResultType.NotOk));
                    resultsSet.remove(CheckResult.summary);
                    ArrayList<String> checkResultText = new ArrayList<>();
                    for (CheckResult checkResult : resultsSet) {
                        checkResultText.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
                    }
                    showError(TextUtils.join("\n", checkResultText));
                    return;
                }
                intent.putExtra("reservationOffer", offer);
                intent.putExtra("bookDataWrapper", createBookDataWrapper());

                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            } else if (offers.size() == 0) {
                showError(R.string.error_message_no_item_found);
            }
            hideProgressDialog();

        } else {
            showError(R.string.error_message_no_item_found);
            hideProgressDialog();
        }
    }

    /**
     * Selecting a marker draws the fence of its location.
     */
    @Override
    protected void onMarkerSelected() {
        showGeoFenceForSelectedMapElement();
    }

    @Override
    public void onMenuClicked(View v) {
        ((MainActivity) getParent()).openDrawer();
    }

    /**
     * Booking parameters that come back trigger a reload with the new values. km defaults to 0
     * when absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        if (requestCode == REQUEST_NEW_BOOKING_PARAMETERS && resultCode == Activity.RESULT_OK) {
            setLastReloadDateTime(DateTime.now());
            Date start = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
            Date end = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
            int km = data.getIntExtra(BookingParametersActivity.EXTRA_KM, 0);

            if (start != null && end != null) {
                trackBookingParametersAnalyticsEvent(AnalyticsUXAction.booking_parameters_changed, start, end, km * 1000);
                // In activity mode the spinner is refilled with the current selected customer, as
                // in onCustomerSelected.
                if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
                    List<Customer> liste = new ArrayList<>();
                    if (getSelectedCustomer() != null) {
                        liste.add(getSelectedCustomer());
                        CustomerAdapter customerAdapter = new CustomerAdapter(getParent(), liste, false);
                        spinner_customer.setAdapter(customerAdapter);
                        spinner_customer.setSelection(0);
                    }
                }

                // load drivers when booking parameters activity's result is returned, then reload
                // with the new values
                if (getSelectedCustomer().getDrivers() != null) {
                    initializeDriverView(getSelectedCustomer());
                }
                clearMapElements();
                loadData(start, end, km);

            }
        } else if (requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_OFFER_NOT_AVAILABLE) {
            setLastReloadDateTime(DateTime.now());
            showInfo(R.string.info_reservation_offer_is_not_available_anymore);
            onReloadClicked(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * && binds tighter than ||: outside free-floating mode the selected element's fence is drawn;
     * in free-floating mode it is drawn when a MapElement is selected, and all fences are drawn
     * otherwise.
     */
    @Override
    public void onGeoFencesReady() {
        log("onGeoFencesReady");
        ClusterItem clusterItem = getSelectedClusterItem();
        if (clusterItem != null && clusterItem instanceof MapElement || !isFreeFloatingOnly()) {
            showGeoFenceForSelectedMapElement();
        } else {
            showAllGeofences();
        }
    }

    /**
     * Clears drawn fences, then draws one per location id found in the elements and records each
     * drawn polygon in the activity's fence list.
     */
    public void showAllGeofences() {
        clearGeoFences();
        for (int locationId : Tools.getAllLocationIdsFromMapElements(mapElements)) {
            Polygon polygon = showGeoFenceForLocation(locationId, false);
            if (polygon != null) {
                getParent().getGeoFences().add(polygon);
            }
        }
    }

    /**
     * Timed reloads take the same path as the reload button.
     */
    @Override
    protected void onTimedReload() {
        log("onTimedReload");
        onReloadClicked(null);
    }

    /**
     * @return true, if the back press was handled here
     */
    @Override
    public boolean onBackPressed() {
        try {
            // Back closes one overlay per press in the order search, filter sheet, list sheet;
            // each check is guarded so an exception falls through to the next one and finally to
            // the superclass.
            if (floatingSearchView.isSearchBarFocused()) {
                floatingSearchView.setSearchFocused(false);
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            if (mBottomSheetBehaviorFilter.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideFilterBottomSheet();
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            if (mBottomSheetBehaviorList.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideListBottomSheet();
                return true;
            }
        } catch (Exception e) {
            // ignore
        }

        return super.onBackPressed();
    }

    /**
     * Directions started from this map use walking mode.
     */
    @Override
    protected DirectionsMode getDirectionsMode() {
        return DirectionsMode.walking;
    }

    /**
     * Empty queries are ignored here; the query listener already routes empty text to history.
     */
    private void findPlaces(String query, int maxSuggestions) {
        if (query.length() >= 1) {
            findPlacesWithARCGIS(query, maxSuggestions);
        }
    }

    /**
     * Local element matches come first, and if they already fill maxSuggestions no request is
     * made. Otherwise an ArcGIS suggestion request, given the current location and 20000 when a
     * location is known, fills the free slots, e.g. 3 local matches leave room for 2 suggestions.
     * A failed request only hides the progress.
     */
    private void findPlacesWithARCGIS(final String query, final int maxSuggestions) {
        log("findPlacesWithARCGIS " + query);
        final ArrayList<Place> places = Tools.filterAndSortMapElements(mapElements, query, maxSuggestions, getCurrentLocation());

        if (places.size() == maxSuggestions) {
            publishPlaces(query, places);
            return;
        }

        final Location location = getCurrentLocation();
        if (location != null) {

            ARCSuggestionsRequest request = new ARCSuggestionsRequest(query, Tools.locationToLatLng(location), 20000, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    floatingSearchView.hideProgress();
                }
            }) {
                @Override
                protected void deliverResponse(ARCSuggestionsResult arcSuggestionsResult) {
                    onARCSuggestionsLoaded(arcSuggestionsResult, places, query, maxSuggestions);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);

        } else {
            ARCSuggestionsRequest request = new ARCSuggestionsRequest(query, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    floatingSearchView.hideProgress();
                }
            }) {
                @Override
                protected void deliverResponse(ARCSuggestionsResult arcSuggestionsResult) {
                    onARCSuggestionsLoaded(arcSuggestionsResult, places, query, maxSuggestions);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        }
    }

    /**
     * Suggestions are appended after the local matches until the list reaches maxSuggestions; the
     * rest are dropped.
     */
    private void onARCSuggestionsLoaded(ARCSuggestionsResult arcSuggestionsResult, ArrayList<Place> places, String query, int maxSuggestions) {
        for (ARCSuggestion arcSuggestion : arcSuggestionsResult.suggestions) {
            if (places.size() >= maxSuggestions) {
                break;
            }
            Place place = new Place();
            place.suggestion = arcSuggestion;
            places.add(place);
        }
        publishPlaces(query, places);
    }

    /**
     * Logs the search, marks places that match a stored history entry by element id or equal
     * suggestion so the binder shows the history icon, then swaps the list only while the search
     * bar still has focus, so a late response does not reopen suggestions.
     */
    private void publishPlaces(String query, List<Place> places) {
        getParent().trackSearch(query, "map", places.size());
        if (historySuggestions != null) {
            for (HistoryEntry entry : getPlacesHistory()) {
                for (Place place : places) {
                    if (entry.mapElementId != null && place.mapElement != null && place.mapElement.getId() == entry.mapElementId) {
                        place.isHistoryEntry = true;
                    }
                    if (entry.arcSuggestion != null && place.suggestion != null && place.suggestion.equals(entry.arcSuggestion)) {
                        place.isHistoryEntry = true;
                    }
                }
            }
        }

        if (floatingSearchView.isSearchBarFocused()) {
            floatingSearchView.swapSuggestions(places);
        }
        floatingSearchView.hideProgress();
    }

    /**
     * Resolves an address suggestion to coordinates, passing the location when known; errors only
     * hide the progress.
     */
    private void loadAddressCandidates(final Place place) {
        final Location location = getCurrentLocation();

        if (location == null) {
            ARCAddressCandidatesRequest request = new ARCAddressCandidatesRequest(place.suggestion, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    floatingSearchView.hideProgress();
                }
            }) {
                @Override
                protected void deliverResponse(ARCAddressCandidatesResult result) {
                    onARCAddressCandidateLoaded(result, place);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        } else {
            ARCAddressCandidatesRequest request = new ARCAddressCandidatesRequest(place.suggestion, Tools.locationToLatLng(location), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    floatingSearchView.hideProgress();
                }
            }) {
                @Override
                protected void deliverResponse(ARCAddressCandidatesResult result) {
                    onARCAddressCandidateLoaded(result, place);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        }
    }

    /**
     * With reloads at 1 the first empty answer decrements it to 0 and retries; a second empty
     * answer sees 0, decrements to -1 and shows the error. A hit centres on the point when the
     * extent is not real, and fits the extent otherwise.
     */
    private void onARCAddressCandidateLoaded(ARCAddressCandidatesResult result, Place place) {
        if (result == null || result.getCandidates() == null || result.getCandidates().length == 0) {
            if (reloads-- == 1) {
                loadAddressCandidates(place);
            } else {
                showError("Sorry, place details not found");
            }
            return;
        }

        // Only the first candidate is used.
        ARCAddressCandidatesResultCandidate resultCandidate = result.getCandidates()[0];

        setLastUIAction("placeSelected");
        trackAddressSuggestionClicked(place.suggestion);

        if (!resultCandidate.getExtent().isReal()) {
            LatLng position = resultCandidate.getLocation().toLatLng();
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLng(position));
        } else {
            animateCameraToLatLngBounds(resultCandidate.getExtent().toLatLngBounds());
        }
    }


    /**
     * Passes explicit width and height to newLatLngBounds, falling back to 600 for a non-positive
     * screen size, with 150 padding; any exception is logged to Crashlytics when the activity
     * enables it and otherwise dropped.
     */
    public void animateCameraToLatLngBounds(LatLngBounds latLngBounds) {
        try {
            if (getGoogleMap() != null) {
                Point screenSize = getScreenSize();
                getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, screenSize.x > 0 ? screenSize.x : 600, screenSize.y > 0 ? screenSize.y : 600, 150), ZOOM_ANIMATION_DURATION, null);
            }
        } catch (Exception e) {
            if(getParent().useCrashlytics()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * History is read from the Paper book "history" under the key "history_entries"; an empty list
     * is returned when nothing is stored.
     */
    private ArrayList<HistoryEntry> getPlacesHistory() {
        return Paper.book("history").read("history_entries", new ArrayList<HistoryEntry>());
    }

    /**
     * Stores an element by id or an address by its suggestion, removes an equal entry by
     * HistoryEntry.equals so a reused place is not stored twice, sorts newest first, keeps at most
     * SUGGESTIONS_HISTORY_SIZE entries and writes the list back.
     */
    private void addPlaceToHistory(Place place) {
        List<HistoryEntry> historyEntries = getPlacesHistory();
        HistoryEntry entry = new HistoryEntry();
        if (place.mapElement != null) {
            entry.mapElementId = place.mapElement.getId();
        } else {
            entry.arcSuggestion = place.suggestion;
        }
        entry.lastUsed = DateTime.now();
        historyEntries.remove(entry);
        historyEntries.add(entry);
        Collections.sort(historyEntries, new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry entryA, HistoryEntry entryB) {
                return entryB.lastUsed.compareTo(entryA.lastUsed);
            }
        });
        List<HistoryEntry> reducedHistorySuggestions = historyEntries.size() > SUGGESTIONS_HISTORY_SIZE ? historyEntries.subList(0, Math.min(SUGGESTIONS_HISTORY_SIZE, historyEntries.size())) : historyEntries;
        Paper.book("history").write("history_entries", reducedHistorySuggestions);
        // we need the reload the history right away, otherwise the next search will show outdated search suggestions
        historySuggestions = generateHistorySearchSuggestions();
    }

    /**
     * Fills the location panel, then asks for offers at that location with a progress bar showing.
     * Offers whose item already appears as an item element on the map are removed, e.g. offers for
     * items 4 and 6 with item 4 on the map leave only 6. Without booking data or a default booking
     * type the list is shown empty at once.
     */
    @Override
    public void fillMapElementLocationBottomSheet(MapElement mapElement) {
        super.fillMapElementLocationBottomSheet(mapElement);

        setHeightOfRecyclerView(RecyclerViewHeight.min);
        offersRecyclerView.setVisibility(View.GONE);
        offersProgressBar.setVisibility(View.VISIBLE);
        offersTextView.setVisibility(View.GONE);

        MakeReservationCallback callback = new MakeReservationCallback() {
            @Override
            public void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers) {
                ArrayList<ReservationOffer> filtered = new ArrayList<ReservationOffer>(offers);

                // break stops after the first matching element, so each offer is removed at most
                // once.
                List<MapElement> items = getMapElements(MapElementType.Item);
                for (ReservationOffer offer : offers) {
                    for (MapElement itemMapElement : items) {
                        if (offer.getItem().getId() == itemMapElement.getRepresentativeItem().getId()) {
                            filtered.remove(offer);
                            break;
                        }
                    }
                }

                showFilteredOffers(filtered, mapElement);
            }
        };

        // Pending requests queued under the activity are cancelled before the new offers request
        // starts.
        getVolleySingleton().cancelRequests(getParent());

        if (bookingData == null || bookingData.getDefaultBookingType() == null) {
            showFilteredOffers(new ArrayList<ReservationOffer>(), mapElement);
            return;
        }
        if (selectedDriver != null) {
            onMakeReservationClicked(mapElement, start, end, bookingData.getDefaultBookingType().getId(), selectedDriver.getId(), callback);
        } else {
            onMakeReservationClicked(mapElement, start, end, bookingData.getDefaultBookingType().getId(), null, callback);
        }
    }

    /**
     * Three or more offers get full height, fewer the minimum height; zero swaps the list for the
     * no-offers text. Afterwards a pending deep-link item among the offers is opened.
     */
    public void showFilteredOffers(ArrayList<ReservationOffer> offers, MapElement mapElement) {
        if (offers.size() >= 3) {
            setHeightOfRecyclerView(RecyclerViewHeight.full);
        } else {
            setHeightOfRecyclerView(RecyclerViewHeight.min);
        }


        OfferAdapter adapter = new OfferAdapter(this, R.layout.list_item_offer, offers, getMapFilter(), getCostEstimateResult(), getEstimateResult(), getProviderConfiguration().getCurrencySymbol(), mapElement);
        offersRecyclerView.setAdapter(adapter);
        offersProgressBar.setVisibility(View.GONE);
        if (offers.size() == 0) {
            offersRecyclerView.setVisibility(View.GONE);
            offersTextView.setVisibility(View.VISIBLE);
        } else {
            offersRecyclerView.setVisibility(View.VISIBLE);
            offersTextView.setVisibility(View.GONE);
        }
        checkForDeepLinkingItemId(offers);
    }

    /**
     * The pending item id is consumed whether or not an offer matches, so it can open at most
     * once.
     */
    public void checkForDeepLinkingItemId(ArrayList<ReservationOffer> offers) {
        // select item from open by link
        if (itemIdToBeSelected != null) {
            for (ReservationOffer offer : offers) {
                if (offer.getItem().getId() == itemIdToBeSelected) {
                    onReservationOfferClicked(offer);
                    break;
                }
            }
            itemIdToBeSelected = null;
        }
    }

    /**
     * A negative stored km, such as -1 for no value, maps to null.
     */
    public Integer getPlannedDistance() {
        return getKm() >= 0 ? getKm() : null;
    }

    /**
     * Changes only the height of the offers list's layout params and applies them again.
     */
    public void setHeightOfRecyclerView(RecyclerViewHeight recyclerViewHeight) {
        ViewGroup.LayoutParams param = offersRecyclerView.getLayoutParams();
        switch (recyclerViewHeight) {
            case full:
                param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case min:
                param.height = (int) getResources().getDimension(R.dimen.map_element_location_recyclerview_min_height);
                break;
        }
        offersRecyclerView.setLayoutParams(param);
    }

    /**
     * Filters the latest elements by type into a new list; it needs a completed load, since
     * mapElements is read directly.
     */
    public List<MapElement> getMapElements(MapElementType mapElementType) {
        ArrayList<MapElement> list = new ArrayList<>();
        for (MapElement mapElement : mapElements) {
            if (mapElement.getType() == mapElementType) {
                list.add(mapElement);
            }
        }
        return list;
    }

    /**
     * An offer tap goes through openOffers as a one-element list, so checks and navigation match
     * the single-offer path.
     */
    @Override
    public void onReservationOfferClicked(ReservationOffer offer) {
        super.onReservationOfferClicked(offer);
        ArrayList<ReservationOffer> offers = new ArrayList<>();
        offers.add(offer);
        openOffers(offers);
    }

    private void hideFloatingSearchView() {
        hideViewToTop(floatingSearchView);
    }

    private void showFloatingSearchView() {
        showViewFromTop(floatingSearchView);
    }

    /**
     * While an info panel is shown the search bar slides away, the FABs hide and progress stops;
     * any exception from these steps is ignored.
     */
    @Override
    public void showMapElementLocationInfo(MapElement mapElement) {
        super.showMapElementLocationInfo(mapElement);
        try {
            hideFloatingSearchView();
            hideFABs();
            setLoading(false);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void showMapElementItemInfo(MapElement mapElement) {
        super.showMapElementItemInfo(mapElement);
        try {
            hideFloatingSearchView();
            setLoading(false);
            hideFABs();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void showLayerElementInfo(LayerElement element) {
        super.showLayerElementInfo(element);
        try {
            hideFloatingSearchView();
            hideFABs();
            setLoading(false);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Closing a panel brings back the FABs and the search bar; any exception is ignored.
     */
    @Override
    public void hideMapElementLocationInfo(MapElement mapElement) {
        super.hideMapElementLocationInfo(mapElement);
        try {
            showFABs();
            showFloatingSearchView();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void hideLayerElementInfo(LayerElement element) {
        super.hideLayerElementInfo(element);
        try {
            showFABs();
            showFloatingSearchView();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void hideMapElementItemInfo(MapElement mapElement) {
        super.hideMapElementItemInfo(mapElement);
        try {
            showFABs();
            showFloatingSearchView();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The filter FAB returns only when filtering applies; the message FAB goes through its own
     * check.
     */
    public void showFABs() {
        if (isFilterViewVisible()) {
            floatingActionButtonFilter.show();
        }
        floatingActionButtonMyLocation.show();
        showMessageOfTheDayFAB();
    }

    /**
     * The message FAB stays hidden while a search query is entered.
     */
    public void showMessageOfTheDayFAB() {
        if (shouldShowMessageOfTheDay() && (floatingSearchView.getQuery().isEmpty())) {
            floatingActionButtonMessageOfTheDay.show();
        }
    }

    public void hideFABs() {
        if (isFilterViewVisible()) {
            floatingActionButtonFilter.hide();
        }
        floatingActionButtonMyLocation.hide();
        hideMessageOfTheDayFAB();
    }

    public void hideMessageOfTheDayFAB() {
        if (shouldShowMessageOfTheDay()) {
            floatingActionButtonMessageOfTheDay.hide();
        }
    }

    /**
     * Binds the info window for an item element: image, title, remark, licence plate, category,
     * fuel level and price. The title is first the element name, then the representative item's
     * name, which is what remains. The price view is hidden and its listener cleared first, so
     * nothing from the previous element stays.
     */
    @Override
    public void fillMapElementInfoWindow(MapElement location) {
        ImageView imageView = (ImageView) view.findViewById(R.id.map_info_window_imageView);
        ImageLoaderTools.loadImageForMapElement(getParent(), location, imageView, false, ImageSize.full);
        TextView textViewTitle = (TextView) view.findViewById(R.id.map_info_window_textView_title);
        textViewTitle.setText(location.getName());
        TextView textViewPrice = (TextView) view.findViewById(R.id.map_info_window_textView_price);
        TextView textViewFuelLevel = (TextView) view.findViewById(R.id.map_info_window_textView_fuel_level);
        View layoutFuelLevel = view.findViewById(R.id.map_info_window_layout_fuel_level);
        textViewPrice.setVisibility(View.GONE);
        textViewPrice.setOnClickListener(null);

        View infoWindowLayoutAddInfo = view.findViewById(R.id.map_info_window_layout_add_info);
        if (infoWindowLayoutAddInfo != null) {
            if (GeneralTools.stringExists(location.getDescription())) {
                infoWindowLayoutAddInfo.setVisibility(View.VISIBLE);
                TextView remarkTextView = (TextView) view.findViewById(R.id.map_info_window_textView_remark);
                GeneralTools.putTextToTextViewInclLinks(remarkTextView, location.getDescription());

                initRemarkLayout(infoWindowLayoutAddInfo, ViewTools.isMarqueed(remarkTextView));
            } else {
                infoWindowLayoutAddInfo.setVisibility(View.GONE);
            }
        }

        Item representativeItem = location.getRepresentativeItem();
        textViewTitle.setText(representativeItem.getName());

        TextView textViewLicencePlate = (TextView) view.findViewById(R.id.map_info_window_textView_licence_plate);
        if (Tools.shouldLicensePlateBeVisible(representativeItem)) {
            textViewLicencePlate.setText(representativeItem.getLicencePlate());
            textViewLicencePlate.setVisibility(View.VISIBLE);
        } else {
            textViewLicencePlate.setVisibility(View.GONE);
        }

        TextView textViewCategoryName = (TextView) view.findViewById(R.id.map_info_window_textView_category_name);

        // The category label follows isFilterViewVisible; an unknown category id leaves the label
        // as it was.
        if (isFilterViewVisible()) {
            Category category = getCategoryById(location.getRepresentativeCategoryId());
            if (category != null) {
                textViewCategoryName.setVisibility(View.VISIBLE);
                textViewCategoryName.setText(category.getName());
            }
        } else {
            textViewCategoryName.setVisibility(View.GONE);
        }

        String fuelLevel = Tools.interpretFuelLevel(getParent(), representativeItem);
        if (fuelLevel != null) {
            layoutFuelLevel.setVisibility(View.VISIBLE);
            ImageView imageViewFuelLevel = (ImageView) view.findViewById(R.id.map_info_window_imageView_fuel_level);
            if (representativeItem.getElectric()) {
                imageViewFuelLevel.setImageResource(R.drawable.ic_info_fuel_level_ev);
            } else {
                imageViewFuelLevel.setImageResource(R.drawable.ic_info_gas);
            }
            textViewFuelLevel.setText(fuelLevel);
        } else {
            layoutFuelLevel.setVisibility(View.GONE);
        }

        CostEstimateResult costEstimateResult = getCostEstimateResult();
        if (costEstimateResult != null) {
            // Both price sources key on the element's first category; when both yield a price, the
            // estimate result is applied second and its text and listener win.
            final CostEstimate costEstimate = costEstimateResult.getEstimateForCategoryId(location.getCategories().get(0));
            if (costEstimate != null) {
                textViewPrice.setVisibility(View.VISIBLE);
                textViewPrice.setText(Tools.formatMoneyAmount(costEstimate.getTotal(), getProviderConfiguration().getCurrencySymbol()));
                if (getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog()) {
                    textViewPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEstimateDialog(costEstimate);
                        }
                    });
                }
            }
        }

        EstimateResult estimateResult = getEstimateResult();
        if (estimateResult != null) {
            final PriceInfo priceInfo = estimateResult.getPriceInfoForCategoryId(location.getCategories().get(0));
            if (priceInfo != null) {
                textViewPrice.setVisibility(View.VISIBLE);
                textViewPrice.setText(priceInfo.getPreferredTotalText());
                if (getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog() && priceInfo.getDetails() != null) {
                    textViewPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trackUXEvent(AnalyticsUXAction.price_details_clicked, "estimate");
                            showPriceInfoDialog(priceInfo, getKm() * 1000);
                        }
                    });
                }
            }
        }

    }

    /**
     * Linear search of the profile's categories; null when none matches.
     */
    private Category getCategoryById(Integer id) {
        for (Category category : getProfile().getCategories()) {
            if (category.getId() == id) {
                return category;
            }
        }
        return null;
    }

    public void onPrivateButtonClicked(View view) {
        selectCustomerWithType(CustomerType.Private);
    }

    public void onBusinessButtonClicked(View view) {
        selectCustomerWithType(CustomerType.Business);
    }

    /**
     * Every customer of the type that differs from the current one is selected in turn, so with
     * two such business customers the later one in profile order ends up selected.
     * initializeCustomerSelection reloads only when the selection changed.
     */
    private void selectCustomerWithType(CustomerType type) {
        boolean selectionChanged = false;
        for (Customer customer : getProfile().getCustomers()) {
            if (customer.getType() == type) {
                if (!getSelectedCustomer().equals(customer)) {
                    setSelectedCustomer(customer);
                    selectionChanged = true;
                }
            }
        }
        initializeCustomerSelection(selectionChanged);
    }

    @Override
    public int getMenuItemId() {
        return 100;
    }

    @Override
    public String getName() {
        return "Map";
    }

    @Override
    public boolean inDrive() {
        return false;
    }

    @Override
    protected boolean shouldDisplayMapElementsAsStation() {
        return false;
    }
}
