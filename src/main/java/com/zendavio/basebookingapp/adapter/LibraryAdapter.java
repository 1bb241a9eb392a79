/*
 * Lists used libraries, each row showing the library's name and a button labelled with its license
 * name. The license is looked up from the library's license type. A click passes the license name
 * and text to the owning LibrariesFragment, which shows them in a dialog. Rows are inflated from
 * the fragment's parent.
 */
package com.zendavio.basebookingapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.basebookingapp.tools.licenses.License;
import com.zendavio.basebookingapp.tools.licenses.UsedLibrary;

import java.util.ArrayList;

public class LibraryAdapter extends BaseAdapter {

	private ArrayList<UsedLibrary> usedLibraries;
	private LibrariesFragment fragment;

	public LibraryAdapter(final LibrariesFragment fragment, ArrayList<UsedLibrary> usedLibraries) {
		this.fragment = fragment;
		this.usedLibraries = usedLibraries;
	}

	@Override
	public int getCount() {
		return usedLibraries.size();
	}

	@Override
	public UsedLibrary getItem(int position) {
		return usedLibraries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The hash of the library name is the row id, so libraries with the same name share an id.
		return getItem(position).getName().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getParent()).inflate(R.layout.list_item_libraries, parent, false);
		}

		final TextView txtLibraryName = ViewHolder.get(convertView, R.id.libraries_list_item_text_view_title);
		final Button btnLibraryLicense = ViewHolder.get(convertView, R.id.libraries_list_item_button_license_value);

		final UsedLibrary usedLibrary = getItem(position);

		txtLibraryName.setText(usedLibrary.getName());

		// When no License matches the type, this call sets neither the button text nor its
		// listener.
		final License license = License.getLicenseForType(usedLibrary.getLicenseType());
		if (license != null) {
			btnLibraryLicense.setText(license.getName());
			// The listener captures this row's license and is replaced each time the row is bound
			// to a library that has one.
			btnLibraryLicense.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.showLicenseDialog(license.getName(), license.getLicenseText());
				}
			});
		}

		return convertView;
	}

}
