/*
 * Holds the title view of the header row that marks non-matching map elements, looked up once in
 * the constructor and filled in by bindTitle.
 */
package com.zendavio.basebookingapp.recyclerviews.map_elements;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;

public class MapElementHeaderHolder extends RecyclerView.ViewHolder {

    private TextView titleView;

    public MapElementHeaderHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.offer_header_title);
    }

    public void bindTitle(String title) {
        titleView.setText(title);
    }
}
