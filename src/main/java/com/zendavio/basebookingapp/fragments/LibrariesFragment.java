/*
 * Lists the open-source libraries used by the app, read from the bundled asset used_libraries.json
 * and sorted by name. onCreateView fills a ListView through LibraryAdapter, sets the toolbar and
 * title, and tapping an entry opens the library's URL in another app when one can handle it.
 * showLicenseDialog shows a license text in an alert with an OK button.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.adapter.LibraryAdapter;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.licenses.UsedLibrary;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LibrariesFragment extends AbstractMainFragment {

	private LibraryAdapter libraryAdapter;
	private View view;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_licenses, container, false);
		ListView listViewLicenses = (ListView) view.findViewById(R.id.licenses_list_view);
		// The adapter receives this fragment along with the sorted library list.
		libraryAdapter = new LibraryAdapter(this, getUsedLibraries());
		listViewLicenses.setAdapter(libraryAdapter);
		listViewLicenses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's position selects the library from the adapter.
				onLibraryClicked(libraryAdapter.getItem(position));
			}
		});

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
		setToolbar(toolbar);
		setTitle(R.string.menu_open_source_licences_title);

		return view;
	}
	
	private void onLibraryClicked(UsedLibrary usedLibrary) {
		// Open URL
		Uri webpage = Uri.parse(usedLibrary.getUrl());
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// When no installed app can open the URL, the tap is ignored instead of crashing.
		if (intent.resolveActivity(getParent().getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * Any failure to read or parse the asset yields an empty list, so the screen still opens.
	 */
	public ArrayList<UsedLibrary> getUsedLibraries() {
		ArrayList<UsedLibrary> usedLibraries = null;
		String usedLibrariesJSON = Tools.loadAssetJSONString(getParent(), "used_libraries.json");

		if (usedLibrariesJSON == null) {
			usedLibraries = new ArrayList<UsedLibrary>();
		} else {
			try {
				Gson gson = CacheAdapter.getGson();
				// The anonymous TypeToken subclass keeps the generic element type, which erasure
				// would otherwise lose.
				Type listType = new TypeToken<ArrayList<UsedLibrary>>() {
				}.getType();
				usedLibraries = gson.fromJson(usedLibrariesJSON, listType);
			} catch (Exception e) {
				usedLibraries = new ArrayList<UsedLibrary>();
			}
		}

		Collections.sort(usedLibraries, new Comparator<UsedLibrary>() {

			@Override
			public int compare(UsedLibrary lhs, UsedLibrary rhs) {
				// String.compareTo is case-sensitive, so "Zebra" sorts before "apache"; every
				// library needs a non-null name.
				return lhs.getName().compareTo(rhs.getName());
			}

		});
		
		return usedLibraries;
	}

	public void showLicenseDialog(String libraryName, String licenseContent) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
		// OK only dismisses the dialog.
		alertDialogBuilder.setTitle(libraryName).setMessage(licenseContent).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public int getMenuItemId() {
		return MainActivity.LICENSES_ID;
	}

	@Override
	public String getName() {
		return "libraries";
	}

}
