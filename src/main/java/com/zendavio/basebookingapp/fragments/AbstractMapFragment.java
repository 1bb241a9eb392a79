/*
 * Runs a Google Maps screen for a booking fragment. It hosts a MapView, forwards the fragment
 * lifecycle to it, and once the map is ready it restores the cached camera, applies the stored map
 * type and traffic setting, and sets up marker clustering. Map elements come in through
 * showMapElementsOnMap and go into one ClusterManager. Each layer gets its own ClusterManager and
 * renderer keyed by layer id, filled from the cache or, failing that, from a queued network
 * request started on a worker thread. Marker taps fan out through onMarkerClick to these managers,
 * which set the single shared selectedClusterItem, repaint its icon and open one of three detail
 * bottom sheets, while a fourth sheet holds the map settings. initialize stores the root view and
 * requests the map, so onMapReady always runs after it; subclasses supply the abstract hooks for
 * reloading, menus and selection.
 */
package com.zendavio.basebookingapp.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractLocationListenerActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsCategory;
import com.zendavio.basebookingapp.analytics.AnalyticsMapAction;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.layers.GetLayerDataRequest;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.layers.LayerElementRenderer;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.LatLngZoom;
import com.zendavio.basebookingapp.tools.MapElementRenderer;
import com.zendavio.basebookingapp.tools.MapFilter;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * A fragment with a Google Map.
 */
