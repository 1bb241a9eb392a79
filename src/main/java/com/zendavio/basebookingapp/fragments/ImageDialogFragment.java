package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

/**
 * Used for creating an image dialog.
 */
public class ImageDialogFragment extends DialogFragment {
	
	private AbstractWebserviceActivity getParentActivity() {
		return (AbstractWebserviceActivity) getActivity();
	}

	/**
	 * Must be shown as a dialog, since getDialog() is null otherwise. The title is removed here
	 * because requestFeature only works before the content is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Remove title of dialog
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_image_dialog, container,
				false);

		// Load image into image view
		ImageView imageView = (ImageView) v.findViewById(R.id.fragment_image_dialog_imageView);
		// The host activity decides which image is loaded into the view.
		getParentActivity().loadImage(imageView);
		
		return v;
	}
}
