/*
 * Shows a price breakdown of time, distance, fees and total from a PriceInfo passed in the
 * fragment arguments, with a switch that swaps every figure between its after-tax and pre-tax
 * text. newInstance packs the arguments, and onCreateDialog unpacks them, binds the views and
 * fills them once with the preferred tax mode before wiring the switch to refill them. The planned
 * distance row is shown only when a non-negative distance was supplied and the runtime
 * configuration enables it.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;

public class PriceInfoDialogFragment extends DialogFragment {

	public static final String PRICE_INFO = "price_info";
	public static final String PLANNED_DISTANCE = "planned_distance";

	private TextView tv_time_cost;
	private TextView tv_distance_cost;
	private TextView tv_planned_distance;
	private TextView tv_fees;
	private TextView tv_total;
	private View row_planned_distance;
	private PriceInfo priceInfo;
	private Integer plannedDistance = null;
	private AbstractWebserviceActivity parentActivity;

	/**
	 * A null planned distance is left out of the bundle, so onCreateDialog reads the default -1
	 * and hides the row.
	 */
	public static PriceInfoDialogFragment newInstance(PriceInfo priceInfo, Integer plannedDistance) {
		PriceInfoDialogFragment fragment = new PriceInfoDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(PRICE_INFO, priceInfo);
		if (plannedDistance != null) {
			args.putInt(PLANNED_DISTANCE, plannedDistance);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Cached cast of the hosting activity; it must be an AbstractWebserviceActivity or the cast
	 * throws.
	 */
	private AbstractWebserviceActivity getParentActivity() {
		if(parentActivity == null) {
			parentActivity = (AbstractWebserviceActivity) getActivity();
		}
		return parentActivity;
	}

	/**
	 * Rewrites all four cost fields from one tax branch and sets the distance row; it needs the
	 * views bound and priceInfo set, so it runs only from onCreateDialog and the switch listener.
	 */
	private void fillTextViews(boolean useTax) {

		if (plannedDistance != null) {
			row_planned_distance.setVisibility(View.VISIBLE);
			tv_planned_distance.setText(Tools.formatMileage(getParentActivity(), plannedDistance));
		} else {
			row_planned_distance.setVisibility(View.GONE);
		}

		if (useTax) {
			tv_distance_cost.setText(priceInfo.getDetails().getDistance().getAfterTax().getText());
			tv_fees.setText(priceInfo.getDetails().getFee().getAfterTax().getText());
			tv_time_cost.setText(priceInfo.getDetails().getTime().getAfterTax().getText());
			tv_total.setText(priceInfo.getTotal().getAfterTax().getText());
		} else {
			tv_distance_cost.setText(priceInfo.getDetails().getDistance().getPreTax().getText());
			tv_fees.setText(priceInfo.getDetails().getFee().getPreTax().getText());
			tv_time_cost.setText(priceInfo.getDetails().getTime().getPreTax().getText());
			tv_total.setText(priceInfo.getTotal().getPreTax().getText());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater li = getActivity().getLayoutInflater();
		priceInfo = getArguments().getParcelable(PRICE_INFO);
		// A missing argument yields -1 and becomes null, hiding the row; a stored 0 passes the
		// check and is shown when the configuration allows it.
		plannedDistance = getArguments().getInt(PLANNED_DISTANCE, -1);
		if (plannedDistance < 0 || !getParentActivity().getRuntimeConfiguration().getReservationConfiguration().getShowPlannedDistance()) {
			plannedDistance = null;
		}

		View view = li.inflate(R.layout.dialog_price_info, null);
		tv_time_cost = (TextView) view.findViewById(R.id.price_info_time_value);
		tv_distance_cost = (TextView) view.findViewById(R.id.price_info_distance_value);
		tv_fees = (TextView) view.findViewById(R.id.price_info_fees_value);
		tv_total = (TextView) view.findViewById(R.id.price_info_total_value);
		tv_planned_distance = (TextView) view.findViewById(R.id.price_info_planned_distance_value);
		row_planned_distance = view.findViewById(R.id.price_info_planned_distance_row);

		// The initial text and the switch state both come from isAfterTaxPreferred, so they start
		// out matching.
		fillTextViews(priceInfo.isAfterTaxPreferred());

		SwitchCompat switchAfterTax = (SwitchCompat) view.findViewById(R.id.price_info_switch_after_tax);
		switchAfterTax.setChecked(priceInfo.isAfterTaxPreferred());
		switchAfterTax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fillTextViews(isChecked);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getParentActivity().getDialogStyle());
		builder.setView(view);
		// The OK button has no listener, so pressing it only dismisses the dialog.
		builder.setTitle(getString(R.string.estimate_detail_dialog_title))
				.setPositiveButton(getString(android.R.string.ok), null);
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
