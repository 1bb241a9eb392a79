/*
 * Shows a cost estimate in a simple alert dialog. newInstance stores the CostEstimate in the
 * arguments, and onCreateDialog reads it back, formats the money values through the host activity
 * and places them in the dialog layout. The host activity must be an AbstractWebserviceActivity,
 * since formatting and the dialog style both come from it.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;

public class EstimateDialogFragment extends DialogFragment {
	public static final String KEY_ESTIMATE = "estimate";
	/**
	 * Cached on first use by getParentActivity.
	 */
	private AbstractWebserviceActivity parentActivity;

	/**
	 * Creates a new instance of the dialog and sets the data as arguments
	 * 
	 * @param aEstimate
	 *            Estimate data
	 * 
	 * @return Instance of this class
	 */
	public static EstimateDialogFragment newInstance(CostEstimate aEstimate) {
		EstimateDialogFragment dlg = new EstimateDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_ESTIMATE, aEstimate);
		dlg.setArguments(args);
		return dlg;
	}

	private AbstractWebserviceActivity getParentActivity() {
		if(parentActivity == null){
			// The cast fails with ClassCastException if the dialog is shown from any other
			// activity type.
			parentActivity = (AbstractWebserviceActivity) getActivity();
		}
		return parentActivity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		
		// With a null estimate the value fields keep whatever the layout defines.
		CostEstimate estimate = (CostEstimate) getArguments().getSerializable(KEY_ESTIMATE);
		// No parent is passed because the AlertDialog supplies the container when setView is
		// called.
		final View view = inflater.inflate(R.layout.dialog_estimate, null);

		final TextView time = (TextView) view.findViewById(R.id.estimate_time_value);
		final TextView km = (TextView) view.findViewById(R.id.estimate_km_value);
		final TextView fees = (TextView) view.findViewById(R.id.estimate_fees_value);
		final TextView total = (TextView) view.findViewById(R.id.estimate_total_value);
		final TextView km_incl = (TextView) view.findViewById(R.id.estimate_km_incl_value);


		if (estimate != null) {
			time.setText(getParentActivity().formatMoneyAmount(estimate.getTimeCost()));
			km.setText(getParentActivity().formatMoneyAmount(estimate.getKmCost()));
			fees.setText(getParentActivity().formatMoneyAmount(estimate.getFees()));
			total.setText(getParentActivity().formatMoneyAmount(estimate.getTotal()));
			// Converted to text by string concatenation rather than formatMoneyAmount, so it shows
			// without money formatting.
			km_incl.setText(""+estimate.getKmInklusive());

		}

		// Build the dialog and set up the button click handlers
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), getParentActivity().getDialogStyle());
		
		alertDialogBuilder.setView(view);
		
		alertDialogBuilder.setTitle(getString(R.string.estimate_detail_dialog_title));
		
		// A null listener still closes the dialog when OK is pressed.
		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), null);

		return alertDialogBuilder.create();
	}
}
