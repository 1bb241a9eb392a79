/*
 * Holds the title view of a header row in the offer list, looked up once and set by bindTitle with
 * the text the adapter supplies.
 */
package com.zendavio.basebookingapp.recyclerviews.offers;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;

/**
 * View holder fuer Kopfzeilen der Angebots-Liste.
 */
public class OfferHeaderHolder extends RecyclerView.ViewHolder {

    private TextView titleView;

    public OfferHeaderHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.offer_header_title);
    }

    public void bindTitle(String title) {
        titleView.setText(title);
    }
}