public abstract class AbstractMapFragment extends AbstractWebserviceFragment
		implements OnMapReadyCallback,
		OnMapClickListener, OnCameraIdleListener, OnMarkerClickListener,
		OnClusterItemClickListener<MapElement>,
		ClusterManager.OnClusterClickListener<MapElement>, OnClickListener {

	/**
	 * Request code checked in onActivityResult; only a RESULT_OK with this code reapplies the
	 * stored layout through layoutMap, and any other result goes to the superclass.
	 */
	public static final int REQUEST_MAP_LAYOUT_SETTINGS = 2345;
	/**
	 * Milliseconds between timed reloads (40000 ms, that is 40 s); onResume also uses it to work
	 * out how long the first run should wait.
	 */
	public static final int RELOAD_PERIOD = 40000;

	/**
	 * Duration in milliseconds for the camera animations used when zooming to a single item or to
	 * the bounds of a cluster.
	 */
	public static final int ZOOM_ANIMATION_DURATION = 300;

	/**
	 * Lowest zoom moveAndZoomToLatLng will animate to. It is a mutable static, so a change applies
	 * to every instance of every subclass.
	 */
	public static float MAP_ELEMENT_ZOOM = 17;
	/**
	 * Reflect the stored MapMode in the settings sheet; their shared listener persists a new
	 * choice and applies it to the map.
	 */
	private RadioButton radioButtonNormal, radioButtonHybrid,
			radioButtonSatellite;
	private SwitchCompat switchTraffic;

	/**
	 * Optional in the layout; when it is absent the map is never requested and googleMap stays
	 * null.
	 */
	private MapView mapView;
	/**
	 * Null until onMapReady; methods that dereference it directly, such as layoutMap and
	 * moveAndZoomToLatLng, must not run earlier.
	 */
	private GoogleMap googleMap;
	/**
	 * Refreshed from the map on every camera idle, so it stays 0 until the camera has settled
	 * once.
	 */
	private float maxZoomLevel;
	/**
	 * Recreated by setupMapElementClusterer, so a renderer or listener attached to an older
	 * instance goes out of use after showMapElementsOnMap.
	 */
	private ClusterManager<MapElement> mapElementClusterManager;

	/**
	 * Layer cluster managers keyed by layer id; showLayerOnMap adds entries and loadAllLayers
	 * empties the map.
	 */
	private SparseArray<ClusterManager<LayerElement>> layerClusterManagerMap;
	/**
	 * Renderers keyed by layer id, used by paintMarkerForClusterItem to find the marker and icon
	 * of a selected layer element.
	 */
	private SparseArray<LayerElementRenderer> layerElementRendererMap;

	private MapElementRenderer mapElementRenderer;
	/**
	 * The one selected item, either a MapElement or a LayerElement; null means nothing is
	 * selected, and while it is set the timed reload is skipped.
	 */
	private ClusterItem selectedClusterItem;
	/**
	 * Layers whose switch is on, seeded from the stored layout's visible layers and then changed
	 * by the switches in the settings sheet.
	 */
	private ArrayList<Layer> checkedLayersList;
	/**
	 * Every LayerData loaded so far, hidden layers included; created on first use and only
	 * appended to on the UI thread.
	 */
	private ArrayList<LayerData> layerDataList;
	/**
	 * A fresh Timer is built in each onResume and cancelled in onPause, because a cancelled Timer
	 * cannot schedule again.
	 */
	private Timer reloadTimer;
	private TimerTask reloadTimerTask;
	/**
	 * Kept from onCreate so initialize can give the MapView its nested saved bundle.
	 */
	private Bundle savedInstanceState;
	/**
	 * The last {@link DateTime} on which the map was reloaded.
	 */
	private DateTime lastReloadDateTime;

	/**
	 * The camera position at the moment the camera last became idle.
	 */
	private CameraPosition lastCameraPosition;

	/**
	 * Polygons drawn by showGeoFenceForLocation; clearGeoFences removes them from the map and
	 * empties the list.
	 */
	private List<Polygon> activeGeoFences = new ArrayList<>();

	/**
	 * Root passed to initialize; every findViewById in this class searches below it.
	 */
	private View view;
	/**
	 * Map controls; when no detail sheet is open, correctMapPadding measures the map's bottom
	 * padding against this view's top edge.
	 */
	private View controlsLayout;

	//Map settings BottomSheet
	private View bottomSheetViewMapSettings;
	/**
	 * Settings sheet behaviour; dispatchTouchEvent hides it when a touch lands outside the sheet
	 * while it is expanded.
	 */
	private BottomSheetBehavior<View> mBottomSheetBehaviorMapSettings;

	//Map element item info BottomSheet
	private View bottomSheetViewMapElementItem;
	/**
	 * Sheet for MapElements of type Item.
	 */
	private BottomSheetBehavior<View> mBottomSheetBehaviorMapElementItem;

	//Map element location info BottomSheet
	private View bottomSheetViewMapElementLocation;
	/**
	 * Sheet for MapElements of any type other than Item; unlike the other sheets it uses a fixed
	 * peek height and opens collapsed.
	 */
	private BottomSheetBehavior<View> mBottomSheetBehaviorMapElementLocation;

	//Layer element info BottomSheet
	private BottomSheetBehavior<View> mBottomSheetBehaviorLayerElement;
	/**
	 * Sheet for a selected LayerElement.
	 */
	private View bottomSheetViewLayerElement;

	//Info FABs
	private FloatingActionButton fabMapElementItem, fabLayerElement, fabMapElementLocation;

	/**
	 * Returns whichever instance setupMapElementClusterer created last, so callers should not keep
	 * the reference across showMapElementsOnMap calls.
	 */
	public ClusterManager<MapElement> getMapElementClusterManager() {
		return mapElementClusterManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before super.onCreate so the bundle is there for initialize, which reads it when
		// it creates the MapView.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Must be called with a root view holding every map id used below; the info-window image, the
	 * FABs and the bottom sheets are used without null checks.
	 */
	public void initialize(View parentView) {
		this.view = parentView;

		controlsLayout = view.findViewById(R.id.map_controls_layout);
		mapView = view.findViewById(R.id.map_mapView);
		// Only a present MapView is created and asked for the map, and onMapReady arrives later as
		// its callback.
		if (mapView != null) {
			Bundle mapViewSaveState = null;
			if (savedInstanceState != null) {
				mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
			}
			// The MapView needs onCreate forwarded before use; its nested bundle is stored by
			// onSaveInstanceState under the same key read just above.
			mapView.onCreate(mapViewSaveState);
			mapView.getMapAsync(this);
		}

		// Marking now as the last reload makes the first onResume wait a full period instead of
		// reloading at once.
		setLastReloadDateTime(DateTime.now());

		// Created here rather than at declaration, so layer methods must not run before
		// initialize.
		layerClusterManagerMap = new SparseArray<>();
		layerElementRendererMap = new SparseArray<>();

		paintIconInView(view.findViewById(R.id.map_info_window_imageView_distance));
		paintIconInView(view.findViewById(R.id.map_info_window_imageView_fuel_level));
		paintIconInView(view.findViewById(R.id.map_info_window_imageView_remark));
		paintIconInView(view.findViewById(R.id.map_element_location_imageView_distance));
		paintIconInView(view.findViewById(R.id.map_layer_info_window_imageView_distance));

		// The layers and my-location buttons are optional; when present they go to onClick, which
		// dispatches by view id.
		View imageViewLayers = view.findViewById(R.id.map_imageView_layers);

		if (imageViewLayers != null){
			imageViewLayers.setOnClickListener(this);
			paintIconInView(imageViewLayers);
		}

		View imageViewMyLocation = view.findViewById(R.id.map_imageView_myLocation);

		if (imageViewMyLocation != null){
			imageViewMyLocation.setOnClickListener(this);
			paintIconInView(imageViewMyLocation);
		}

		// Reload and menu buttons are only wired up in drive mode; setLoading also touches the
		// reload views only in that mode.
		if (inDrive()){
			View imageViewReload = view.findViewById(R.id.map_imageView_reload);
			imageViewReload.setOnClickListener(this);
			paintIconInView(imageViewReload);

			View imageViewMenu = view.findViewById(R.id.map_imageView_menu);
			imageViewMenu.setOnClickListener(this);
			paintIconInView(imageViewMenu);
		}

		// Each sheet is configured and set hidden here, before any marker can be selected.
		initializeMapSettingsBottomSheet();
		initializeMapElementItemDetailsBottomSheet();
		initializeMapElementLocationDetailsBottomSheet();
		initializeLayerElementDetailsBottomSheet();

		fabMapElementItem = view.findViewById(R.id.map_fab_map_element);
		fabMapElementLocation = view.findViewById(R.id.map_fab_map_element_location);
		fabLayerElement = view.findViewById(R.id.map_fab_layer_element);
		// The FABs start hidden; the sheet callbacks show them once a sheet settles collapsed or
		// expanded.
		fabMapElementItem.hide();
		fabLayerElement.hide();
		fabMapElementLocation.hide();

		paintIconInFAB(fabMapElementItem);
		paintIconInFAB(fabLayerElement);
		paintIconInFAB(fabMapElementLocation);

		fabMapElementItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapElementFabClicked();
			}
		});
		// Tapping the info-window image does the same as the item FAB.
		view.findViewById(R.id.map_info_window_imageView)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMapElementFabClicked();
					}
				});
		// The layer FAB runs the shared handler, which starts directions when the selection is a
		// LayerElement.
		fabLayerElement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLayerElementFabClicked();
			}
		});

		fabMapElementLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapElementLocationFabClicked();
			}
		});
	}

	/**
	 * Acts only when the selection is a MapElement of type Location; other selections leave the
	 * FAB without effect.
	 */
	private void onMapElementLocationFabClicked() {
		if (selectedClusterItem instanceof MapElement &&
				((MapElement) selectedClusterItem).getType() == MapElementType.Location) {
			trackClusterItemEvent(AnalyticsUXAction.fab_clicked_map_element, selectedClusterItem);
			onMapElementFabClicked((MapElement) selectedClusterItem);
		}
	}

	private void initializeMapElementLocationDetailsBottomSheet() {
		bottomSheetViewMapElementLocation = view.findViewById(R.id.layout_map_element_location_details);
		mBottomSheetBehaviorMapElementLocation = BottomSheetBehavior.from(bottomSheetViewMapElementLocation);
		// lastState ignores SETTLING, so a hide that comes from the user's drag (DRAGGING,
		// SETTLING, HIDDEN) clears the selection, while a hide set in code leaves the selection to
		// the caller.
		mBottomSheetBehaviorMapElementLocation.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			int lastState = -1;

			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// Once the sheet is gone, the map padding is measured against the controls again.
				if(newState == BottomSheetBehavior.STATE_HIDDEN){
					if(lastState == BottomSheetBehavior.STATE_DRAGGING) {
						deselectSelectedClusterItem(true);
					}
					correctMapPadding(controlsLayout);
				}

				// Collapsed is the resting state of this sheet: the map is padded above it, the
				// selection is centred in the area left over, and the FAB returns.
				if(newState == BottomSheetBehavior.STATE_COLLAPSED){
					correctMapPadding(bottomSheet);
					zoomToSelectedClusterItem();
					fabMapElementLocation.show();
				}

				// Expanded is handled only when the sheet is shorter than the fragment view,
				// leaving some map to pad and zoom into.
				if(newState == BottomSheetBehavior.STATE_EXPANDED && bottomSheet.getHeight() < view.getHeight()){
					correctMapPadding(bottomSheet);
					zoomToSelectedClusterItem();
					fabMapElementLocation.show();
				}
				// The FAB is hidden while dragging and comes back when the sheet settles collapsed
				// or expanded.
				if(newState == BottomSheetBehavior.STATE_DRAGGING){
					fabMapElementLocation.hide();
				}
				if(newState != BottomSheetBehavior.STATE_SETTLING){
					lastState = newState;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
			}
		});
		// The peek height is the sum of three dimensions: list minimum height, top layout height
		// and top padding. For example 120 + 56 + 8 px gives 184 px, and the cast drops any
		// fraction.
		int peekHeight = (int) (getResources().getDimension(R.dimen.map_element_location_recyclerview_min_height)
				+ getResources().getDimension(R.dimen.map_location_details_top_layout_height)
				+ getResources().getDimension(R.dimen.map_details_top_padding));
		log("PeekHeight = " + peekHeight);
		mBottomSheetBehaviorMapElementLocation.setPeekHeight(peekHeight);
		// Stays hidden until showMapElementLocationInfo collapses it for a selected location.
		mBottomSheetBehaviorMapElementLocation.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	private void initializeLayerElementDetailsBottomSheet() {
		bottomSheetViewLayerElement = view.findViewById(R.id.layout_layer_element_details);
		mBottomSheetBehaviorLayerElement = BottomSheetBehavior.from(bottomSheetViewLayerElement);
		// Same lastState rule as the location sheet: only a hide reached by dragging deselects the
		// item.
		mBottomSheetBehaviorLayerElement.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			int lastState = -1;

			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				if(newState == BottomSheetBehavior.STATE_HIDDEN){
					if(lastState == BottomSheetBehavior.STATE_DRAGGING) {
						deselectSelectedClusterItem(true);
					}
					correctMapPadding(controlsLayout);
				}

				// Both collapsed and expanded pad the map, centre the selection and show the FAB.
				if(newState == BottomSheetBehavior.STATE_COLLAPSED
					|| newState == BottomSheetBehavior.STATE_EXPANDED) {
					correctMapPadding(bottomSheet);
					zoomToSelectedClusterItem();
					fabLayerElement.show();
				}

				if(newState != BottomSheetBehavior.STATE_SETTLING){
					lastState = newState;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				// Any slide hides the FAB; the next collapsed or expanded state shows it again.
				fabLayerElement.hide();
			}
		});
		// -1 is BottomSheetBehavior's automatic peek height value.
		mBottomSheetBehaviorLayerElement.setPeekHeight(-1);
		mBottomSheetBehaviorLayerElement.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	/**
	 * Sheet for Item-type map elements, opened expanded by showMapElementItemInfo.
	 */
	public void initializeMapElementItemDetailsBottomSheet() {
		bottomSheetViewMapElementItem = view.findViewById(R.id.layout_map_element_details);
		mBottomSheetBehaviorMapElementItem = BottomSheetBehavior.from(bottomSheetViewMapElementItem);
		mBottomSheetBehaviorMapElementItem.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			int lastState = -1;

			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				if(newState == BottomSheetBehavior.STATE_HIDDEN){
					if(lastState == BottomSheetBehavior.STATE_DRAGGING) {
						deselectSelectedClusterItem(true);
					}
					correctMapPadding(controlsLayout);
				}

				// Padding, zoom and FAB are applied only for a selected MapElement while
				// shouldMapElementFabBeVisible holds; otherwise the sheet opens without them.
				if(newState == BottomSheetBehavior.STATE_COLLAPSED
						|| newState == BottomSheetBehavior.STATE_EXPANDED) {
					if (selectedClusterItem instanceof MapElement && shouldMapElementFabBeVisible((MapElement) selectedClusterItem)) {
						correctMapPadding(bottomSheet);
						zoomToSelectedClusterItem();
						fabMapElementItem.show();
					}
				}

				if(newState != BottomSheetBehavior.STATE_SETTLING){
					lastState = newState;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				fabMapElementItem.hide();
			}
		});
		mBottomSheetBehaviorMapElementItem.setPeekHeight(-1);
		mBottomSheetBehaviorMapElementItem.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	/**
	 * The result depends only on the selected customer's state being Active; the element argument
	 * is not read.
	 */
	private boolean shouldMapElementFabBeVisible(MapElement mapElement) {
		return getSelectedCustomer().getState() == CustomerState.Active;
	}

	/**
	 * Builds the settings sheet: map mode radios, traffic switch and one switch per layer, each
	 * change saved through CacheAdapter at once.
	 */
	public void initializeMapSettingsBottomSheet() {
		bottomSheetViewMapSettings = view.findViewById(R.id.layout_bottom_sheet_map_settings);
		mBottomSheetBehaviorMapSettings = BottomSheetBehavior.from(bottomSheetViewMapSettings);
		mBottomSheetBehaviorMapSettings.setPeekHeight(-1);
		hideMapSettings();

		radioButtonNormal = view.findViewById(R.id.map_settings_radio_button_normal);
		radioButtonHybrid = view.findViewById(R.id.map_settings_radio_button_hybrid);
		radioButtonSatellite = view.findViewById(R.id.map_settings_radio_button_satellite);
		switchTraffic = view.findViewById(R.id.map_settings_switch_traffic);

		// Buttons are checked before any listener is attached, so restoring the stored state
		// neither saves nor tracks anything.
		final MapLayout mapLayout = getMapLayout();
		switch (mapLayout.getMapMode()) {
			case Normal:
				radioButtonNormal.setChecked(true);
				break;
			case Satellite:
				radioButtonSatellite.setChecked(true);
				break;
			case Hybrid:
				radioButtonHybrid.setChecked(true);
				break;
		}
		switchTraffic.setChecked(mapLayout.isShowTraffic());

		// Each toggle saves the layout, applies traffic to the map and logs an analytics event.
		switchTraffic
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						MapLayout mapLayout = getMapLayout();
						mapLayout.setShowTraffic(isChecked);
						CacheAdapter.setMapLayout(getParent(), mapLayout);
						getGoogleMap().setTrafficEnabled(isChecked);
						trackUXEvent(AnalyticsUXAction.map_settings_changed, "traffic " + getAnalyticsLabelForBoolean(isChecked));
					}
				});

		// The mode is read from which radio is checked, not from buttonView; Normal is the default
		// and Satellite is tested last, so it would win over Hybrid.
		OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				MapMode mapMode = MapMode.Normal;
				if (radioButtonHybrid.isChecked()) {
					mapMode = MapMode.Hybrid;
				}
				if (radioButtonSatellite.isChecked()) {
					mapMode = MapMode.Satellite;
				}
				trackUXEvent(AnalyticsUXAction.map_settings_changed, "map_mode " + mapMode.name());
				MapLayout mapLayout = getMapLayout();
				mapLayout.setMapMode(mapMode);
				CacheAdapter.setMapLayout(getParent(), mapLayout);
				getGoogleMap().setMapType(mapLayout.getGoogleMapType());
			}
		};

		radioButtonHybrid.setOnCheckedChangeListener(onCheckedChangeListener);
		radioButtonNormal.setOnCheckedChangeListener(onCheckedChangeListener);
		radioButtonSatellite.setOnCheckedChangeListener(onCheckedChangeListener);

		// Taken from the stored layout, so a switch's initial state matches what onLayerDataLoaded
		// will treat as visible.
		final ArrayList<Layer> layers = getLayers();
		checkedLayersList = mapLayout.getVisibleMapLayers(layers);

		// With no layers, the whole layers section is hidden and no switches are made.
		if (layers.size() > 0) {
			LinearLayout layersLinearLayout = view.findViewById(R.id.map_settings_layout_layers_list);

			for (final Layer layer : layers) {
				SwitchCompat layerSwitch = new SwitchCompat(getParent());
				// Each switch is 48 dp tall, converted to pixels for the current display.
				int heightPx = (int) GeneralTools.convertDpToPixel(48, getParent());
				layerSwitch.setHeight(heightPx);
				// The label is looked up as a string resource by the layer's title name in the app
				// package.
				layerSwitch.setText(getResources().getIdentifier(layer.getTitleName(), "string", getParent().getPackageName()));
				layerSwitch.setChecked(checkedLayersList.contains(layer));
				layerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Turning a layer on saves the new checked set against the full layer list
						// and then loads the layer's data.
						if (isChecked) {
							checkedLayersList.add(layer);
							MapLayout mapLayout = getMapLayout();
							mapLayout.setHiddenMapLayers(checkedLayersList, getLayers());
							CacheAdapter.setMapLayout(getParent(), mapLayout);

							// Loaded on a worker thread because it may read the cache;
							// onLayerDataLoaded moves the drawing back to the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									loadLayerData(layer);
								}
							}).start();
							trackUXEvent(AnalyticsUXAction.map_settings_changed, "layer " + layer.getId() + " on");
						} else {
							// Turning a layer off removes its markers and renderer. The manager
							// stays in layerClusterManagerMap, but onCameraIdle only refills
							// visible layers, so it stays empty.
							checkedLayersList.remove(layer);
							MapLayout mapLayout = getMapLayout();
							mapLayout.setHiddenMapLayers(checkedLayersList, getLayers());
							CacheAdapter.setMapLayout(getParent(), mapLayout);

							clearMarkerFromClusterManager(getLayerClusterManagerMap().get(layer.getId()));
							getLayerElementRendererMap().remove(layer.getId());
							trackUXEvent(AnalyticsUXAction.map_settings_changed, "layer " + layer.getId() + " off");
						}
					}
				});
				layersLinearLayout.addView(layerSwitch);
			}
		} else {
			view.findViewById(R.id.map_settings_layout_layers).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the shared handler, which picks the action from the selection's type.
	 */
	private void onLayerElementFabClicked(){
		onMapElementFabClicked();
	}

	public void setLastReloadDateTime(DateTime lastReloadDateTime) {
		this.lastReloadDateTime = lastReloadDateTime;
	}

	/**
	 * Forwards resume to the MapView and schedules the repeating reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}

		try {
			reloadTimer = new Timer();
			// The TimerTask runs on the Timer's own thread, so the reload is posted to the UI
			// thread, where views and the map may be touched.
			reloadTimerTask = new TimerTask() {
				@Override
				public void run() {
					getParent().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skip reloads on selected objects
							if (getSelectedClusterItem() == null) {
								onTimedReload();
							}
						}
					});
				}
			};

			// First delay: if the last reload was 10 s ago, the assumed time is now minus 40 s,
			// giving (now − 10 s) − (now − 40 s) = 30 s. If it was 50 s ago it lies before the
			// assumed time, so the delay is 0. With no record, the delay is a full period.
			long delay;
			if (lastReloadDateTime != null) {
				log("LastReloadTime: " + lastReloadDateTime.toString());
				DateTime assumedLastReloadDateTime = DateTime.now().minusMillis(RELOAD_PERIOD);
				log("assumedLastReloadDateTime: " + assumedLastReloadDateTime.toString());
				if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
					delay = 0;
				} else {
					delay = lastReloadDateTime.getMillis() - assumedLastReloadDateTime.getMillis();
				}
			} else {
				delay = RELOAD_PERIOD;
			}

			log("scheduled timer with delay: " + delay);
			reloadTimer.schedule(reloadTimerTask, delay, RELOAD_PERIOD);
		} catch (IllegalStateException e) {
			log("resume error");
		}
	}

	/**
	 * Forwards pause to the MapView and stops the reload timer; onResume builds a new one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		try {
			if (reloadTimer != null)
				reloadTimer.cancel();
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Dispatches on the selection's type: a MapElement goes to the subclass hook, and a
	 * LayerElement starts directions to its position in the subclass's directions mode.
	 */
	private void onMapElementFabClicked() {
		setLastUIAction("onMapElementFabClicked");
		if (selectedClusterItem != null) {
		  if (selectedClusterItem instanceof MapElement){
				trackClusterItemEvent(AnalyticsUXAction.fab_clicked_map_element, selectedClusterItem);
				onMapElementFabClicked((MapElement) selectedClusterItem);
			}
			if (selectedClusterItem instanceof LayerElement){
				trackClusterItemEvent(AnalyticsUXAction.fab_clicked_layer_element, selectedClusterItem);
				startDirectionsViaIntent(selectedClusterItem.getPosition(), getDirectionsMode());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The MapView writes into a copy of outState, stored under the key that initialize reads
		// back. Any exception, for example when mapView is null, is ignored and no map state is
		// saved.
		Bundle mapViewSaveState = new Bundle(outState);
		try {
			mapView.onSaveInstanceState(mapViewSaveState);
			outState.putBundle("mapViewSaveState", mapViewSaveState);
		} catch (Exception e) {
			// nothing
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public AbstractLocationListenerActivity getParent() {
		// Narrows the parent type; callers across this class rely on the activity being an
		// AbstractLocationListenerActivity.
		return (AbstractLocationListenerActivity) super.getParent();
	}

	/**
	 * Logs the distance from the device in whole metres (Location.distanceTo returns metres), or
	 * -1 without a location fix. Exceptions are swallowed, so tracking never breaks the UI action.
	 */
	public void trackClusterItemEvent(AnalyticsUXAction action, ClusterItem clusterItem){
		try {
			int distanceFromCurrentLocation = -1;
			if(getCurrentLocation()!= null){
				distanceFromCurrentLocation = (int) getCurrentLocation().distanceTo(Tools.latLngToLocation(clusterItem.getPosition()));
			}
			trackEvent(action, clusterItem, distanceFromCurrentLocation);
		} catch (Exception e){
			// nothing
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	/**
	 * Configures the map and moves the camera to the cached position or, if that fails, to the configured start view.
	 *
	 * @param gMap
	 */
	@Override
	public final void onMapReady(GoogleMap gMap) {
		log("onMapReady");
		// Stored first; the padding, clustering and layer code below all read this field.
		googleMap = gMap;

		applyStyleToGoogleMapIfPresent(gMap);

		// A one-shot layout listener: the padding needs the controls laid out, and the listener
		// removes itself after the first pass.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				correctMapPadding(controlsLayout);
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// The map's toolbar, built-in location button, rotation and tilt are turned off; the
		// layout's own my-location button is used instead.
		gMap.getUiSettings().setMapToolbarEnabled(false);
		gMap.getUiSettings().setMyLocationButtonEnabled(false);
		gMap.getUiSettings().setRotateGesturesEnabled(false);
		gMap.getUiSettings().setTiltGesturesEnabled(false);

		// Any exception while using the cached position, including a null LatLngZoom, falls back
		// to the configured start view.
		LatLngZoom latLngZoom = CacheAdapter.getLatLngZoom(getParent());
		try {
			gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngZoom.getLatLng(), latLngZoom.getZoom()));
		} catch (Exception e) {
			List<LatLng> mapStartViewPort = getRuntimeConfiguration().getMapConfiguration().getMapStartViewPort();

			if (mapStartViewPort != null) {
				log("zooming to MapStartViewPort");

				// Bounds enclosing every configured viewport point.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng latLng : mapStartViewPort) {
					builder.include(latLng);
				}
				// newLatLngBounds with an explicit size works before the map is laid out; a
				// non-positive screen dimension is replaced by 600 px.
				Point windowSize = getScreenSize();

			    int width = (windowSize.x > 0) ? windowSize.x : 600;
				int height = (windowSize.y > 0) ? windowSize.y : 600;
				int padding = 0; // offset from edges of the map in pixels

				gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
			} else {
				log("zooming to MapStartLatLngCenter");
				// Without a viewport the configured centre and zoom are used, with the zoom cut to
				// a whole number.
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getRuntimeConfiguration().getMapConfiguration().getMapStartLatLngCenter(), getRuntimeConfiguration().getMapConfiguration().getMapStartZoom().intValue()));
			}
		}

		gMap.setOnMapClickListener(this);
		gMap.setOnCameraIdleListener(this);
		gMap.setOnMarkerClickListener(this);

		// The my-location layer is enabled only with permission; otherwise
		// onLocationPermissionGranted enables it later.
		if (hasLocationPermission()){
			gMap.setMyLocationEnabled(true);
		}

		// Traffic, map type and layer loading are applied first, then the element clusterer is
		// built, and onMapInitReady comes last, so subclasses see a fully set up map.
		layoutMap();
		setupMapElementClusterer();

		onMapInitReady();
	}

	/**
	 * Replaces every map element: the selection and its sheet are cleared, old markers removed,
	 * and a fresh manager and renderer built before the new items are added.
	 */
	public void showMapElementsOnMap(ArrayList<MapElement> mapElements) {
		deselectSelectedClusterItem(true);

		clearMarkerFromClusterManager(mapElementClusterManager);
		setupMapElementClusterer();

		// Elements without a GPS position are dropped, so only positioned elements reach the
		// clusterer.
		ArrayList<MapElement> mapElementsWithValidCoordinates = new ArrayList<>();
		for (MapElement mapElement : mapElements) {
			if (mapElement.getGPSPosition() != null) {
				mapElementsWithValidCoordinates.add(mapElement);
			}
		}
		mapElementClusterManager.addItems(mapElementsWithValidCoordinates);
		mapElementClusterManager.cluster();
	}

	/**
	 * A null manager is ignored. Markers are removed from the map directly, because clearing items
	 * alone would leave them drawn until the next cluster pass.
	 */
	public void clearMarkerFromClusterManager(ClusterManager<?> clusterManager) {
		if (clusterManager == null) {
			return;
		}

		for (Marker mapElementMarker : clusterManager.getMarkerCollection().getMarkers()) {
			mapElementMarker.remove();
		}
		for (Marker clusterMarker : clusterManager.getClusterMarkerCollection().getMarkers()) {
			clusterMarker.remove();
		}

		clusterManager.clearItems();
	}


	/**
	 * Empties every layer manager and renderer on the calling thread, then loads each layer again
	 * on a worker thread.
	 */
	public void loadAllLayers(){

		// Clear all layers from the map
		for (ClusterManager<LayerElement> lem : getAllLayerElementClusterManagers()) {
			clearMarkerFromClusterManager(lem);
		}
		getLayerClusterManagerMap().clear();
		getLayerElementRendererMap().clear();

		// Start loading all layers in a worker thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashSet<LayerData> cachedLayerData = CacheAdapter.getAllLayerData(getParent());
				for (Layer layer : getLayers()) {

					// Search for the layer data in the cache and show it if available
					boolean foundInCache = false;
					// A linear search compared with Layer.equals; the first match is shown and the
					// search stops.
					for (LayerData layerData : cachedLayerData) {
						if (layerData.getLayer().equals(layer)) {
							onLayerDataLoaded(layerData);
							foundInCache = true;
							break;
						}
					}

					// If the layer data was not found in the cache, we have to load it from the server
					if (!foundInCache) {
						// On a cache miss, loadLayerData checks the single-layer cache once more
						// and otherwise queues a request.
						loadLayerData(layer);
					}
				}
			}
		}).start();
	}

	/**
	 * A cache hit is delivered at once on the calling thread; a miss queues a GetLayerDataRequest
	 * whose response goes to onLayerDataLoaded.
	 */
	public void loadLayerData(Layer mapLayer) {
		LayerData layerData = CacheAdapter.getLayerData(getParent(), mapLayer);

		if (layerData == null) {
			addRequestToQueue(new GetLayerDataRequest(mapLayer) {

				@Override
				protected void deliverResponse(LayerData layerData) {
					onLayerDataLoaded(layerData);
				}

				@Override
				public void deliverError(VolleyError error) {
					// Errors only go on to the request's own handling; the layer stays unloaded
					// until the next loadAllLayers or switch toggle.
					super.deliverError(error);
				}
			});
		} else {
			onLayerDataLoaded(layerData);
		}
	}

	private void onLayerDataLoaded(final LayerData layerData) {
		if (this.layerDataList == null) {
			this.layerDataList = new ArrayList<>();
		}
		// Every loaded layer is cached and kept in layerDataList, even if it is hidden. The list
		// is updated and only visible layers are drawn on the UI thread, because this may be
		// called from a worker thread.
		CacheAdapter.addLayerData(getParent(), layerData);
		// Visibility is decided on the calling thread when the data arrives; a switch toggled
		// before the posted runnable runs is not taken into account here.
		ArrayList<Layer> visibleLayers = getMapLayout().getVisibleMapLayers(getLayers());
		final boolean isVisible = visibleLayers.contains(layerData.getLayer());
		getParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AbstractMapFragment.this.layerDataList.add(layerData);
				if (isVisible) {
					showLayerOnMap(layerData);
				}
			}
		});
	}

	@Override
	public void onMapClick(LatLng latLng) {
		deselectSelectedClusterItem(true);
	}

	public void deselectSelectedClusterItem(boolean hideInfoView) {
		// With nothing selected this does nothing, so repeated map taps are harmless.
		if (selectedClusterItem == null) {
			return;
		}
		deselectClusterItem(selectedClusterItem, hideInfoView);
	}

	private void deselectClusterItem(ClusterItem clusterItem, boolean hideInfoView) {
		// Acts only when the argument equals the current selection, so a stale item cannot clear a
		// newer one.
		if (selectedClusterItem == null || !selectedClusterItem.equals(clusterItem)) {
			return;
		}
		deselectMarkerOnMap(clusterItem);
		// Item elements use the item sheet, other MapElement types the location sheet, and any
		// non-MapElement is treated as a LayerElement.
		if (hideInfoView) {
			if (clusterItem instanceof MapElement) {
				MapElement mapElement = (MapElement) clusterItem;
				if (mapElement.getType() == MapElementType.Item) {
					hideMapElementItemInfo(mapElement);
				} else {
					hideMapElementLocationInfo(mapElement);
				}
			} else {
				hideLayerElementInfo((LayerElement) clusterItem);
			}

		}
		// The selection is cleared only after the marker has been repainted and the sheet hidden.
		selectedClusterItem = null;
	}

	public ClusterItem getSelectedClusterItem() {
		return selectedClusterItem;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult");
		// A RESULT_OK from the layout settings screen reapplies traffic, map type and all layers.
		if (requestCode == REQUEST_MAP_LAYOUT_SETTINGS && resultCode == Activity.RESULT_OK) {
			layoutMap();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Keeps only elements inside the current visible region, so layer managers hold just what is
	 * on screen; onCameraIdle refills them after each move.
	 */
	private ArrayList<LayerElement> filterVisibleClusterItems(ArrayList<LayerElement> clusterItems) {
		ArrayList<LayerElement> filteredItems = new ArrayList<>();
		LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		for (LayerElement clusterItem : clusterItems) {
			if (visibleBounds.contains(clusterItem.getPosition())) {
				filteredItems.add(clusterItem);
			}
		}
		return filteredItems;
	}

	/**
	 * Builds a new manager and renderer for the layer and registers the renderer by layer id
	 * before any markers are painted.
	 */
	private void showLayerOnMap(LayerData layerData) {
		final ClusterManager<LayerElement> layerManager = new ClusterManager<>(getParent(), googleMap);
		LayerElementRenderer layerElementRenderer = new LayerElementRenderer(this, googleMap, layerData.getLayer(), layerManager);
		getLayerElementRendererMap().put(layerData.getLayer().getId(), layerElementRenderer);
		layerManager.setRenderer(layerElementRenderer);

		// Only elements in view are added; the full list stays in the LayerData for later camera
		// moves.
		layerManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));
		layerManager.cluster();

		layerManager.setOnClusterItemClickListener(new OnClusterItemClickListener<LayerElement>() {
			@Override
			public boolean onClusterItemClick(LayerElement clusterItem) {
				onLayerElementClicked(clusterItem);
				// Returning true consumes the click, so the map's default info window does not
				// open.
				return true;
			}
		});
		layerManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LayerElement>() {
			@Override
			public boolean onClusterClick(Cluster<LayerElement> cluster) {
				return onClusterClicked(cluster);
			}
		});

		// Stored by layer id, replacing any entry with the same id; onMarkerClick and onCameraIdle
		// find it here.
		getLayerClusterManagerMap().put(layerData.getLayer().getId(), layerManager);
	}

	public SparseArray<ClusterManager<LayerElement>> getLayerClusterManagerMap() {
		return layerClusterManagerMap;
	}

	public SparseArray<LayerElementRenderer> getLayerElementRendererMap() {
		return layerElementRendererMap;
	}

	/**
	 * Requires googleMap to be set; reloads every layer, not only the ones that changed.
	 */
	public void layoutMap() {
		googleMap.setTrafficEnabled(getMapLayout().isShowTraffic());
		googleMap.setMapType(getMapLayout().getGoogleMapType());

		loadAllLayers();
	}

	private void setupMapElementClusterer() {
		// A new manager every call; the renderer is attached only when the map exists and is built
		// with the filter from CacheAdapter.
		mapElementClusterManager = new ClusterManager<MapElement>(getParent(), googleMap);
		mapElementClusterManager.setOnClusterItemClickListener(this);
		mapElementClusterManager.setOnClusterClickListener(this);
		if (googleMap != null) {
			mapElementRenderer = new MapElementRenderer(this, googleMap, mapElementClusterManager, CacheAdapter.getMapFilter());
			mapElementClusterManager.setRenderer(mapElementRenderer);
		}
	}


	/**
	 * This is called when the location permission was granted.
	 */
	@SuppressLint("MissingPermission")
	public void onLocationPermissionGranted() {
		log("onLocationPermissionGranted");

		// The map may not be ready yet; in that case onMapReady enables the location layer itself
		// because permission is now present.
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(true);
		}
		getParent().startListeningForLocationUpdates();
	}

	/**
	 * Called when all location information is unavailable
	 */
	public void onLocationUnavailable(){
		// The error offers a settings action that opens the system location settings.
		showError(getString(R.string.map_location_services_deactivated_message), getString(R.string.general_settings),
				new OnClickListener() {
			@Override
			public void onClick(View v) {
				getParent().openLocationSettings();
			}
		});
	}

	/**
	 * Called when location information is available
	 */
	public void onLocationAvailable(){
		// Without a fix and not yet listening, location updates start. With a fix and a map, the
		// camera centres on it. A fix with no map does nothing.
		if (getCurrentLocation() == null && !getParent().isListeningForLocationUpdates()) {
			getParent().startListeningForLocationUpdates();
		} else if (getCurrentLocation() != null && googleMap != null) {
			moveAndZoomToLatLng(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));
		}
	}

	public void onMyLocationClicked() {
		// Only asks for permission; the grant or refusal callbacks do the rest.
		log("onMyLocationClicked");
		getParent().requestLocationPermission();
	}

	@Override
	public void onLocationPermissionRefused() {
		log("onLocationPermissionRefused");
		// The refusal error offers the same settings action as the unavailable case.
		showError(
				getString(R.string.error_location_permission_missing),
				getString(R.string.general_settings), new OnClickListener() {
					@Override
					public void onClick(View v) {
						getParent().openLocationSettings();
					}
				});
	}

	public void selectMarkerOnMap(ClusterItem clusterItem) {
		log("selectMarkerOnMap: " + clusterItem);
		// A null item is ignored and the current selection is kept.
		if (clusterItem == null) {
			return;
		}
		// The previous marker is repainted as deselected, but its sheet stays open; the caller
		// decides whether to hide it.
		if (selectedClusterItem != null) {
			// Deselect last selected item
			deselectMarkerOnMap(selectedClusterItem);
		}
		selectedClusterItem = clusterItem;
		// The hook runs after the field is set, so subclasses can read the new selection through
		// getSelectedClusterItem.
		onMarkerSelected();
		if(clusterItem instanceof MapElement){
			trackClusterItemEvent(AnalyticsUXAction.marker_selected_map_element, clusterItem);
		} else {
			trackClusterItemEvent(AnalyticsUXAction.marker_selected_layer_element, clusterItem);
		}

		paintMarkerForClusterItem(selectedClusterItem, true);
	}

	/**
	 * Changes the icon of the marker for the given selection state of the cluster item
	 *
	 * @param positiveSelected Whether the cluster item is selected or not
	 */
	private void paintMarkerForClusterItem(ClusterItem clusterItem, boolean positiveSelected) {
		// getMarker returns null while the item is drawn inside a cluster, and then no icon
		// changes. Exceptions, such as no renderer for a layer id, are printed and ignored.
		try {
			if (clusterItem instanceof MapElement) {
				MapElement mapElement = (MapElement) clusterItem;
				Marker clusterMarker = mapElementRenderer.getMarker(mapElement);
				if (clusterMarker != null) {
					// An element's icon also depends on a keymanager reservation and on the
					// provider's mixed fleet setting.
					boolean keymanager = isKeymanager();
					boolean mixedFleet = getProviderConfiguration().isMixedFleet();
					clusterMarker.setIcon(Tools.getDescriptorForMapElement(mapElement, getMapFilter(), positiveSelected, keymanager, mixedFleet));
				}
			} else if (clusterItem instanceof LayerElement) {
				LayerElement layerElement = (LayerElement) clusterItem;
				// The renderer is found by the element's layer id, filled in by showLayerOnMap.
				LayerElementRenderer layerElementRenderer = getLayerElementRendererMap().get(layerElement.getLayerId());
				Marker clusterMarker = layerElementRenderer.getMarker(layerElement);
				if (clusterMarker != null) {
					BitmapDescriptor iconDescriptor = layerElementRenderer.getBitmapDescriptorForLayerElement(positiveSelected, getResources());
					clusterMarker.setIcon(iconDescriptor);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public MapFilter getMapFilter() {
		// A new default filter on every call; subclasses may override it to change icons and
		// available-item counts.
		return MapFilter.createDefault();
	}

	private boolean isKeymanager() {
		// With no reservation, which the base getReservation returns, the result is false.
		Reservation reservation = getReservation();
		return  reservation != null
				&& reservation.getDeviceCapabilities() != null
				&& reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager;
	}

	private void showInfoWindowForMapElement(MapElement mapElement){
		// Distance is filled first, then the sheet matching the element type is filled and shown:
		// Item types go to the item sheet, all others to the location sheet.
		fillDistanceView(mapElement);
		if(mapElement.getType() == MapElementType.Item) {
			fillClusterItemBottomSheet(mapElement);
			showMapElementItemInfo(mapElement);
		} else {
			fillMapElementLocationBottomSheet(mapElement);
			showMapElementLocationInfo(mapElement);
		}
	}

	public void fillMapElementLocationBottomSheet(MapElement mapElement) {
		// The location sheet shows only the element's name; its distance row is filled by
		// fillDistanceView.
		TextView textViewTitle = (TextView) view.findViewById(R.id.map_element_location_textView_title);
		textViewTitle.setText(mapElement.getName());
	}

	private void showInfoWindowForLayerElement(final LayerElement layerElement) {
		// The sheet is shown before it is filled; both steps run synchronously on the UI thread.
		showLayerElementInfo(layerElement);
		fillLayerElementInfoWindow(layerElement);
	}

	private void fillLayerElementInfoWindow(LayerElement layerElement) {
		TextView textViewTitle = view.findViewById(R.id.map_layer_info_window_textView_title);
		TextView textViewDesc = view.findViewById(R.id.map_layer_info_window_textView_desc);
		Button buttonWebsite = view.findViewById(R.id.map_layer_info_window_button_website);

		textViewTitle.setText(layerElement.getName());
		// An empty or missing description hides the text view; a present one is shown with links
		// and gets clickable remark behaviour when ViewTools.isMarqueed reports it.
		if (layerElement.getDescription() != null && !layerElement.getDescription().isEmpty()) {
			textViewDesc.setVisibility(View.VISIBLE);
			GeneralTools.putTextToTextViewInclLinks(textViewDesc, layerElement.getDescription());
			initRemarkLayout(textViewDesc, ViewTools.isMarqueed(textViewDesc));
		} else {
			textViewDesc.setVisibility(View.GONE);
		}

		TextView distanceLayerTextView = view.findViewById(R.id.map_layer_info_window_textView_distance);
		// A placeholder is set first and then replaced by fillDistanceView with the computed
		// distance.
		distanceLayerTextView.setText(R.string.distance_unknown);
		fillDistanceView(layerElement);

		final String website = layerElement.getWebsite();
		// The website button appears only for a non-empty URL, and its listener is replaced on
		// every fill.
		if (website != null && !website.isEmpty()) {
			buttonWebsite.setVisibility(View.VISIBLE);
			buttonWebsite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openURL(website);
				}
			});
		} else {
			buttonWebsite.setVisibility(View.GONE);
		}
	}

	/**
	 * Distance first, then the type-specific fill; for MapElements the base
	 * fillMapElementInfoWindow is empty.
	 */
	private void fillClusterItemBottomSheet(ClusterItem clusterItem) {
		fillDistanceView(clusterItem);
		if(clusterItem instanceof MapElement) {
			fillMapElementInfoWindow((MapElement) clusterItem);
		} else if (clusterItem instanceof LayerElement){
			fillLayerElementInfoWindow((LayerElement) clusterItem);
		}
	}

	/**
	 * Fills the distance view with the current distance to the {@link ClusterItem}. If the {@code Activity} is not available or the {@link ClusterItem} is {@code null} nothing is done.
	 *
	 * @param clusterItem Used to calculate the distance.
	 */
	public void fillDistanceView(ClusterItem clusterItem) {
		if (getActivity() == null) {
			return;
		}
		if (clusterItem == null) {
			return;
		}

		// Listeners for both distance rows are set again on every call, whichever sheet is
		// showing.
		view.findViewById(R.id.map_info_window_layout_distance).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDistanceClicked();
			}
		});
		view.findViewById(R.id.map_layer_info_window_layout_distance).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDistanceClicked();
			}
		});

		if (clusterItem instanceof MapElement) {
			MapElement mapElement = (MapElement) clusterItem;

			if(mapElement.getType() == MapElementType.Item) {
				TextView distanceTextView = view.findViewById(R.id.map_info_window_textView_distance);

				// formatDistance gets the unknown-distance text to use when it cannot compute a
				// distance, with a null target for an element that has no GPS position.
				distanceTextView.setText(Tools.formatDistance(getParent(), getString(R.string.distance_unknown),
						getCurrentLocation(), mapElement.getGPSPosition() != null ? mapElement.getGPSPosition().toLocation() : null));
			} else {
				TextView distanceTextView = view.findViewById(R.id.map_element_location_textView_distance);

				distanceTextView.setText(Tools.formatDistance(getParent(), getString(R.string.distance_unknown),
						getCurrentLocation(), mapElement.getGPSPosition() != null ? mapElement.getGPSPosition().toLocation() : null));
			}
		} else if (clusterItem instanceof LayerElement) {
			LayerElement layerElement = (LayerElement) clusterItem;
			TextView distanceTextView = view.findViewById(R.id.map_layer_info_window_textView_distance);
			// The element's LatLng is wrapped in a Location because formatDistance takes
			// Locations.
			Location layerElementLocation = new Location("");
			layerElementLocation.setLatitude(layerElement.getPosition().latitude);
			layerElementLocation.setLongitude(layerElement.getPosition().longitude);
			distanceTextView.setText(Tools.formatDistance(getParent(), getString(R.string.distance_unknown),
					getCurrentLocation(), layerElementLocation));
		}
	}

	private void onDistanceClicked() {
		// Asks before navigating; Yes starts directions to the item selected when the button is
		// pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
		builder.setMessage(R.string.map_start_navigation_question)
				.setPositiveButton(R.string.general_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startDirectionsViaIntent(selectedClusterItem.getPosition(), getDirectionsMode());
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.general_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	public int getNumberOfAvailableItemsFiltered(MapElement mapElement) {
		// In free-floating-only mode the raw count is returned; otherwise the count after
		// getMapFilter is used.
		if (isFreeFloatingOnly()) {
			return mapElement.getNumberOfAvailableItems();
		}
		MapFilter mapFilter = getMapFilter();
		return Tools.getNumberOfAvailableItemsFiltered(mapFilter, mapElement);
	}

	/**
	 * Sets the background and the onClickListener for the given {@code TextView} containing the remark.
	 *
	 * @param textViewRemark
	 * @param shouldBeClickable
	 */
	public void initRemarkLayout(final View textViewRemark, boolean shouldBeClickable) {
		// A clickable remark gets the theme's selectableItemBackground and a click listener;
		// otherwise its background and listener are cleared.
		if (shouldBeClickable) {
			TypedValue outValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			textViewRemark.setBackgroundResource(outValue.resourceId);
			textViewRemark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onRemarkClicked();
				}
			});
		} else {
			textViewRemark.setBackgroundResource(0);
			textViewRemark.setOnClickListener(null);
		}
	}

	private boolean isMapElementDisplayedAsItem(MapElement mapElement) {
		// Shown as a single item only when exactly one item is available after filtering and the
		// subclass does not force stations: a count of 1 with false gives true, a count of 2 gives
		// false.
		return getNumberOfAvailableItemsFiltered(mapElement) == 1 && !shouldDisplayMapElementsAsStation();
	}

	private void onRemarkClicked() {
		log("onRemarkClicked");
		// For either selection type a dialog appears only when there is a description and its text
		// view is reported as marqueed; otherwise nothing happens.
		if (getSelectedClusterItem() instanceof MapElement){
			MapElement mapElement = (MapElement) getSelectedClusterItem();

			boolean isTextViewMarqueed = false;
			if (GeneralTools.stringExists(mapElement.getDescription())) {
				isTextViewMarqueed = ViewTools.isMarqueed((TextView) view.findViewById(R.id.map_info_window_textView_remark));
			} else {
				return;
			}
			if (isTextViewMarqueed) {
				showRemarkDialog(mapElement);
			}
		}
		if (getSelectedClusterItem() instanceof LayerElement){
			final LayerElement layerElement = (LayerElement) getSelectedClusterItem();

			boolean isTextViewMarqueed = false;
			if (GeneralTools.stringExists(layerElement.getDescription())) {
				isTextViewMarqueed = ViewTools.isMarqueed((TextView) view.findViewById(R.id.map_layer_info_window_textView_desc));
			} else {
				return;
			}
			if (isTextViewMarqueed) {
				showRemarkDialog(layerElement);
			}
		}
	}

	private void showRemarkDialog(ClusterItem clusterItem) {
		// Title and message come from the item; links in the message become tappable.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
		if(clusterItem instanceof MapElement) {
			MapElement mapElement = (MapElement) clusterItem;
			builder.setTitle(mapElement.getName());

			String mapElementDescription = mapElement.getDescription();
			// For an element shown as a single item, the representative item's remark replaces the
			// description when it has one; if the result is null, no dialog appears.
			if (isMapElementDisplayedAsItem(mapElement) && mapElement.getRepresentativeItem().getRemark() != null) {
				mapElementDescription = mapElement.getRepresentativeItem().getRemark();
			}
			if (mapElementDescription == null) {
				return;
			}
			builder.setMessage(GeneralTools.getLinkifySpannableStringForString(mapElementDescription));
		} else if (clusterItem instanceof LayerElement) {
			LayerElement layerElement = (LayerElement) clusterItem;
			builder.setTitle(layerElement.getName());
			SpannableString str = GeneralTools.getLinkifySpannableStringForString(layerElement.getDescription());
			// Layer descriptions get an extra Linkify pass covering all link types.
			Linkify.addLinks(str, Linkify.ALL);
			builder.setMessage(str);
		}

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// The movement method is set after show because only then does the dialog have its message
		// view.
		AlertDialog dialog = builder.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Deselects the currently selected cluster item if existent, otherwise hides the map settings if shown.
	 * @return true if the back press was handled, false otherwise
	 */
	public boolean onBackPressed() {
		// Clearing a selection takes priority; the settings sheet is closed only when nothing is
		// selected.
		if (getSelectedClusterItem() != null) {
			deselectSelectedClusterItem(true);
			return true;
		}
		try {
			if (mBottomSheetBehaviorMapSettings.getState() != BottomSheetBehavior.STATE_HIDDEN) {
				hideMapSettings();
				return true;
			}
		} catch (Exception e){
			//Nothing
		}
		return false;
	}

	/**
	 * Zooms to the currently selected cluster item.
	 */
	public void zoomToSelectedClusterItem() {
		// Does nothing without a selection.
		if (selectedClusterItem != null) {
			moveAndZoomToLatLng(selectedClusterItem.getPosition());
		}
	}

	@Override
	public void setLoading(boolean isLoading) {
		super.setLoading(isLoading);
		// Only drive mode has the reload button, so outside it only the superclass state changes.
		if (!inDrive()){
			return;
		}
		// The spinner and the reload icon swap places, so only one of them is visible at a time.
		if (isLoading) {
			view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.VISIBLE);
			view.findViewById(R.id.map_imageView_reload).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.GONE);
			view.findViewById(R.id.map_imageView_reload).setVisibility(View.VISIBLE);
		}
	}

	public void moveAndZoomToLatLng(LatLng latLng) {
		// The zoom never goes down: at 14 the camera goes to 17, and at 19 it stays at 19.
		// googleMap must already be set.
		float maxZoom = Math.max(MAP_ELEMENT_ZOOM, googleMap.getCameraPosition().zoom);
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, maxZoom), ZOOM_ANIMATION_DURATION, null);
	}

	public void correctMapPadding(View view){
		// A null or non-visible view is skipped, so a hidden sheet never sets the padding.
		if(view == null || view.getVisibility() != View.VISIBLE){
			return;
		}
		int mapHeight = getScreenSize().y;
		int paddingTop = 0;
		try {
			// The top padding clears the menu frame by 20 px. Without that frame, only the
			// controls layout falls back to the action bar height; other views keep 0.
			paddingTop = this.view.findViewById(R.id.map_frameLayout_menu).getBottom()+20;
		} catch (Exception e){
			if(view.getId() == controlsLayout.getId()) {
				TypedArray actionbarSizeArray = getParent().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
				paddingTop = (int) actionbarSizeArray.getDimension(0, 0);
				actionbarSizeArray.recycle();
			}
		}
		try {
			// The bottom padding is the space below the view's top: a 1920 px screen, top at 1400
			// and a 72 px status bar give 448 px. Any exception leaves the padding unchanged.
			googleMap.setPadding(0, paddingTop, 0, mapHeight - view.getTop() - getStatusBarHeight());
		} catch (Exception e){
			// nothing
		}
	}

	/**
	 * Changes the marker of the given cluster item back to its deselected state.
	 */
	private void deselectMarkerOnMap(ClusterItem clusterItem) {
		// Null is ignored; otherwise the icon is repainted as unselected before the subclass hook
		// runs.
		if (clusterItem == null) {
			return;
		}
		paintMarkerForClusterItem(clusterItem, false);
		onDeselectMarker(clusterItem);
	}

	@Override
	public boolean onClusterItemClick(MapElement mapElement) {
		// Returning true stops the map's default marker handling.
		onMapElementClicked(mapElement);
		return true;
	}

	public void onMapElementClicked(MapElement mapElement) {
		setLastUIAction("onMapElementClicked");
		// The open sheet is hidden only when the new item is of a different kind; for the same
		// kind the sheet stays open and is refilled.
		deselectSelectedClusterItem(!isClusterItemOfSameTypeAsSelectedClusterItem(mapElement));
		selectMarkerOnMap(mapElement);

		showInfoWindowForMapElement(mapElement);
	}

	private boolean isClusterItemOfSameTypeAsSelectedClusterItem(ClusterItem clusterItem) {
		// Map elements match on MapElementType and other items on the selection's class: Item
		// against Location gives false, so the old sheet closes; two layer elements give true.
		if (selectedClusterItem == null) {
			return false;
		}
		if (clusterItem instanceof MapElement && selectedClusterItem instanceof MapElement) {
			return ((MapElement) clusterItem).getType() == ((MapElement) selectedClusterItem).getType();
		} else {
			return selectedClusterItem.getClass().isInstance(clusterItem);
		}
	}

	public void onLayerElementClicked(LayerElement layerElement) {
		setLastUIAction("onLayerElementClicked");
		// Same selection flow as for map elements, ending in the layer sheet.
		deselectSelectedClusterItem(!isClusterItemOfSameTypeAsSelectedClusterItem(layerElement));
		selectMarkerOnMap(layerElement);
		showInfoWindowForLayerElement(layerElement);
	}

	@Override
	public boolean onClusterClick(Cluster<MapElement> cluster) {
		return onClusterClicked(cluster);
	}

	private boolean onClusterClicked(Cluster<? extends ClusterItem> cluster) {
		setLastUIAction("onClusterClicked");
		// The camera frames all members of the cluster with 150 px padding; returning true
		// consumes the click.
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (ClusterItem mapElement : cluster.getItems()) {
			builder.include(mapElement.getPosition());
		}

		googleMap.animateCamera(
				CameraUpdateFactory.newLatLngBounds(builder.build(), 150),
				ZOOM_ANIMATION_DURATION, null);
		return true;
	}

  public void onReloadClicked(View button) {
		setLastUIAction("onReloadClicked");
    // Offline, the selection is kept and a no-connection error is shown instead of reloading.
    if (GeneralTools.isOnline(getParent())) {
      deselectSelectedClusterItem(true);
      onReload();
    } else {
      getParent().showNoInternetConnectionError();
    }
  }

	/**
	 * Informs the {@code AbstractMapFragment} about a new location.
	 * @param location Latest location.
	 */
	public void onUpdateLocation(Location location) {
		// The location argument is not passed on; updateInfoWindow is called without arguments.
		updateInfoWindow();
	}

	public CameraPosition getLastCameraPosition() {
		return lastCameraPosition;
	}

	public float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	@Override
	public void onCameraIdle() {
		// Saved on every idle and written to CacheAdapter, which onMapReady reads to restore the
		// camera.
		lastCameraPosition = getGoogleMap().getCameraPosition();

		setLastUIAction("onCameraChange");
		LatLngZoom latLngZoom = new LatLngZoom(googleMap.getCameraPosition().target.latitude,
				googleMap.getCameraPosition().target.longitude, googleMap.getCameraPosition().zoom);
		CacheAdapter.setLatLngZoom(getParent(), latLngZoom);

		// Camera change tracking events are only sent outside of drive mode
		if (!inDrive()) {
			LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
			LatLng ne = bounds.northeast;
			LatLng sw = bounds.southwest;
			trackEvent(AnalyticsCategory.Map.name(), AnalyticsMapAction.camera_changed.name(),
					"NE(" + ne.latitude + "," + ne.longitude + ");SW(" + sw.latitude + "," + sw.longitude + ")");
		}

		maxZoomLevel = googleMap.getMaxZoomLevel();

		// This fragment is the map's only idle listener, so the element manager gets the event
		// here to recluster.
		if (mapElementClusterManager != null) {
			mapElementClusterManager.onCameraIdle();
		}

		// Each visible layer is refilled with the elements now in view and clustered again; layers
		// without a manager are skipped.
		for (LayerData layerData : getLayerDataForVisibleLayers()) {
			ClusterManager<LayerElement> layerElementClusterManager = getLayerClusterManagerMap().get(layerData.getLayer().getId());
			if(layerElementClusterManager == null){
				continue;
			}
			layerElementClusterManager.clearItems();
			layerElementClusterManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));
			layerElementClusterManager.cluster();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		setLastUIAction("onMarkerClick");
		if (mapElementClusterManager != null) {
			if (mapElementClusterManager.onMarkerClick(marker)) {
				return true;
			}
		}
		for (ClusterManager<LayerElement> clusterManager : getAllLayerElementClusterManagers()) {
			if (clusterManager.onMarkerClick(marker)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filters layerDataList by the stored layout's visible layers; returns an empty list before
	 * any data has loaded.
	 */
	private ArrayList<LayerData> getLayerDataForVisibleLayers() {
		ArrayList<LayerData> layerData = new ArrayList<>();
		ArrayList<Layer> visibleLayers = getMapLayout().getVisibleMapLayers(getLayers());
		if (this.layerDataList != null) {
			for (LayerData layerDatum : this.layerDataList) {
				if (visibleLayers.contains(layerDatum.getLayer())) {
					layerData.add(layerDatum);
				}
			}
		}
		return layerData;
	}

	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	/**
	 * Copies the managers into a new list, so callers can iterate it while the sparse array
	 * changes.
	 */
	private ArrayList<ClusterManager<LayerElement>> getAllLayerElementClusterManagers() {
		ArrayList<ClusterManager<LayerElement>> layerElementClusterManagers = new ArrayList<>();
		for (int i = 0; i < layerClusterManagerMap.size(); i++) {
			int key = layerClusterManagerMap.keyAt(i);
			layerElementClusterManagers.add(layerClusterManagerMap.get(key));
		}
		return layerElementClusterManagers;
	}

	/**
	 * Removes element markers and items but keeps the manager, so later additions reuse it.
	 */
	public void clearMapElements() {
		if (mapElementClusterManager != null) {
			clearMarkerFromClusterManager(mapElementClusterManager);
		}
	}

	public void showGeoFenceForSelectedMapElement() {
		// Item elements use their representative item's location id and other types use their own
		// id; non-MapElements are ignored.
		ClusterItem selectedClusterItem = getSelectedClusterItem();
		if (selectedClusterItem != null && selectedClusterItem instanceof MapElement) {
			MapElement mapElement = (MapElement) selectedClusterItem;
			int locationId = mapElement.getType() == MapElementType.Item
					? mapElement.getRepresentativeItem().getLocationId()
					: mapElement.getId();
			showGeoFenceForLocation(locationId);
		}
	}

	/**
	 * Shows the GeoFence for the location and clears all other currently visible fences
	 *
	 * @param locationId the ID of the location to fetch the GeoFence for
	 */
	public Polygon showGeoFenceForLocation(int locationId) {
		// Clears other fences first.
		return showGeoFenceForLocation(locationId, true);
	}

	/**
	 * Shows the GeoFence for the location and optionally clears all other currently visible fences
	 *
	 * @param locationId the ID of the location to fetch the GeoFence for
	 */
	public Polygon showGeoFenceForLocation(int locationId, boolean clearOtherFences) {
		// Options are built before clearing. Old fences are cleared only when requested and some
		// exist; with null options, null is returned after that clearing.
		PolygonOptions polygonOptions = createGeoFencePolygonOptionsForLocation(locationId);
		if (getActiveGeoFences().size() > 0 && clearOtherFences) {
			try {
				clearGeoFences();
			} catch (Exception e){

			}
		}
		if (polygonOptions != null) {
			Polygon fence = getGoogleMap().addPolygon(polygonOptions);
			getActiveGeoFences().add(fence);
			return fence;
		}
		return null;
	}

	public List<Polygon> getActiveGeoFences() {
		return activeGeoFences;
	}

	/**
	 * Replaces the list that clearGeoFences and showGeoFenceForLocation work on.
	 */
	public void setActiveGeoFences(List<Polygon> activeGeoFences) {
		this.activeGeoFences = activeGeoFences;
	}

	public Location getCurrentLocation() {
		return getParent().getCurrentLocation();
	}

	@Override
	public void onClick(View view){
		// Routes the toolbar image buttons by id; other ids are ignored.
		if (view.getId() == R.id.map_imageView_layers){
			onLayersClicked();
		} else if (view.getId() == R.id.map_imageView_myLocation) {
			onMyLocationClicked();
		} else if (view.getId() == R.id.map_imageView_menu) {
			onMenuClicked(view);
		} else if (view.getId() == R.id.map_imageView_reload) {
			onReloadClicked(view);
		}
	}

	public MapElementRenderer getMapElementRenderer() {
		return mapElementRenderer;
	}

	public void onLayersClicked(){
		// Tracked before the sheet opens.
		trackUXEvent(AnalyticsUXAction.map_settings_clicked);
		showMapSettings();
	}

	public void showMapSettings(){
		// Exceptions, such as a behaviour not yet created before initialize, are ignored.
		try {
			mBottomSheetBehaviorMapSettings.setState(BottomSheetBehavior.STATE_EXPANDED);
		} catch (Exception e){
			//Nothing
		}
	}
	public void hideMapSettings(){
		try {
			mBottomSheetBehaviorMapSettings.setState(BottomSheetBehavior.STATE_HIDDEN);
		} catch (Exception e){
			//Nothing
		}
	}

	public void showMapElementItemInfo(MapElement mapElement){
		// The controls slide away; the sheet callback then sets the padding, zooms and shows the
		// FAB.
		hideControls();
		try {
			mBottomSheetBehaviorMapElementItem.setState(BottomSheetBehavior.STATE_EXPANDED);
		} catch (Exception e){
			//Nothing
		}
	}

	public void hideMapElementItemInfo(MapElement mapElement){
		showControls();
		correctMapPadding(controlsLayout);
		try {
			mBottomSheetBehaviorMapElementItem.setState(BottomSheetBehavior.STATE_HIDDEN);
		} catch (Exception e){
			//Nothing
		}
	}

	public void showMapElementLocationInfo(MapElement mapElement){
		hideControls();
		try {
			// An already collapsed sheet gets no state-change callback, so padding and zoom are
			// done directly here.
			if(mBottomSheetBehaviorMapElementLocation.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
				correctMapPadding(bottomSheetViewMapElementLocation);
				moveAndZoomToLatLng(mapElement.getPosition());
			} else {
				mBottomSheetBehaviorMapElementLocation.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		} catch (Exception e){
			//Nothing
		}
	}

	public void hideMapElementLocationInfo(MapElement mapElement){
		showControls();
		correctMapPadding(controlsLayout);
		try {
			mBottomSheetBehaviorMapElementLocation.setState(BottomSheetBehavior.STATE_HIDDEN);
			// The FAB is hidden along with the sheet.
			fabMapElementLocation.hide();
		} catch (Exception e){
			//Nothing
		}
	}

	public void showLayerElementInfo(LayerElement layerElement){
		hideControls();
		try {

			mBottomSheetBehaviorLayerElement.setState(BottomSheetBehavior.STATE_EXPANDED);
		} catch (Exception e){
			//Nothing
		}
	}

	public void hideLayerElementInfo(LayerElement layerElement){
		// Controls come back before the padding is measured against them.
		showControls();
		correctMapPadding(controlsLayout);
		try {
			mBottomSheetBehaviorLayerElement.setState(BottomSheetBehavior.STATE_HIDDEN);
		} catch (Exception e){
			//Nothing
		}
	}

	public void showControls(){
		// Slide-in counterpart of hideControls.
		showViewFromBottom(controlsLayout);
	}
	public void hideControls(){
		hideViewToBottom(controlsLayout);
	}

	private static void hideViewToBottom(final View view){
		// Slides the view down by its own height while fading out, then sets it GONE, so
		// correctMapPadding skips it.
		view.animate().translationY(view.getHeight()).alpha(0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						view.setVisibility(View.GONE);
					}
				});
	}

	private static void showViewFromBottom(final View view){
		// Made visible before animating; otherwise a GONE view would animate unseen.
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

	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch-down outside the expanded settings sheet hides it and is consumed; raw screen
		// coordinates are compared with the sheet's global rectangle.
		if ( event.getAction() == MotionEvent.ACTION_DOWN &&
				mBottomSheetBehaviorMapSettings.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
			Rect outRect = new Rect();
			bottomSheetViewMapSettings.getGlobalVisibleRect(outRect);
			if(!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
				mBottomSheetBehaviorMapSettings.setState(BottomSheetBehavior.STATE_HIDDEN);
				return true;
			}
		}
		// False lets the caller go on with normal touch handling.
		return false;
	}

	/**
	 * Empty here; fillClusterItemBottomSheet calls it for map elements, so subclasses fill the
	 * item sheet by overriding it.
	 */
	public void fillMapElementInfoWindow(MapElement mapElement) {
	}

	public void clearGeoFences() {
		// Only visible fences are removed from the map, but the list is emptied in every case.
		for (Polygon fence : getActiveGeoFences()){
			if (fence != null && fence.isVisible()) {
				fence.remove();
			}
		}
		getActiveGeoFences().clear();
	}

	/**
	 * Hook for sub classes, called from {@link #onUpdateLocation(Location)} on every location update.
	 */
	public void updateInfoWindow() {
		
	}

	// -------------------- ABSTRACT ----------------------

	public abstract void onGeoFencesReady();

	/**
	 * Called after the marker has been repainted as deselected.
	 */
	protected abstract void onDeselectMarker(ClusterItem clusterItem);

	/**
	 * Called after selectedClusterItem is set and before the marker is repainted.
	 */
	protected abstract void onMarkerSelected();

	/**
	 * Decides whether the reload and menu buttons are wired, the loading indicator used and camera
	 * moves tracked.
	 */
	public abstract boolean inDrive();

	/**
	 * Receives the selected element when its FAB or the info-window image is tapped.
	 */
	protected abstract void onMapElementFabClicked(MapElement mapElement);
	
	/**
	 * Last step of onMapReady, after layers and clusterer are set up.
	 */
	protected abstract void onMapInitReady();

	/**
	 * Travel mode used for every directions intent started here.
	 */
	protected abstract DirectionsMode getDirectionsMode();

	/**
	 * Runs on the UI thread once per period, and only while nothing is selected.
	 */
	protected abstract void onTimedReload();

	/**
	 * Returning true makes isMapElementDisplayedAsItem false whatever the count.
	 */
	protected abstract boolean shouldDisplayMapElementsAsStation();

	/**
	 * Called by the reload button after the selection is cleared, and only when online.
	 */
	protected abstract void onReload();

	/**
	 * Empty default; subclasses override it to react to an offer.
	 */
	public void onReservationOfferClicked(ReservationOffer offer) {

	}

	/**
	 * Called by the menu button, which is only wired in drive mode.
	 */
	public abstract void onMenuClicked(View v);

	/**
	 * Null by default, which makes isKeymanager false.
	 */
	public Reservation getReservation() {
		return null;
	}

	/**
	 * Null by default; subclasses that show estimates override it.
	 */
	protected EstimateResult getEstimateResult() {
		return null;
	}

	/**
	 * Null by default, like getEstimateResult.
	 */
	protected CostEstimateResult getCostEstimateResult() {
		return null;
	}

	/**
	 * @param mapElement
	 * @return the drawable resource id of the FAB image for the given map element
	 */
	protected abstract int getFABImageResForMapElement(MapElement mapElement);
}
