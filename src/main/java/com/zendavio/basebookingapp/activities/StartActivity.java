/*
 * Entry activity that records how the app was launched, forwards to the next screen and then
 * finishes itself. It hands any push message bundle to the application, then logs and tracks the
 * intent data and extras. With the multiprovider flag, onNewIntent reads a provider shortcut from
 * a view link, stores it and opens ProviderSelectionActivity. Otherwise it opens onboarding or
 * LoginActivity.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.onboarding.OnBoardingActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.enums.StyleType;

import java.util.Set;

public class StartActivity extends AbstractWebserviceActivity
{
	public static final String MESSAGE_KEY = "message";
	public static final String URL_STRING = "url_string";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies before any view is created.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		if(intent.hasExtra(MESSAGE_KEY))
		{
			Bundle message = intent.getBundleExtra(MESSAGE_KEY);
			((MyApplication)getApplicationContext()).pushMessageReceived(message);
		}

		//log extras
		String extras = "";
		// Example: data "x" and one extra a=1 give "x a : 1; "; with neither, the text stays
		// empty.
		StringBuilder extrasBuilder = new StringBuilder();

		String data = intent.getDataString();
		if (data != null)
		{
			extrasBuilder.append(data + " ");
		}

		Bundle extrasBundle = intent.getExtras();
		if (extrasBundle != null)
		{
			Set<String> keySet = extrasBundle.keySet();
			for (String key : keySet)
			{
				extrasBuilder.append(key);
				extrasBuilder.append(" : ");
				extrasBuilder.append(extrasBundle.get(key));
				extrasBuilder.append("; ");
			}
		}

		extras = extrasBuilder.toString();
		if (extras.isEmpty())
		{
			trackUXEvent(AnalyticsUXAction.app_start, "without parameters");
		}
		else
		{
			log("AppParameters: " + extras);
			trackUXEvent(AnalyticsUXAction.app_start, extras);
		}

		// onNewIntent is called directly so the launch intent goes through the same link parsing
		// as later intents.
		if(getResources().getBoolean(R.bool.multiprovider))
		{
			onNewIntent(intent);
		}
		else
		{
			// Onboarding opens only when a broker API key is configured and no login is saved;
			// extras are not passed to it.
			if(getString(R.string.onboarding_broker_api_key).length() > 0 && !hasSavedLogin())
			{
				Intent i = new Intent(StartActivity.this, OnBoardingActivity.class);
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(StartActivity.this, LoginActivity.class);
				// Extras and link data are passed on so LoginActivity receives the launch
				// parameters.
				if (extrasBundle != null)
				{
					i.putExtras(extrasBundle);
				}

				if (data != null)
				{
					i.putExtra(URL_STRING, data);
				}

				startActivity(i);
			}
		}
		// Finishing after every route keeps this screen out of the back stack.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		String action = intent.getAction();
		String data = intent.getDataString();

		Intent i = new Intent(this, ProviderSelectionActivity.class);
		// Only a view action with data is parsed; otherwise ProviderSelectionActivity opens
		// without a new shortcut.
		if (Intent.ACTION_VIEW.equals(action) && data != null)
		{
			log("Data: " + data);

			//remove trailing slash
			if(data.endsWith("/"))
			{
				data = data.substring(0, data.length() - 1);
			}
			// Example: ".../hosting.carsharing.example/Demo/ABC/x/" loses its trailing slash,
			// keeps "Demo/ABC/x" after the host marker and becomes "demo/abc/x"; the prefix
			// removal gives "abc/x", and the cut at "/" leaves "abc".
			String shortCut = data.substring(data.lastIndexOf("hosting.carsharing.example/") + "hosting.carsharing.example/".length()).toLowerCase();

			// At most one of these prefixes is removed.
			if(shortCut.startsWith("demo/"))
			{
				shortCut = shortCut.replaceFirst("demo/", "");
			}
			else if(shortCut.startsWith("test/"))
			{
				shortCut = shortCut.replaceFirst("test/", "");
			}

			if(shortCut.contains("/"))
			{
				shortCut = shortCut.substring(0, shortCut.indexOf("/"));
			}

			if(!shortCut.isEmpty())
			{
				log("ProviderShortcut: " + shortCut);
				// commit writes synchronously, so the shortcut is stored before
				// ProviderSelectionActivity is started.
				getSecurePreferences().edit().putString(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY, shortCut).commit();
			}
		}

		startActivity(i);
	}

	@Override
	public StyleType getStyleType()
	{
		return null;
	}

	@Override
	protected void onBaseInitialized()
	{

	}
}
