package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Login dialog that signs in with username and password. */
public class LoginDialogFragment extends DialogFragment implements RequestCaller {

	private EditText loginView;
	private EditText passwordView;

	private SecurePreferences securePreferences;
	private View view;

	// Connection parameter cache
	private RequestParameter requestParameter;

	private Profile mProfile;
	private Customer mSelectedCustomer;
	private ArrayList<Reservation> mCurrentReservations;
	private ProviderConfiguration mProviderConfiguration;

	// Additional content shown below the login form
	private ArrayList<AdditionalContent> additionalContents;

	// Cached reference on parent activity
	private AbstractWebserviceActivity parentActivity;

	public static LoginDialogFragment newInstance(Bundle bundle) {
		LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
		loginDialogFragment.setArguments(bundle);
		return loginDialogFragment;
	}

	/**
	 * The cast requires the hosting activity to be an AbstractWebserviceActivity; getActivity is
	 * null before the fragment is attached, in which case nothing is cached and the next call asks
	 * again.
	 */
	private AbstractWebserviceActivity getParentActivity() {
		// Parent activity is cached after first access
		if (parentActivity == null) {
			parentActivity = (AbstractWebserviceActivity) getActivity();
		}
		return parentActivity;
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getParentActivity().getDialogStyle());

		builder.setTitle(getString(R.string.login_dialog_title))
				.setPositiveButton(R.string.login_button_text, null) // Listener im OnShowListener (Standard verhindert das Schliessen)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog builder hosts the view.
		view = inflater.inflate(R.layout.dialog_login, null);

		// Zusatzbuttons initialisieren
		initializeBottomButtons(view);

		// Views initialisieren
		initializeViews();

