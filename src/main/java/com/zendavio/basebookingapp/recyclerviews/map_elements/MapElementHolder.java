/*
 * Fills one list row for a map element with its image, title, an extra-info line and a distance
 * line, and hands the element to MapFragment when tapped. For items, the extra-info line shows
 * price information looked up by the element's first category. For other element types it shows
 * how many items are available. Rows are recycled, so each bind rewrites the text and visibility
 * of every view.
 */
package com.zendavio.basebookingapp.recyclerviews.map_elements;

import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.MapFilter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

public class MapElementHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MapFragment mapFragment;
    /**
     * This is the fragment's parent activity, taken once. It is used for strings, distance
     * formatting and image loading.
     */
    private final AbstractWebserviceActivity context;

    private TextView titleView;
    private TextView addInfoView;
    private TextView distanceView;
    private ImageView imageView;
    /**
     * Holds the element from the last bind, which onClick reports. bindMapElement must therefore
     * have run before a tap.
     */
    private MapElement mapElement;

    public MapElementHolder(MapFragment mapFragment, View itemView) {
        super(itemView);

        context = mapFragment.getParent();
        this.mapFragment = mapFragment;

        imageView = (ImageView) itemView.findViewById(R.id.map_element_list_entry_image);
        titleView = (TextView) itemView.findViewById(R.id.map_element_list_entry_textView_title);
        addInfoView = (TextView) itemView.findViewById(R.id.map_element_list_entry_textView_add_info);
        distanceView = (TextView) itemView.findViewById(R.id.map_element_list_entry_textView_distance);

        // The whole row reacts to taps.
        itemView.setOnClickListener(this);
    }

    public void bindMapElement(MapElement mapElement, MapFilter mapFilter, Location location, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol) {
        this.mapElement = mapElement;

        ImageLoaderTools.loadImageForMapElement(context, mapElement, imageView, true, ImageSize.smallListThumbnail);

        if (mapElement.getType() == MapElementType.Item) {
            Item item = mapElement.getRepresentativeItem();
            titleView.setText(item.getName());

            // An empty string stands for "no price information" and hides the view below.
            String addInfo = "";

            if (costEstimateResult != null || estimateResult != null) {
                // Both lookups use only the first category, so the element is expected to have at
                // least one category.
                PriceInfo priceInfo = estimateResult != null ? estimateResult.getPriceInfoForCategoryId(mapElement.getCategories().get(0)) : null;
                CostEstimate estimate = costEstimateResult != null ? costEstimateResult.getEstimateForCategoryId(mapElement.getCategories().get(0)) : null;

                addInfo = Tools.formatAddInfoForItem(context, item, priceInfo, currencySymbol, estimate);
            }

            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier element.
            if (addInfo.isEmpty()) {
                addInfoView.setVisibility(View.GONE);
            } else {
                addInfoView.setText(addInfo);
                addInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            titleView.setText(mapElement.getName());
            // This is made visible explicitly because a previous item bind may have hidden the
            // view.
            addInfoView.setVisibility(View.VISIBLE);

            // For example, a count of 1 uses the singular string, while 0 or 3 go through the
            // x_items pattern with the number.
            if (mapElement.getNumberOfAvailableItems() == 1) {
                addInfoView.setText(R.string.single_item);
            } else {
                addInfoView.setText(Tools.messageFormat(context.getString(R.string.x_items), mapElement.getNumberOfAvailableItems()));
            }
        }

        // The "unknown" text is written first so that a recycled row never keeps an old distance.
        // It is replaced below when the element has a position.
        distanceView.setText(Tools.messageFormat(context.getString(R.string.distance), context.getString(R.string.distance_unknown)));
        if (mapElement.getPosition() != null) {
            // The location comes from the adapter and may be null. The "unknown" text is passed in
            // as formatDistance's fallback.
            distanceView.setText(Tools.messageFormat(context.getString(R.string.distance), Tools.formatDistance(context, context.getString(R.string.distance_unknown),
                    location, mapElement.getGPSPosition().toLocation())));
        }
    }

    @Override
    public void onClick(View v) {
        // The tap is tracked first, then the bottom sheet is closed, and then the element is
        // opened on the map.
        mapFragment.trackClusterItemEvent(AnalyticsUXAction.map_element_list_item_clicked, mapElement);
        mapFragment.hideListBottomSheet();
        mapFragment.onMapElementClicked(mapElement);
    }
}
