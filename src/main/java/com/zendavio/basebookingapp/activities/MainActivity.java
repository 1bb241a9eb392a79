/*
 * Main screen of the booking app: a navigation drawer around a single content frame that shows one
 * fragment at a time. The drawer menu is rebuilt from the runtime and provider configuration
 * whenever the login state changes. Menu clicks and incoming intents both go through addFragment,
 * which reuses a back stack entry named after the fragment or adds a new one. Fragments report
 * themselves through setActiveFragment, and that reference is used to check the matching menu item
 * and to forward location, login, customer, activity-result and touch callbacks. Logout clears the
 * cache and the stored credentials, then restarts LoginActivity in a fresh task.
 */
package com.zendavio.basebookingapp.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.application.TrackingApplication;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.basebookingapp.fragments.AbstractWebserviceFragment;
import com.zendavio.basebookingapp.fragments.ContactFragment;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.fragments.LoginDialogFragment;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.fragments.MyReservationsFragment;
import com.zendavio.basebookingapp.fragments.PrivacyFragment;
import com.zendavio.basebookingapp.fragments.ProfileFragment;
import com.zendavio.basebookingapp.fragments.WebViewFragment;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.SocialIntentOpener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.chrome_tabs.CustomTabActivityHelper;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.Versions;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;

public class MainActivity extends AbstractLocationListenerActivity implements
        NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Left empty; this screen does all of its setup in onCreate.
	 */
	@Override
	protected void onBaseInitialized() {

	}

	/**
	 * Only added to the menu in trial mode, so in a full session onNavigationItemSelected never
	 * sees it.
	 */
	private static final int LOGIN_ID = 10;

	/**
	 * These values serve both as menu item ids in generateMenu and as the dispatch keys in
	 * onNavigationItemSelected, so each one must stay distinct from the others.
	 */
	public final static int VERSION_ID = 6000;
	public static int CONTACT_ID = 300;
	/**
	 * Additional content item i gets the id ADD_CONTENT_BASE_ID + i, so index 2 becomes 402, and
	 * onNavigationItemSelected subtracts the base to find the list entry again.
	 */
	public static int ADD_CONTENT_BASE_ID = 400;
	public static int MY_RESERVATIONS_ID = 200;
	public final static int NEW_RESERVATION_ID = 100;
	public static int PROFILE_ID = 7000;
	public static int PRIVACY_ID = 3500;
	public static int LICENSES_ID = 4000;
	public static int LOGOUT_ID = 5000;

	/**
	 * Intent extra keys read by processIntent; a reservation extra wins over a book result extra
	 * when both are present.
	 */
	public final static String EXTRA_RESERVATION = "reservation";
	public final static String EXTRA_BOOK_RESULT = "bookResult";

	private DrawerLayout mDrawer;
	private NavigationView navigationView;

	private Menu mMenu;

	private View headerView;

	/**
	 * Null until the first fragment calls setActiveFragment; every forwarding method below checks
	 * it or catches the failure.
	 */
	private AbstractWebserviceFragment activeFragment;

	@Override
	public StyleType getStyleType() {
		// No action bar is used, which is why the drawer toggle below is created without a
		// toolbar.
		return StyleType.noActionbar;
	}

	private CustomTabActivityHelper customTabActivityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		/*
			Chrome custom tabs:
		 */
		customTabActivityHelper = new CustomTabActivityHelper();
		customTabActivityHelper.setConnectionCallback(this);

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle gets a null toolbar and is registered as the drawer listener; syncState
		// aligns its indicator with the current drawer state.
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, null,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.setDrawerListener(toggle);
		toggle.syncState();
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Must run after navigationView is assigned, because generateMenu fills that view's menu.
		generateMenu();

		// set logo in top view
		headerView = navigationView.getHeaderView(0);
		final View ivTopLogo = headerView.findViewById(R.id.main_imageView_logo);
		final String logoUrl = getRuntimeConfiguration().getGeneralConfiguration().getMenuLogoUrl();
		// The configured logo replaces the default one only in multiprovider mode with a non-empty
		// URL; menu_logo serves as both the placeholder and the error image.
		if (isMultiprovider() && logoUrl != null && !logoUrl.isEmpty()) {
			getVolleySingleton()
					.loadImage(logoUrl, (ImageView) ivTopLogo, R.drawable.menu_logo,
							R.drawable.menu_logo);
		}

		final Versions versions = getProviderConfiguration().getVersions();
		if (versions != null) {
			// A long press on the logo shows the two backend version strings, and only when the
			// provider configuration supplies them.
			ivTopLogo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showInfo("C: " + versions.getCocosoft() + "\nI: " + versions.getIcs());
					return true;
				}
			});
		}

		// initialize the social links view
		initializeSocialLinks();

		// Runs last so the drawer, the menu and the header already exist before the first fragment
		// is added.
		processIntent(getIntent());
	}

	/**
	 * Clears and refills the whole menu, so it is safe to call again after login changes. Group
	 * ids decide the sections: 0 for login and profile, 1 for reservations, 2 for contact and
	 * privacy, 10 and up for additional content, 4 for logout, licences and version.
	 */
	private void generateMenu() {

		mMenu = navigationView.getMenu();
		mMenu.clear();

		// Items can only show a checked state when this resource flag is true; the flag is applied
		// to each checkable item.
		final boolean checkable = getResources().getBoolean(R.bool.menu_checked);
		final boolean profileInSidemenu = getResources().getBoolean(R.bool.profile_in_sidemenu);
		if (isInTrialMode()) {
			mMenu.add(0, LOGIN_ID, 0, R.string.menu_entry_login_title)
					.setIcon(R.drawable.ic_menu_login);
		}
		mMenu.add(1, NEW_RESERVATION_ID, 0, R.string.new_reservation_title)
				.setIcon(R.drawable.ic_menu_new_reservation).setCheckable(checkable);
		mMenu.add(1, MY_RESERVATIONS_ID, 0, R.string.my_reservations_title)
				.setIcon(R.drawable.ic_menu_my_reservations).setCheckable(checkable);

		if (!isInTrialMode() && profileInSidemenu) {
			mMenu.add(0, PROFILE_ID, 0, R.string.profile_title)
					.setIcon(R.drawable.ic_menu_login).setCheckable(checkable);
		}
		if (getProviderConfiguration().getContactInformation() != null) {
			mMenu.add(2, CONTACT_ID, 0, R.string.menu_contact_title).setIcon(R.drawable.ic_menu_contact).setCheckable(checkable);
		} else {
			// Without contact information the same CONTACT_ID entry becomes a call-center item,
			// and it is not checkable because onContactClicked dials instead of showing a
			// fragment.
			mMenu.add(2, CONTACT_ID, 0, R.string.menu_call_callcenter_title)
					.setIcon(R.drawable.ic_menu_add_cont_phone);
		}
		mMenu.add(2, PRIVACY_ID, 0, R.string.title_activity_privacy).setIcon(R.drawable.ic_menu_privacy).setCheckable(checkable);

		int i;
		final ArrayList<AdditionalContent> additionalContents = getRuntimeConfiguration()
				.getNavigationMenuConfiguration().getAdditionalContents();
		final ArrayList<Integer> additionalContentSeparators = getRuntimeConfiguration()
				.getNavigationMenuConfiguration().getAdditionalContentSeparators();
		// A separator index moves the following items into a new group. With four contents and
		// separators [1], items 0 and 1 land in group 10 and items 2 and 3 in group 11.
		int currentGroupId = 10;
		for (i = 0; i < additionalContents.size(); i++) {
			final AdditionalContent additionalContent = additionalContents.get(i);
			final MenuItem item = mMenu.add(currentGroupId, ADD_CONTENT_BASE_ID + i, 0, additionalContent.getTitle()).
					setIcon(Tools.getDrawableResForAdditionalContent(additionalContent, true));
			if (additionalContentSeparators != null && additionalContentSeparators.contains(i))
				currentGroupId++;

			// mark item as selected if it will be opened internally
			if (additionalContent.getOpeningMode() != null
				&& additionalContent.getOpeningMode() == AdditionalContent.OpeningMode.internal)
				item.setCheckable(checkable);
		}

		if (!isInTrialMode()) {
			mMenu.add(4, LOGOUT_ID, 0, R.string.menu_logout_title);
		}

		mMenu.add(4, LICENSES_ID, 0, R.string.menu_open_source_licences_title).setCheckable(checkable);
		// On the first call from onCreate there is no active fragment yet, and findItem returns
		// null when the id is not in the menu; the exception is swallowed so the rest of the menu
		// still gets built.
		try {
			final int menuItemId = activeFragment.getMenuItemId();
			final MenuItem item = mMenu.findItem(menuItemId);
			item.setChecked(true);
		} catch (Exception ignored) {

		}
		// version and copyright
		final String version = Tools.messageFormat(getString(R.string.menu_version_and_copyright_pattern),
				getCompleteVersionName(), getRuntimeConfiguration().getNavigationMenuConfiguration().getCopyright());

		// set the color for the version to grey
		final MenuItem versionItem = mMenu.add(4, VERSION_ID, 0, version);
		// The grey colour and the 0.9 relative size span the full title, so the version line looks
		// smaller and muted.
		SpannableString s = new SpannableString(versionItem.getTitle());
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, s.length(), 0);
		s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), 0);
		versionItem.setTitle(s);
	}

	/**
	 * Offers to check for an update; "yes" opens the app's store page and "no" only dismisses the
	 * dialog.
	 */
	private void onVersionClicked() {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this, getDialogStyle());
		alert.setTitle(getString(R.string.menu_search_for_update_title))
				.setMessage(getString(R.string.menu_search_for_update_message))
				.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openAppInGooglePlay();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	private void onProfileClicked() {

		Log.i("MainActivity", "onProfileClicked");
		addFragment(new ProfileFragment());
	}

	/**
	 * The social row shows only when the start flag is set, no contact information exists and
	 * social links are configured; otherwise the whole row is hidden. Each icon is tinted first
	 * and then hidden on its own when its configured value is empty.
	 */
	private void initializeSocialLinks() {

		if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowSocialLinks()
				&& getProviderConfiguration().getContactInformation() == null
				&& getRuntimeConfiguration().getNavigationMenuConfiguration().hasSocialLinks()) {
			final View ivFacebook = headerView.findViewById(R.id.main_imageView_fb);
			final View ivTwitter = headerView.findViewById(R.id.main_imageView_tw);
			final View ivGooglePlus = headerView.findViewById(R.id.main_imageView_gp);
			final View ivRate = headerView.findViewById(R.id.main_imageView_rate);
			final View ivMail = headerView.findViewById(R.id.main_imageView_mail);
			final View ivInstagram = headerView.findViewById(R.id.main_imageView_instagram);

			ViewTools.paintImageInView(ivFacebook, getResources().getColor(R.color.contact_icon));
			ViewTools.paintImageInView(ivTwitter, getResources().getColor(R.color.contact_icon));
			ViewTools.paintImageInView(ivGooglePlus, getResources().getColor(R.color.contact_icon));
			ViewTools.paintImageInView(ivRate, getResources().getColor(R.color.contact_icon));
			ViewTools.paintImageInView(ivMail, getResources().getColor(R.color.contact_icon));
			ViewTools.paintImageInView(ivInstagram, getResources().getColor(R.color.contact_icon));

			String url = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId();
			if (url == null || url.isEmpty()) {
				ivFacebook.setVisibility(View.GONE);
			}

			url = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName();
			if (url == null || url.isEmpty()) {
				ivTwitter.setVisibility(View.GONE);
			}

			url = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId();
			if (url == null || url.isEmpty()) {
				ivGooglePlus.setVisibility(View.GONE);
			}

			url = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName();
			if (url == null || url.isEmpty()) {
				ivInstagram.setVisibility(View.GONE);
			}

			if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowRateButton()) {
				ivRate.setVisibility(View.GONE);
			}

			if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress().isEmpty()) {
				ivMail.setVisibility(View.GONE);
			}
		} else {
			final View ll = headerView.findViewById(R.id.main_social_link_layout);
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * A recognised url_string command returns early and skips the reservation extras; an unknown
	 * command falls through to them. After reservation details are shown, MyReservationsFragment
	 * is added beneath them as the content, and with no extras the map opens with the intent's
	 * extras.
	 */
	private void processIntent(Intent intent) {
		// Is there an url query?
		if (intent.hasExtra("url_string")) {
			String url_string = intent.getStringExtra("url_string");
			String command = Tools.urlQueryCommand(url_string);
			if ("reservations".equals(command)) {
				onMyReservationsClicked();
				return;
			} else if ("new_reservation".equals(command)) {
				onNewReservationClicked();
				return;
			} else if ("profile".equals(command)) {
				onProfileClicked();
				return;
			}
		}

		if (intent.hasExtra(EXTRA_RESERVATION)) {
			Reservation reservation = (Reservation) intent.getSerializableExtra(EXTRA_RESERVATION);
			showReservationDetails(reservation, false, false, -1, false);
			addFragment(new MyReservationsFragment());
		} else if (intent.hasExtra(EXTRA_BOOK_RESULT)) {
			BookResult bookResult = (BookResult) intent.getSerializableExtra(EXTRA_BOOK_RESULT);
			// Only the book-result path passes true for the second flag and forwards its own
			// open-directly value.
			showReservationDetails(bookResult.getReservation(), true, bookResult.isOpenDirectly(), -1, false);
			addFragment(new MyReservationsFragment());
		} else {
			addFragment(MapFragment.createInstance(intent.getExtras()));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents that arrive while this activity is running take the same path as the first one;
		// addFragment ignores a request for the fragment that is already active.
		processIntent(intent);
	}

	private boolean isOnMap() {
		return activeFragment != null && activeFragment instanceof MapFragment;
	}

	/**
	 * Order matters: the open drawer closes first, then the map may consume the press, and only
	 * after that is the back stack touched.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
			return;
		}
		if (isOnMap() && ((MapFragment) activeFragment).onBackPressed()) {
			return;
		}

		FragmentManager fm = getFragmentManager();

		// The first fragment is also put on the back stack, so popping at a count of 1 would leave
		// an empty frame; with one entry the activity finishes instead.
		if (fm.getBackStackEntryCount() > 1) {
			Log.i("MainActivity", "popping backstack");
			fm.popBackStack();
		} else {
			Log.i("MainActivity", "nothing on backstack, calling super");
			finish();
		}
	}

	/**
	 * Reports the fragment as a screen named "fragments." plus its name when a tracking
	 * application exists; web views also send their URL as custom variable 1.
	 */
	public void trackFragmentAsScreen(AbstractWebserviceFragment fragment) {
		TrackingApplication trackingApplication = getTrackingApplication();
		if (trackingApplication != null) {
			ArrayList<PiwikVariable> piwikVariables = new ArrayList<PiwikVariable>();
			if (fragment instanceof WebViewFragment) {
				piwikVariables.add(new PiwikVariable(1, "url",
						((WebViewFragment) fragment).getUrl()));
			}

			trackingApplication.trackScreen("fragments." + fragment.getName(), fragment.getName(),
					piwikVariables);
		}
	}

	/**
	 * Called with the fragment now shown. It records the fragment, tracks it, and checks its menu
	 * item, which relies on the fragment's menu item id being present in the current menu.
	 */
	public void setActiveFragment(AbstractWebserviceFragment fragment) {
		log("Setting active fragment to " + fragment.getName());
		this.activeFragment = fragment;
		trackFragmentAsScreen(this.activeFragment);
		final int menuItemId = fragment.getMenuItemId();
		final MenuItem item = mMenu.findItem(menuItemId);
		item.setChecked(true);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == LOGOUT_ID) {
			onLogoutClicked();
		} else if (id == LOGIN_ID) {
			onLoginClicked();
		} else if (id == MY_RESERVATIONS_ID) {
			onMyReservationsClicked();
		} else if (id == NEW_RESERVATION_ID) {
			onNewReservationClicked();
		} else if (id == CONTACT_ID) {
			onContactClicked();
		} else if (id == LICENSES_ID) {
			onLicensesClicked();
		} else if (id == PRIVACY_ID) {
			onPrivacyClicked();
		} else if (id == VERSION_ID) {
			onVersionClicked();
		} else if (id == PROFILE_ID) {
			onProfileClicked();
		} else {
			// Any other id is taken as additional content: id 402 maps to list index 2. An index
			// outside the list throws, and the trace is only printed.
			try {
				AdditionalContent additionalContent = getRuntimeConfiguration().getNavigationMenuConfiguration().
						getAdditionalContents().get(id - ADD_CONTENT_BASE_ID);
				onAdditionalContentClicked(additionalContent, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The drawer closes and true is returned for every id, including ids that failed.
		mDrawer.closeDrawer(Gravity.START);
		return true;
	}

	private void onLoginClicked() {
		Bundle bundle = new Bundle();
		// The login dialog is opened with an empty bundle.
		showLoginDialog(bundle);
	}

	private void onPrivacyClicked() {
		Log.i("MainActivity", "onPrivacyClicked");
		// Privacy URLs ending in ".pdf" are opened as a URL; everything else, including a missing
		// URL, shows the in-app privacy fragment.
		if(getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl()!=null &&
				getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl().endsWith(".pdf")) {
			openURL(getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl());
		} else {
			addFragment(new PrivacyFragment());
		}
	}

	private void onLicensesClicked() {
		Log.i("MainActivity", "onLicensesClicked");
		addFragment(new LibrariesFragment());
	}

	private void onNewReservationClicked() {
		Log.i("MainActivity", "onNewReservationClicked");
		addFragment(new MapFragment());
	}

	private void onMyReservationsClicked() {
		Log.i("MainActivity", "onMyReservationsClicked");
		addFragment(new MyReservationsFragment());
	}

	private void onLogoutClicked() {
		Log.i("MainActivity", "onLogoutClicked" );
		setLastUIAction("onLogoutClicked");

		// Pending requests tagged with this activity are cancelled first, so their responses
		// cannot arrive after the session is cleared.
		getVolleySingleton().cancelRequests(this);

		showProgressDialog(R.string.general_please_wait);
		unregisterDeviceOnPushServer();
		// Called directly after unregistering, without waiting for that call to finish.
		onDeviceUnregistered();
	}

	/**
	 * Clears cached data and the stored login, then returns to the login screen.
	 *
	 * @see #unregisterDeviceOnPushServer()
	 */
	private void onDeviceUnregistered() {

		// The runtime configuration is read before the cache is cleared and is later handed to
		// LoginActivity as "runtime_config", only in multiprovider mode.
		RuntimeConfiguration rc = null;
		if (isMultiprovider()) {
			rc = getRuntimeConfiguration();
		}

		CacheAdapter.clear(this);

		PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
		final boolean isInstantTrialLogin = isInstantTrialLogin();

		// An instant trial login wipes all secure preferences; a normal login keeps its stored
		// Login with only the password removed.
		if (isInstantTrialLogin) {
			getSecurePreferences().edit().clear().apply();

		} else {
			final Login login = PreferenceAdapter.getLogin(getSecurePreferences());
			login.setPassword(null);
			PreferenceAdapter.setLogin(getSecurePreferences(), login);
		}

		setLoading(false);

		Intent intent = new Intent(this, LoginActivity.class);
		// Clearing the task means LoginActivity starts alone, so back cannot return to this screen
		// after logout.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (isMultiprovider()) {
			intent.putExtra("runtime_config", (Parcelable) rc);
		}

		startActivity(intent);
		finish();
		useBackTransition();
	}

	public void openDrawer() {
		mDrawer.openDrawer(Gravity.START);
	}

	public DrawerLayout getDrawer() { return mDrawer; }

	private void onContactClicked() {
		if (getProviderConfiguration().getContactInformation() != null) {
			addFragment(new ContactFragment());
		} else {
			dialPhoneNumber(getCallcenterNumber());
		}
	}

	/**
	 * A request for the fragment that is already active does nothing. popBackStackImmediate with
	 * flag 0 pops only the entries above the one named tag and keeps that entry, discarding the
	 * new instance. Only when no entry has that name is the frame replaced and a new entry pushed
	 * under the same tag.
	 */
	private void addFragment(AbstractWebserviceFragment fragment) {
		final String tag = fragment.getName();
		// check if active fragment is the one we got
		if (activeFragment != null && activeFragment.getName().equals(tag)) {
			return;
		}

		FragmentManager fragmentManager = MainActivity.this.getFragmentManager();
		// if the fragment is already on backstack,
		// remove all above and bring the one that got called
		// back to front
		boolean fragmentPopped = fragmentManager.popBackStackImmediate(tag, 0);

		// if fragment not in backstack -> create it
		if (!fragmentPopped) {
			fragmentManager.beginTransaction()
							.replace(R.id.main_content_frame,
									fragment,
									tag)
							.addToBackStack(tag)
							.commit();
		}
	}

	/**
	 * Content with no value is ignored. Without custom tabs, a URL item set to open internally is
	 * shown in a WebViewFragment tied to its menu item; every other case goes to the inherited
	 * handler, which takes no menu item id.
	 */
	public void onAdditionalContentClicked(AdditionalContent additionalContent, int menuItemId) {
		setLastUIAction("onAdditionalContentClicked");
		if (additionalContent == null || additionalContent.getValue() == null
				|| additionalContent.getValue().isEmpty()) {
			return;
		}

		if (!useChromeCustomTabs) {
			switch (additionalContent.getType()) {
				case URL:
					// additional contents may be opened in an in-app web browser
					if (additionalContent.getOpeningMode() != null
							&& additionalContent.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
						addFragment(WebViewFragment.newInstance(additionalContent, menuItemId));
						return;
					}
			}
		}

		super.onAdditionalContentClicked(additionalContent);
	}

	/**
	 * The base class is told first, then the map fragment if it is the one on screen.
	 */
	@Override
	public void onLocationPermissionGranted() {
		super.onLocationPermissionGranted();
		log("onLocationPermissionGranted");
		if (isOnMap()) {
			((MapFragment) activeFragment).onLocationPermissionGranted();
		}
	}

	@Override
	public void onUpdateLocation(Location currentLocation) {
		if (isOnMap()) {
			((MapFragment) activeFragment).onUpdateLocation(currentLocation);
		}
	}

	@Override
	public void onCustomerSelected(Customer customer) {
		super.onCustomerSelected(customer);
		try {
			activeFragment.onCustomerSelected(customer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each social handler takes a View, the signature used by layout android:onClick handlers, and
	 * records the UI action before opening the configured page; failures from the opener are
	 * swallowed.
	 */
	public void onFBClicked(View view) {
		setLastUIAction("onFBClicked");
		try {
			SocialIntentOpener.openFacebook(getRuntimeConfiguration()
					.getNavigationMenuConfiguration().getStartFacebookPageId(), this);
		} catch (Exception ignored) {}


	}

	public void onTWClicked(View view) {
		setLastUIAction("onTWClicked");
		try {
			SocialIntentOpener.openTwitter(getRuntimeConfiguration()
					.getNavigationMenuConfiguration().getStartTwitterName(), this);
		} catch (Exception ignored) {}
	}

	public void onGPClicked(View view) {
		setLastUIAction("onGPClicked");
		try {
			SocialIntentOpener.openGPlus(getRuntimeConfiguration()
					.getNavigationMenuConfiguration().getStartGooglePlusId(), this);
		} catch (Exception ignored) {}
	}

	public void onRateClicked(View view) {
		setLastUIAction("onRateClicked");
		openAppInGooglePlay();
	}

	/**
	 * The mail button opens a mail to the configured start address.
	 */
	public void onMailClicked(View view) {
		setLastUIAction("onMailClicked");
		sendDefaultMail(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress());
	}

	public void onInstagramClicked(View view) {
		setLastUIAction("onInstagramClicked");
		try {
			SocialIntentOpener.openInstagram(getRuntimeConfiguration()
					.getNavigationMenuConfiguration().getStartInstagramName(), this);
		} catch (Exception ignored) {}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activeFragment != null)
			activeFragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onGeoFencesReady() {
		super.onGeoFencesReady();
		if (isOnMap()) {
			((MapFragment) activeFragment).onGeoFencesReady();
		}
	}

	@Override
	public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
		super.onLoginSuccessful(login, loginDialogFragment);
		generateMenu();

		if (activeFragment != null) {
			activeFragment.onLoginSuccessful(login, loginDialogFragment);
		}
	}
	
	@Override
	public void onLoginChanged() {
		super.onLoginChanged();
		
		generateMenu();
	}

	@Override
	public void onLocationPermissionRefused() {
		super.onLocationPermissionRefused();

		if (isOnMap()) {
			try {
				activeFragment.onLocationPermissionRefused();
			} catch (Exception ignored) {

			}
		}
	}

	@Override
	public void onLocationAvailable() {
		super.onLocationAvailable();
		if (isOnMap()) {
			((AbstractMapFragment) activeFragment).onLocationAvailable();
		}
	}

	@Override
	public void onLocationUnavailable() {
		super.onLocationUnavailable();
		if (isOnMap()) {
			((AbstractMapFragment) activeFragment).onLocationUnavailable();
		}
	}

	/**
	 * When the map fragment consumes an event, it never reaches the activity's normal touch
	 * handling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the map fragment gets the first chance to consume touch events
		if (activeFragment instanceof MapFragment) {
			final MapFragment mapFragment = ((MapFragment) activeFragment);
			if (mapFragment.dispatchTouchEvent(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
