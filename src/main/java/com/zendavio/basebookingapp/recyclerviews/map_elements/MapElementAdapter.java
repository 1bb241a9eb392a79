/*
 * Shows map elements in a RecyclerView, with elements that match the filter listed first and one
 * header row placed before the first element that does not match. The constructor, setLocation and
 * setMapFilter each sort the shared list in place and then recompute dividerIndex. getItemCount,
 * getItemViewType and onBindViewHolder all use dividerIndex to convert adapter positions into list
 * indices. Price estimates, location and currency are passed to every MapElementHolder, and each
 * setter triggers a full rebind.
 */
package com.zendavio.basebookingapp.recyclerviews.map_elements;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.MapFilter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.Collections;
import java.util.List;

public class MapElementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int itemResource;
    private List<MapElement> mapElementList;
    private MapFragment mapFragment;
    private Location location;
    private MapFilter mapFilter;
    private String currencySymbol;

    /**
     * The adapter treats -1 as "no header row". Any other value is both the adapter position of
     * the header and the list index where non-matching elements begin, so every element from that
     * index on sits one position lower.
     */
    private int dividerIndex = -1;

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private CostEstimateResult costEstimateResult;
    private EstimateResult estimateResult;

    public MapElementAdapter(MapFragment mapFragment, int itemResource, List<MapElement> mapElementList, MapFilter mapFilter, Location location, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol) {
        this.mapFragment = mapFragment;
        this.itemResource = itemResource;
        this.mapElementList = mapElementList;
        this.mapFilter = mapFilter;
        this.location = location;
        this.costEstimateResult = costEstimateResult;
        this.estimateResult = estimateResult;
        this.currencySymbol = currencySymbol;
        // This sorts the caller's list in place. The comparator puts filter matches first, which
        // is what lets a single divider split the list.
        Collections.sort(mapElementList, new MapElementFilterComparator(location, mapFilter));
        // This must run after the sort, because the index refers to the sorted order.
        dividerIndex = Tools.getFirstNotMatchingMapElement(mapElementList, mapFilter);
    }

    public void setLocation(Location location) {
        this.location = location;
        // A new location changes the distance order inside each group, so the list is sorted again
        // and the divider is recomputed.
        Collections.sort(mapElementList, new MapElementFilterComparator(location, mapFilter));
        dividerIndex = Tools.getFirstNotMatchingMapElement(mapElementList, mapFilter);
        // A full refresh is used because the order of rows and the header position may both have
        // changed.
        notifyDataSetChanged();
    }

    public void setMapFilter(MapFilter mapFilter) {
        this.mapFilter = mapFilter;
        Collections.sort(mapElementList, new MapElementFilterComparator(location, mapFilter));
        dividerIndex = Tools.getFirstNotMatchingMapElement(mapElementList, mapFilter);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header always uses the fixed header layout. Item rows use the layout resource
        // supplied by the caller.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header_offer, parent, false);
            return new MapElementHeaderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemResource, parent, false);
            return new MapElementHolder(mapFragment, view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MapElementHolder) {
            // This skips the header slot. For example, with dividerIndex 3, positions 0 to 2 read
            // list indices 0 to 2, position 3 is the header, and position 4 reads index 3.
            int index =
                    dividerIndex > -1 && position > dividerIndex ? position - 1 : position;
            MapElement mapElement = mapElementList.get(index);
            ((MapElementHolder) holder).bindMapElement(mapElement, mapFilter, location, costEstimateResult, estimateResult, currencySymbol);
        }
        else if (holder instanceof MapElementHeaderHolder) {
            ((MapElementHeaderHolder)holder).bindTitle(mapFragment.getResources().getString(R.string.map_element_list_not_matching_filter_title));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the header. A list of 5 with a divider therefore reports 6
        // rows.
        if (dividerIndex > -1)
            return mapElementList.size() + 1;

        return mapElementList.size();
    }

    public void setCostEstimates(CostEstimateResult costEstimateResult) {
        this.costEstimateResult = costEstimateResult;
        notifyDataSetChanged();
    }

    public void setEstimateResult(EstimateResult estimateResult) {
        this.estimateResult = estimateResult;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact divider position becomes a header; all other positions are items.
        if (position == dividerIndex)
            return TYPE_HEADER;

        return TYPE_ITEM;
    }
}
