/*
 * Lists the reservation offers of one map element, with offers matching the filter first, followed
 * by a header row and the remaining offers. Sorting and the divider are computed once in the
 * constructor. No method changes the filter afterwards, so the order stays fixed; only the price
 * estimates can be replaced, and each replacement rebinds every row. Positions map to list indices
 * the same way as in the map element list, and every OfferHolder receives the same map element for
 * class-booked availability counts.
 */
package com.zendavio.basebookingapp.recyclerviews.offers;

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
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter fuer Angebots-Liste.
 */
public class OfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ReservationOffer> reservationOfferList;
    private int itemResource;
    private MapFragment mapFragment;

    /**
     * The anonymous comparator reads this field rather than the constructor parameter.
     */
    private MapFilter mMapFilter;

    private int dividerIndex = -1;

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private CostEstimateResult costEstimateResult;
    private EstimateResult estimateResult;
    private String currencySymbol;
    private MapElement mapElement;

    public OfferAdapter(MapFragment mapFragment, int itemResource, List<ReservationOffer> reservationOfferList, MapFilter mFilter,
                        CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol, MapElement mapElement) {
        this.mapFragment = mapFragment;
        this.itemResource = itemResource;
        this.reservationOfferList = reservationOfferList;
        // This must be assigned before sorting, because the comparator reads mMapFilter.
        this.mMapFilter = mFilter;
        this.costEstimateResult = costEstimateResult;
        this.estimateResult = estimateResult;
        this.currencySymbol = currencySymbol;
        this.mapElement = mapElement;

        // This sorts the caller's list in place. Offers with the same match result are ordered by
        // Tools.compareReservationOffers.
        Collections.sort(reservationOfferList, new Comparator<ReservationOffer>() {
            @Override
            public int compare(ReservationOffer o1, ReservationOffer o2) {
                boolean matchesFilter1 = Tools.doesReservationOfferMatchFilter(mMapFilter, o1);
                boolean matchesFilter2 = Tools.doesReservationOfferMatchFilter(mMapFilter, o2);

                if (matchesFilter1 && !matchesFilter2 ) {
                    return -1;
                }

                if (matchesFilter2 && !matchesFilter1) {
                    return 1;
                }

                return Tools.compareReservationOffers(o1, o2);
            }
        });

        // The divider depends on the sorted order, so it is computed after the sort.
        dividerIndex =
                Tools.getFirstNotMatchingReservationOffer(mFilter, reservationOfferList);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == dividerIndex)
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_ITEM gets the header layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(itemResource, parent, false);
            return new OfferHolder(mapFragment, view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header_offer, parent, false);
            return new OfferHeaderHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OfferHolder) {
            // This skips the header slot. For example, with dividerIndex 2, position 2 is the
            // header and position 3 reads offer index 2.
            int index =
                    dividerIndex > -1 && position > dividerIndex ? position - 1 : position;

            ReservationOffer reservationOffer = reservationOfferList.get(index);
            ((OfferHolder) holder).bindOffer(reservationOffer, costEstimateResult, estimateResult, currencySymbol, mapElement);
        }
        else if (holder instanceof OfferHeaderHolder) {
            ((OfferHeaderHolder)holder).bindTitle("Nicht zu Ihrem Filter passende");
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the header.
        if (dividerIndex > -1)
            return reservationOfferList.size() + 1;

        return reservationOfferList.size();
    }

    /**
     * Replacing the estimates rebinds all rows so that the prices shown are updated.
     */
    public void setCostEstimates(CostEstimateResult costEstimateResult) {
        this.costEstimateResult = costEstimateResult;
        notifyDataSetChanged();
    }

    /**
     * This rebinds every row so that the new price details are shown.
     */
    public void setEstimateResult(EstimateResult estimateResult) {
        this.estimateResult = estimateResult;
        notifyDataSetChanged();
    }
}
