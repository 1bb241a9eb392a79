/*
 * Runs the login screen: it authenticates the user, offers links to extra content and a way back
 * to provider selection. On create it shows a splash for instant trial logins and loads a remote
 * logo in multiprovider mode. It fills up to three bottom buttons from additional-content entries,
 * with an overflow bottom sheet, and moves stored credentials from the old default preferences
 * into secure preferences. The flags baseInitialized, hasFocus and triedLogin make one automatic
 * login attempt run once both the base-initialized callback and window focus have arrived, in
 * either order. Manual login validates the form before handing a Login to the base class.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.chrome_tabs.CustomTabActivityHelper;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;

public class LoginActivity extends AbstractLoginActivity {

	// Variables _________________________________________________________________________________________________________________________
	private EditText										loginView;
	private EditText										passwordView;

	/**
	 * Set only by onBaseInitialized; it is one of the two conditions tryLogin waits for.
	 */
	boolean													baseInitialized									= false;
	/**
	 * Set to true only when focus arrives before a login was tried, and never reset to false.
	 */
	boolean													hasFocus						= false;
	/**
	 * Set once tryLogin gets past both conditions, so the automatic login runs at most once per
	 * activity instance.
	 */
	private boolean											triedLogin						= false;
	/**
	 * Read from the "runtime_config" intent extra; it is null when the activity was started
	 * without that extra.
	 */
	private RuntimeConfiguration							runtimeConfiguration;

	private CustomTabActivityHelper							customTabActivityHelper;
	/**
	 * Entries behind the bottom buttons and the overflow sheet; an entry whose type is null is
	 * shown as the change-provider action.
	 */
	private ArrayList<AdditionalContent>					additionalContents;

	/**
	 * Converts a drawable to a bitmap. Drawables without an intrinsic size are drawn onto a 1x1 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A bitmap drawable that already holds a bitmap returns that bitmap instead of having a
		// new one drawn.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		// A drawable with no intrinsic size, such as a ColorDrawable reporting -1, falls to the
		// 1x1 branch.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// The bounds must match the canvas, or draw would fill only part of the bitmap or spill
		// past it.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// Lifecycle __________________________________________________________________________________________________________________________

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// For an instant trial login the splash hides the form while the automatic trial login
		// runs; setLoading toggles it afterwards.
		if (isInstantTrialLogin()) {
			findViewById(R.id.login_splash_screen_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.login_splash_screen_layout).setVisibility(View.GONE);
		}
		customTabActivityHelper = new CustomTabActivityHelper();
		customTabActivityHelper.setConnectionCallback(this);
		runtimeConfiguration = getIntent().getParcelableExtra("runtime_config");
		if (runtimeConfiguration != null) {
			// If the developer has set a login logo url, and fetching the url is necessary and allowed...
			final String loginLogoUrl =
					runtimeConfiguration.getGeneralConfiguration().getLoginLogoUrl();
			// The logo is fetched only in multiprovider mode with a non-empty URL; login_logo
			// serves as both placeholder and error image.
			if (isMultiprovider() && loginLogoUrl != null && !loginLogoUrl.isEmpty()) {
				// ...start the logo fetching :)
				getVolleySingleton().loadImage(loginLogoUrl,
						(ImageView) findViewById(R.id.login_imageView_logo),
						R.drawable.login_logo, R.drawable.login_logo);
			}
		}
		//Easter egg
		findViewById(R.id.login_imageView_logo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showVersion();
				return true;
			}
		});

		if (isTrialPossible()) {
			findViewById(R.id.login_button_try_me).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.login_button_try_me).setVisibility(View.GONE);
		}
		// initializeBottomButtons reads runtimeConfiguration, which is assigned above, and
		// initializeViews assigns the two EditText fields that tryLogin and startLogin read.
		initializeBottomButtons();
		migrateFromOldVersionIfNecessary();
		initializeViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The custom tabs service is bound in onStart and unbound in onStop, so each bind is
		// paired with an unbind.
		customTabActivityHelper.bindCustomTabsService(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		customTabActivityHelper.unbindCustomTabsService(this);
	}

	private void showVersion() {
		try {
			String versionName =
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// Combines the package version with two resource strings, e.g. "2.0" with "r" and "b"
			// shows "2.0 (r-b)".
			showInfo(versionName + " (" + getString(R.string.rest_version_name) + "-" + getString(R.string.base_booking_app_version_name) + ")");
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info lookup fails, no info is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Migrates the username, password and default-customer from the old default shared preferences to the new format (secure
	 * preferences, different keys).
	 */
	private void migrateFromOldVersionIfNecessary() {
		final SharedPreferences oldSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String username = oldSharedPreferences.getString("defaultName", null);
		// Migration runs only while the old "defaultName" key exists; that key is removed below,
		// so later launches skip the whole block.
		if (username != null) {
			Login login = new Login(username, null);
			final String password = oldSharedPreferences.getString("defaultPassword", null);
			if (password != null) {
				login.setPassword(password);
			}
			// Remove old entries
			oldSharedPreferences
					.edit()
					.remove("defaultName")
					.remove("defaultPassword").apply();
			// Write to new secure prefs
			PreferenceAdapter.setLogin(getSecurePreferences(), login);

			// -1 marks a missing old default customer, and in that case nothing is written.
			int defaultCustomerId = oldSharedPreferences.getInt("defaultCustomer",
					-1);
			if (defaultCustomerId != -1) {
				PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomerId);
			}
		}
	}

	private void initializeBottomButtons() {
		final TextView firstButton =
				(TextView) findViewById(R.id.login_textView_first_additional_content);
		final TextView secondButton =
				(TextView) findViewById(R.id.login_textView_second_additional_content);
		final TextView moreButton =
				(TextView) findViewById(R.id.login_textView_third_additional_content);
		// All three buttons start hidden; prepareTextViewWithAdditionalContent makes visible only
		// the ones it can fill.
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		if (isMultiprovider()) {
			additionalContents = new ArrayList<>();
			// A non-empty configured list is used as is; otherwise register and forgot-password
			// links are built from whichever URLs are non-empty.
			if (runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin() != null
					&& !runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin().isEmpty()) {
				additionalContents.addAll(runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin());
			} else {
				final String registerUrl =
						runtimeConfiguration.getGeneralConfiguration().getRegisterUrl();
				if (!TextUtils.isEmpty(registerUrl)) {
					additionalContents
							.add(new AdditionalContent(getString(R.string.login_register),
							AdditionalContentType.URL, registerUrl, AdditionalContent.OpeningMode.external));
				}
				String forgotPasswordUrl =
						runtimeConfiguration.getGeneralConfiguration().getForgotPasswordUrl();
				if (!TextUtils.isEmpty(forgotPasswordUrl)) {
					additionalContents.add(new AdditionalContent(getString(R.string.login_forgot_password),
							AdditionalContentType.URL, forgotPasswordUrl, AdditionalContent.OpeningMode.external));
				}
			}
			// The entry built with no arguments always goes last in multiprovider mode, after the
			// configured or URL-based links.
			additionalContents.add(additionalContents.size(), new AdditionalContent());
		} else {
			additionalContents = getAdditionalContentForLogin(AdditionalContentVisibility.onlyOnStart);
		}
		// With more than three entries, entries 0 and 1 get their own buttons and the third button
		// opens a sheet. For example, five entries show 0 and 1 directly and 2 to 4 in the sheet.
		// With exactly three entries each gets its own button, and with fewer the unused buttons
		// stay hidden.
		if (additionalContents.size() > 3) {
			prepareTextViewWithAdditionalContent(firstButton, additionalContents, 0);
			prepareTextViewWithAdditionalContent(secondButton, additionalContents, 1);
			moreButton.setText(R.string.login_additional_content_more);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onMoreClicked();
				}
			});
			moreButton.setVisibility(View.VISIBLE);
		} else {
			prepareTextViewWithAdditionalContent(firstButton, additionalContents, 0);
			prepareTextViewWithAdditionalContent(secondButton, additionalContents, 1);
			prepareTextViewWithAdditionalContent(moreButton, additionalContents, 2);
		}
	}

	private void onMoreClicked() {
		final ArrayList<AdditionalContent> moreContents = new ArrayList<>(
				additionalContents.subList(2, additionalContents.size()));
		BottomSheet.Builder bottomSheetBuilder =
				new BottomSheet.Builder(this, R.style.BottomSheet_Style_Login);
		for (AdditionalContent actualContent : moreContents) {
			if (actualContent.getType() != null) {
				// The sheet id is the entry's position in moreContents, and the listener below
				// uses it to look the entry up again.
				bottomSheetBuilder.sheet(moreContents.indexOf(actualContent), ViewTools
						.getTintedDrawable(this,
								Tools.getDrawableResForAdditionalContent(
										actualContent, false), R.color.login_link_text),
						Tools.getTitleForAdditionalContent(this, actualContent));
			} else {
				// Add a button to go back to the provider selection
				bottomSheetBuilder.sheet(moreContents.indexOf(actualContent), ViewTools
						.getTintedDrawable(this,
								R.drawable.ic_additional_contents_settings,
								R.color.login_link_text),
						getString(R.string.login_change_provider));
			}
		}
		bottomSheetBuilder.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int indexOfClickedContent) {
				// The index the sheet passes back is the id given to the item above.
				AdditionalContent additionalContentClicked =
						moreContents.get(indexOfClickedContent);
				if (additionalContentClicked.getType() != null) {
					onAdditionalContentClicked(additionalContentClicked);
				} else {
					onChangeProviderClicked();
				}
			}
		});
		// The dark sheet theme is chosen from the app background color so the sheet contrasts with
		// the screen.
		if (GeneralTools.isColorDark(getResources().getColor(R.color.background))) {
			// If backgroundColor is dark, use dark version of the bottomSheet dialog
			bottomSheetBuilder.darkTheme();
		}
		bottomSheetBuilder.show();
	}

	@Override
	public void onAdditionalContentClicked(AdditionalContent additionalContent) {
		// The click is tracked first, and then the base class handles the content itself.
		trackUXEvent(AnalyticsUXAction.login_additional_content_button_clicked,
				AnalyticsTools.getAnalyticsLabelForAdditionalContent(this, additionalContent));
		super.onAdditionalContentClicked(additionalContent);
	}

	private void prepareTextViewWithAdditionalContent(final TextView textView,
			final ArrayList<AdditionalContent> additionalContents, final int posInAdditionalContents) {
		try {
			// A position past the end of the list throws here, and the catch below hides the
			// button.
			final AdditionalContent additionalContent = additionalContents.get(posInAdditionalContents);
			if (additionalContent.getType() != null) {
				textView.setText(Tools.getTitleForAdditionalContent(this, additionalContent));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onAdditionalContentClicked(additionalContent);
					}
				});
			} else {
				// Add a button to go back to the provider selection
				textView.setText(R.string.login_change_provider);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onChangeProviderClicked();
					}
				});
			}
			textView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// IndexOutOfBounds etc. -> simply hide
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the "providerShortCut_key" entry before opening provider selection, and finishing
	 * removes this screen from the back stack.
	 */
	private void onChangeProviderClicked() {
		setLastUIAction("onChangeProviderClicked");
		getSecurePreferences().edit().remove("providerShortCut_key").apply();
		startActivity(new Intent(this, ProviderSelectionActivity.class));
		useBackTransition();
		finish();
	}

	// Login mechanics ____________________________________________________________________________________________________________________
	//-----------------------------------------------------------------------------------------------------------------------------
	// How it works:
	//-----------------------------------------------------------------------------------------------------------------------------
	// Try Login whenever onBaseInitialized AND onWindowFocusChanged(true) are called (in every order).
	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Focus changes after a login attempt has started are ignored.
		if (focus && !triedLogin) {
			hasFocus = true;
			tryLogin();
		}
	}

	private void tryLogin() {
		// Both flags are needed, so whichever callback arrives second makes the attempt.
		if (hasFocus && baseInitialized) {
			triedLogin = true;

			// Try login with hardcoded username and password if set in resources...
			if (!getString(R.string.default_username).isEmpty() && !getString(R.string.default_password).isEmpty()) {
				startLogin(new Login(getString(R.string.default_username), getString(R.string.default_password)));
				return;
			}

			// Try login with saved login...
			final Login login = PreferenceAdapter.getLogin(getSecurePreferences());
			if (login != null && login.getUsername() != null) {
				// If login has already been performed before and not reset...
				loginView.setText(login.getUsername());
				passwordView.setText(login.getPassword());
				startLogin();
				return;
			}

			// ...or try login with trial account (if necessary)
			if (isInstantTrialLogin()) {
				startLogin(new Login(getString(R.string.trial_username), getString(R.string.trial_password)));
				return;
			}

			// Otherwise, just show the login mask.
			// User has to click on login button.

		}
	}

	@Override
	protected void onBaseInitialized() {
		// The flag is set even when a login was already tried, but tryLogin is then skipped.
		baseInitialized = true;
		if (!triedLogin) {
			tryLogin();
		}
	}

	private void initializeViews() {
		loginView = (EditText) findViewById(R.id.login_editText_username);
		passwordView = (EditText) findViewById(R.id.login_editText_password);
		passwordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The keyboard's Go action on the password field takes the same path as
						// the login button, with a null view.
						if (id == EditorInfo.IME_ACTION_GO) {
							onLoginClicked(null);
							return true;
						}
						return false;
					}
				});

		// The field is set to the default typeface, and the password transformation is set
		// explicitly so the characters stay masked.
		passwordView.setTypeface(Typeface.DEFAULT);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());
	}

	@SuppressWarnings("UnusedParameters")
	public void onLoginClicked(View view) {
		setLastUIAction("onLoginClicked");
		trackUXEvent(AnalyticsUXAction.login_login_button_clicked);
		startLogin();
	}

	/**
	 * Attempts to sign in with the account specified by the login form. If there are form errors (missing fields), the errors
	 * are presented and no actual login attempt is made.
	 */
	public void startLogin() {

		// Reset errors.
		loginView.setError(null);
		passwordView.setError(null);

		// 0 means the form is valid and 1 means a field error was set.
		int cancel = 0;

		// Check for a valid login, if the user entered one.
		if (loginView.getText().toString().trim().length() == 0) {
			loginView.setError(getString(R.string.login_error_no_username));
			cancel = 1;
		} else if (passwordView.getText().toString().trim().length() == 0) {
			passwordView.setError(getString(R.string.login_error_no_password));
			cancel = 1;
		}
		if (cancel > 0) {
			// There was an error; don't attempt login.
		} else {
			// Values are trimmed here, matching the emptiness check above.
			startLogin(new Login(loginView.getText().toString().trim(), passwordView.getText().toString().trim()));
		}
	}

	@Override
	public void setLoading(boolean setLoading) {
		// While loading, the input fields are hidden; the splash is switched only for instant
		// trial logins.
		super.setLoading(setLoading);
		if (setLoading) {
			findViewById(R.id.login_layout_inputs).setVisibility(View.GONE);
			if (isInstantTrialLogin()) {
				findViewById(R.id.login_splash_screen_layout).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.login_layout_inputs).setVisibility(View.VISIBLE);
			if (isInstantTrialLogin()) {
				findViewById(R.id.login_splash_screen_layout).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public StyleType getStyleType() {
		// The login screen uses the style without an action bar.
		return StyleType.noActionbar;
	}

	@SuppressWarnings("UnusedParameters")
	public void onTryClicked(View view) {
		trackUXEvent(AnalyticsUXAction.login_try_button_clicked);
		// The trial login itself is started by the base class.
		startTrialLogin();
	}
}