		builder.setView(view);

		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns null until the dialog is shown, so the login listener is
				// attached here; replacing the button's own listener keeps the dialog open after
				// empty-field errors or a failed login.
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onLoginClicked();
					}
				});
			}
		});

		return alertDialog;
	}

	/** Text-based inputs with enter handler for login and password view. */
	private void initializeViews() {

		loginView = (EditText) view.findViewById(R.id.login_editText_username);

		passwordView = (EditText) view.findViewById(R.id.login_editText_password);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Only the Go action starts the login; returning true consumes it, any other
				// action is left to the default handling.
				if (id == EditorInfo.IME_ACTION_GO) {
					onLoginClicked();
					return true;
				}
				return false;
			}
		});

		// Keep the default font on the password field while hiding its characters
		passwordView.setTypeface(Typeface.DEFAULT);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void onLoginClicked() {
		log("onLoginClicked");
		// Recorded before validation, so it is set even when a field turns out to be empty.
		getParentActivity().setLastUIAction("onLoginClicked");

		// Remove error views
		loginView.setError(null);
		passwordView.setError(null);

		// Are the most basic fields filled out?
		if(loginView.getText().toString().trim().length() == 0) {
			loginView.setError(getString(R.string.login_error_no_username));
			return;
		} else if(passwordView.getText().toString().trim().length() == 0) {
			passwordView.setError(getString(R.string.login_error_no_password));
			return;
		}

		// Login object from trimmed input values
		startLogin(new Login(loginView.getText().toString().trim(), passwordView.getText().toString().trim()));
	}

	/** Starts the login to cocosoft CMS backend with REST API.<BR>
	 *	<BR>
	 *	If login succeeds, a {@link Profile} object will be returned
	 *	from webservice and {@link #onLoginSuccessful(Profile)}
	 *	will be called. Otherwise, {@link #onError(RequestError)}
	 *	will be called.<BR>
	 *	<BR>
	 *	<b>See also</b>: {@link #onError(RequestError)},
	 * 	{@link #onLoginSuccessful(Profile)},
	 * 	{@link #onLoginCompleted()}
	 *
	 * @param login Login object
	 */
	private void startLogin(Login login) {
		log("startLogin");

		// Create new RequestParameter with login
		RequestParameter rpOld = getParentActivity().getRequestParameter();
		// Keeps base URL, timeout, retries, debug flag and app version from the activity but
		// carries the new login; getRequestParameter returns this field, so it is assigned before
		// the request is created with this fragment as caller.
		requestParameter = new RequestParameter(login, rpOld.getBaseURL(), rpOld.getTimeout(), rpOld.getRetries(), rpOld.isDebug(), rpOld.getAppVersion());

		// No Internet connection? Show toast
		if(!GeneralTools.isOnline(getParentActivity())) {
			showError(R.string.error_no_internet_connection_message);
			return;
		}

		// Set loading view
		setLoading(true);

		// Create login request and start it
		GetExtendedProfile login_webservice_call = new GetExtendedProfile(this, true, true, true, true, Locale
				.getDefault()) {

			@Override
			protected void deliverResponse(Profile object) {
				onLoginSuccessful(object);
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(login_webservice_call);
	}

	/** Handles successfully processed login requests.
	 *	<BR><BR>
	 *	Reads customers, reservations and provider configuration from the
	 * 	returned Profile object and selects the customer to use. If the
	 * 	profile has no customers, a dialog offers to call the call center. */
	private void onLoginSuccessful(Profile profile) {
		log("onLoginSuccessful");
		mProfile = profile;
		final List<Customer> response_customers = profile.getCustomers();

		if(profile.getSystemuser() != null) {
			// Only recorded when the profile carries a system user.
			getParentActivity().enrichCrashlytics("logged_in_systemuser", profile.getSystemuser().getId());
		}
		mProviderConfiguration = profile.getProviderConfiguration();

		if(response_customers != null && !response_customers.isEmpty()) {
			// Selected customer (default is the first active one in list)
			Customer selectedCustomer = null;

			// Preselect mSelectedCustomer if user has defined it
			int defaultId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
			// No break, so if several customers share the stored id the last match wins.
			for (Customer customer : response_customers) {
				if (customer.getId() == defaultId) {
					selectedCustomer = customer;
				}
			}
			// No mSelectedCustomer found? Take the first active one of the list and save it
			if (selectedCustomer == null && response_customers.size() > 0) {
				// Only reached when no customer matches the stored id; its id is saved so the next
				// login preselects the same customer.
				selectedCustomer = LoginActivity.getFirstActiveCustomerIfPresent(response_customers);
				PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), selectedCustomer.getId());
			}

			mSelectedCustomer = selectedCustomer;
			ArrayList<Reservation> reservations = profile.getCurrentReservations();
			// A missing reservation list is replaced by an empty one before it is passed to the
			// activity.
			mCurrentReservations = reservations == null ? new ArrayList<Reservation>() : reservations;

			// Continue logging in
			onLoginCompleted();
		} else {
			new AlertDialog.Builder(getParentActivity(), getParentActivity().getDialogStyle())
					.setTitle(R.string.login_no_customer_title)
					.setMessage(R.string.login_no_customer_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.login_no_customer_call_callcenter_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getParentActivity().onCallcenterButtonClicked();
				}
			}).show();
			// onLoginCompleted is not reached in this branch, so the progress dialog is hidden
			// here and the login dialog stays open.
			setLoading(false);
		}
	}

	/** Final login step: Assign received objects to activity fields
	 * 	for further management in activity, then notify the parent
	 * 	activity. */
	private void onLoginCompleted() {
		log("onLoginCompleted");

		// Reservations
		getParentActivity().setReservations(mCurrentReservations);

		// provider configuration
		getParentActivity().setProviderConfiguration(mProviderConfiguration);

		// Profile
		getParentActivity().setProfile(mProfile);

		// Selected customer
		getParentActivity().setSelectedCustomer(mSelectedCustomer);

		// Secure save login data (= save username and (trimmed) password)
		final Login login = getRequestParameter().getLogin();
		Login defaultLogin = new Login();
		defaultLogin.setUsername(login.getUsername());
		// The saved password comes from the field, trimmed again, while the username comes from
		// the login stored in requestParameter.
		defaultLogin.setPassword(passwordView.getText().toString().trim());
		PreferenceAdapter.setLogin(getSecurePreferences(), defaultLogin);

		// Register this app with systemuser id on push server
		if (mProfile.getSystemuser() != null) {
			getParentActivity().registerDeviceOnPushServer("" + mProfile.getSystemuser().getId());
		}

		onReady();
	}

	/** Ready to go! */
	private void onReady() {
		// Passes the login held by requestParameter, the one built from the trimmed input in
		// startLogin.
		getParentActivity().onLoginSuccessful(requestParameter.getLogin(), this);
	}

	/**
	 * This method is called whenever a Volley request returns an error
	 * response. Always needed to display correct error message to user.
	 */
	public void onError(RequestError error) {
		// Checks run in order: 401 and 500-or-higher first; any exception there, such as a missing
		// VolleyError or network response, is swallowed so the later steps still run. Other status
		// codes fall through to step 2.
		setLoading(false);

		// STEP 1: NetworkResponse != null - standard HTTP response?
		try {
			// SpecialCase: Unauthorized request
			if (error.getVolleyError().networkResponse.statusCode == 401) { // Unauthorized
				showError(getString(R.string.error_unauthorized));
				return;
			} else if (error.getVolleyError().networkResponse.statusCode >= 500) { // 500 errors
				showError("Internal server error, we are sorry!");
				getParentActivity().logCocosoftError(error);
				return;
			}
		} catch (Exception e) {}

		// STEP 2: CocosoftErrorResponse != null - a logical cocosoft CMS error?
		if (error.getCocosoftErrorResponse() != null) {
			// Get message from cocosoft CMS error
			int messageResIdForSuccesscode = Tools.getMessageResIdForSuccesscode(getParentActivity(), error.getCocosoftErrorResponse().getSuccessCode());

			// -1 means no message resource is known for this success code.
			if(messageResIdForSuccesscode != -1) {
				showError(messageResIdForSuccesscode);
			} else {
				// Unknown success code: Fallback
				String messageFromBackend = error.getCocosoftErrorResponse().getMessage();
				if (messageFromBackend != null) {
					showError(messageFromBackend);
				} else {
					showError("Unknown success code: "
							+ error.getCocosoftErrorResponse().getSuccessCode());
				}
			}

		} else if (error.getVolleyError() != null) {
			// STEP 3: VolleyError != null - something bad with network/server parsing?
			VolleyError volleyError = error.getVolleyError();

			// A VolleyError without a network response is reported as a missing internet
			// connection.
			if (volleyError.networkResponse == null) {
				// No internet connection
				showError(R.string.error_no_internet_connection_message);
			} else {
				// All other errors (from current volley implementation)
				showError(Tools.messageFormat(getString(R.string.error_unknown_network_response), volleyError.networkResponse.statusCode));
			}
		} else {
			// STEP 4: No volley response attached with error -> something really bad happened
			showError(getString(R.string.error_unknown));
		}
	}

	private void addRequestToQueue(GsonRequest requestPost) {
		getParentActivity().getVolleySingleton().addRequestToQueue(requestPost, this);
	}

	private void setLoading(boolean loading) {
		if (loading) {
			getParentActivity().showProgressDialog(getString(R.string.login_dialog_loading_message));
		} else {
			getParentActivity().hideProgressDialog();
		}
	}

	private void showError(String error) {
		// Errors always hide the progress dialog before the toast, so every failure path leaves
		// the form usable.
		setLoading(false);
		Toast.makeText(getParentActivity(), error, Toast.LENGTH_SHORT).show();
	}

	private void showError(int errorResId) {
		setLoading(false);
		Toast.makeText(getParentActivity(), errorResId, Toast.LENGTH_SHORT).show();
	}

	private void log(String message) {
		getParentActivity().log(this, message);
	}

	/** Initialize additional content buttons. */
	private void initializeBottomButtons(View view) {

		TextView additionalContentFirst = (TextView) view.findViewById(R.id.login_textView_first_additional_content);
		TextView additionalContentSecond = (TextView) view.findViewById(R.id.login_textView_second_additional_content);
		TextView additionalContentThird = (TextView) view.findViewById(R.id.login_textView_third_additional_content); // "Mehr"-Button

		// Get login additional values
		List<AdditionalContent> allBottomButtons = getParentActivity().getAdditionalContentForLogin(AdditionalContentVisibility.onlyInDialog);

		// Up to three entries fill the three text views directly; more than three turns the third
		// into a "More" button.
		final int DIALOG_MAX_ADDITIONAL_CONTENTS = 3;
		RuntimeConfiguration runtimeConfiguration;
		// Provider switching only needed for multi provider
		if(getParentActivity().isMultiprovider()) {
			// Multi-provider apps discard the activity's list and build it from the runtime
			// configuration instead.
			allBottomButtons = new ArrayList<>();
			runtimeConfiguration = getParentActivity().getRuntimeConfiguration();

			if (runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin() != null
					&& !runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin().isEmpty()) {
				// Load additional contents from general configuration
				allBottomButtons.addAll(runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin());
			} else {
				// Fallback: Load from register and forgot password URL
				String registerUrl = runtimeConfiguration.getGeneralConfiguration().getRegisterUrl();
				// Each fallback link is added only when its URL is configured, so the list may end
				// up holding just the change-provider entry.
				if (registerUrl != null) {
					allBottomButtons.add(new AdditionalContent(getString(R.string.login_register), AdditionalContentType.URL, registerUrl,
							AdditionalContent.OpeningMode.external));
				}
				String forgotPasswordUrl = runtimeConfiguration.getGeneralConfiguration().getForgotPasswordUrl();
				if (forgotPasswordUrl != null) {
					allBottomButtons.add(new AdditionalContent(getString(R.string.login_forgot_password), AdditionalContentType.URL, forgotPasswordUrl,
							AdditionalContent.OpeningMode.external));
				}
			}
			// Add "Change Provider" entry (AdditionalContent with null type to be recognized later in click listener)
			allBottomButtons.add(allBottomButtons.size(), new AdditionalContent());
		}

		// The cast requires getAdditionalContentForLogin to return an ArrayList when the app is
		// not multi-provider.
		final ArrayList<AdditionalContent> fAllButtons = (ArrayList<AdditionalContent>) allBottomButtons;
		additionalContents = fAllButtons;

		// Too many entries: 3rd = "More" button
		if (fAllButtons.size() > DIALOG_MAX_ADDITIONAL_CONTENTS) {
			prepareTextViewWithAdditionalContent(additionalContentFirst, fAllButtons, 0);
			prepareTextViewWithAdditionalContent(additionalContentSecond, fAllButtons, 1);
			additionalContentThird.setText(R.string.login_additional_content_more);
			additionalContentThird.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreClicked();
				}
			});
		} else {
			prepareTextViewWithAdditionalContent(additionalContentFirst, fAllButtons, 0);
			prepareTextViewWithAdditionalContent(additionalContentSecond, fAllButtons, 1);
			prepareTextViewWithAdditionalContent(additionalContentThird, fAllButtons, 2);
		}
	}

	private void prepareTextViewWithAdditionalContent(TextView additionalContentTextView, ArrayList<AdditionalContent> bottomButtons, int position) {
		try {
			final AdditionalContent additionalContent = bottomButtons.get(position);
			additionalContentTextView.setText(Tools.getTitleForAdditionalContent(getParentActivity(), additionalContent));
			additionalContentTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getParentActivity().onAdditionalContentClicked(additionalContent);
				}
			});
		} catch (Exception e) {
			// A position past the list end throws and lands here, so unused slots are hidden; an
			// empty list hides all three views.
			additionalContentTextView.setVisibility(View.GONE);
		}
	}

	private void onMoreClicked() {
		// Entries from index 2 onward, i.e. everything not shown in the first two text views;
		// sheet ids below are indexes into this list.
		final ArrayList<AdditionalContent> moreContents = new ArrayList(additionalContents.subList(2, additionalContents.size()));
		BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), R.style.BottomSheet_Style_Login);

		// Other additional contents
		for (AdditionalContent content : moreContents) {
			if(content.getType() != null) {
				// indexOf compares with equals, so two equal entries would both get the index of
				// the first one.
				builder.sheet(moreContents.indexOf(content),
						ViewTools.getTintedDrawable(getParentActivity(), Tools.getDrawableResForAdditionalContent(content, false),
								R.color.login_link_text),
						Tools.getTitleForAdditionalContent(getParentActivity(), content));
			} else {
				// Provider switching needed: "Change Provider"
				builder.sheet(moreContents.indexOf(content), ViewTools.getTintedDrawable(getParentActivity(), R.drawable
						.ic_additional_contents_settings, R.color.login_link_text), getString(R.string.login_change_provider));
			}
		}

		builder.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The position received here is used as an index into moreContents, matching the
				// ids given to builder.sheet.
				final AdditionalContent selectedContent = moreContents.get(position);
				// Provider change clicked? (null type)
				if(selectedContent.getType() != null) {
					getParentActivity().onAdditionalContentClicked(selectedContent);
				} else {
					// Back to the provider selection, as the login screen's change-provider entry does
					getSecurePreferences().edit().remove(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY).apply();
					startActivity(new Intent(getParentActivity(), ProviderSelectionActivity.class));
					getParentActivity().finish();
				}
			}
		});
		// The dark sheet theme is chosen from the brightness of the background color resource.
		if(GeneralTools.isColorDark(getResources().getColor(R.color.background))) {
			builder.darkTheme();
		}
		builder.show();
	}

	@Override
	public RequestParameter getRequestParameter() {
		return requestParameter;
	}

	@Override
	public void logNetworkRequest(int statusCode, String url, long timeForNetwork, boolean parsed) {
		getParentActivity().logNetworkRequest(statusCode, url, timeForNetwork, parsed);
	}

	/**
	 * Fetched from the parent activity once and reused for later reads and writes of the default
	 * customer and login.
	 */
	public SecurePreferences getSecurePreferences() {
		if(securePreferences == null) {
			securePreferences = getParentActivity().getSecurePreferences();
		}
		return securePreferences;
	}
}
