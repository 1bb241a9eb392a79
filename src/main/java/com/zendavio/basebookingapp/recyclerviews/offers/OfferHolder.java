/*
 * Fills one offer card with its image, title, subtitle, fuel level, price and warning icon, and
 * dims the card when the offer's summary check result is NotOk. The price is first taken from
 * estimateResult and then overwritten by a costEstimateResult entry for the same category, if one
 * exists. Only the estimateResult price opens a details dialog when tapped. Because holders are
 * recycled, each bind resets visibility, the price listener and alpha before setting them, and a
 * tap on the card reports the last bound offer.
 */
package com.zendavio.basebookingapp.recyclerviews.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;

/**
 * View holder fuer Angebots-Liste.
 */
public class OfferHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MapFragment mapFragment;
    private ReservationOffer reservationOffer;
    /**
     * The parent activity of the fragment, used for resources, strings and image loading.
     */
    private final AbstractWebserviceActivity context;

    private TextView fuelLevelTextView;
    private ImageView fuelLevelImageView;
    private ImageView imageViewWarning;
    private TextView priceView;

    private TextView titleView;
    private TextView subTitleView;
    private ImageView imageView;

    public OfferHolder(MapFragment mapFragment, View itemView) {
        super(itemView);

        context = mapFragment.getParent();
        this.mapFragment = mapFragment;

        imageView = (ImageView) itemView.findViewById(R.id.offer_card_image);
        titleView = (TextView) itemView.findViewById(R.id.offer_card_textView_title);
        subTitleView = (TextView) itemView.findViewById(R.id.offer_card_textView_subtitle);
        fuelLevelTextView = (TextView) itemView.findViewById(R.id.offer_card_textView_fuel_level);
        fuelLevelImageView = (ImageView) itemView.findViewById(R.id.offer_card_imageView_fuel_level);
        imageViewWarning = (ImageView) itemView.findViewById(R.id.offer_card_imageView_warning);
        priceView = (TextView) itemView.findViewById(R.id.offer_card_textView_price);

        // The fuel icon is tinted once here; later binds only change which image it shows.
        ViewTools.paintImageInView(fuelLevelImageView, context.getResources().getColor(R.color.info_icon));

        View cardView = itemView.findViewById(R.id.offer_card_layout);
        cardView.setOnClickListener(this);
    }

    /**
     * Dims or restores every view on the card together.
     */
    private void setViewsActive(boolean active) {
        setViewActive(priceView, active);
        setViewActive(fuelLevelImageView, active);
        setViewActive(fuelLevelTextView, active);
        setViewActive(imageView, active);
        setViewActive(imageViewWarning, active);
        setViewActive(titleView, active);
        // subTitleView is null when the item layout has no view with that id, because findViewById
        // returns null for a missing id.
        if (subTitleView != null)
            setViewActive(subTitleView, active);
    }

    /**
     * Bindet ein Angebot und die Preisinformation für diese Karte.
     * @param reservationOffer das Angebot.
     * @param costEstimateResult die Preisschätzungen (Varianten 1.xx).
     * @param estimateResult die Preisschätzungen (Variante 2.25).
     * @param currencySymbol das Währungssymbol.
     * @param mapElement das Kartenelement mit den verfügbaren Fahrzeugen je Kategorie.
     */
    public void bindOffer(ReservationOffer reservationOffer, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol, MapElement mapElement) {
        this.reservationOffer = reservationOffer;

        ImageLoaderTools.loadImageForReservationOffer(context, reservationOffer, imageView, false, ImageSize.listThumbnail);

        titleView.setText(reservationOffer.getTitle());

        Item item = reservationOffer.getItem();

        if (subTitleView != null) {
            // An offer that is not class-booked is a specific vehicle. Its licence plate is shown
            // only when Tools allows it, and INVISIBLE keeps the row's space.
            if (!reservationOffer.isClassbooked()) {
                if (Tools.shouldLicensePlateBeVisible(item)) {
                    subTitleView.setText(item.getLicencePlate());
                    subTitleView.setVisibility(View.VISIBLE);
                } else {
                    subTitleView.setVisibility(View.INVISIBLE);
                }
            } else {
                subTitleView.setVisibility(View.VISIBLE);

                // The counts are keyed by the category id as a string. The map element must hold a
                // count for this category, because the Integer is unboxed just below.
                Integer count = mapElement.getAvailableCategoryItemCounts().get(String.valueOf(reservationOffer.getCategory().getId()));
                // For example, a count of 1 uses the singular text, while a count of 4 goes
                // through the plural pattern with the number.
                if (count.intValue() == 1) {
                    subTitleView.setText(R.string.offer_classbooked_item_available);
                }
                else {
                    subTitleView.setText(Tools.messageFormat(context.getString(R.string.offer_classbooked_items_available), count));
                }
            }
        }

        // Hidden by default on every bind. The fuel views are shown again only for
        // non-class-booked offers that have a fuel-level text.
        fuelLevelImageView.setVisibility(View.INVISIBLE);
        fuelLevelTextView.setVisibility(View.INVISIBLE);

        if (!reservationOffer.isClassbooked()) {
            String fuelLevelText = Tools.interpretFuelLevel(context, item);
            if (fuelLevelText != null) {
                fuelLevelImageView.setVisibility(View.VISIBLE);
                fuelLevelTextView.setVisibility(View.VISIBLE);

                // Electric vehicles get the EV icon and all others get the fuel icon.
                if (item.getElectric())
                    fuelLevelImageView.setImageResource(R.drawable.ic_info_fuel_level_ev);
                else
                    fuelLevelImageView.setImageResource(R.drawable.ic_info_gas);

                fuelLevelTextView.setText(fuelLevelText);
            }
        }

        // Resets the price view and removes any details listener left over from the offer
        // previously bound to this holder.
        priceView.setVisibility(View.INVISIBLE);
        priceView.setOnClickListener(null);

        // The category id is the key for both estimate lookups below.
        int categoryId = reservationOffer.getCategory().getId();

        // PREISINFORMATIONEN DER VERSION 2.25
        if (estimateResult != null) {
            final PriceInfo estimate = estimateResult.getPriceInfoForCategoryId(categoryId);
            if (estimate != null) {
                priceView.setText(estimate.getPreferredTotalText());
                priceView.setVisibility(View.VISIBLE);

                // The listener captures this estimate, so a tap shows the details of the offer
                // that was bound when it was created.
                priceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The planned distance is multiplied by 1000 before it is passed on, so 25
                        // becomes 25000; null stays null.
                        Integer plannedDistance = mapFragment.getPlannedDistance();

                        mapFragment.trackUXEvent(AnalyticsUXAction.price_details_clicked, "estimate");
                        mapFragment.showPriceInfoDialog(estimate, plannedDistance != null ? plannedDistance * 1000 : null);
                    }
                });
            }
        }

        // KOSTENSCHAETZUNGEN DER VERSIONEN 1.xx UEBERSCHREIBEN DEN PREIS, FALLS VORHANDEN
        if (costEstimateResult != null) {
            CostEstimate estimate = costEstimateResult.getEstimateForCategoryId(categoryId);
            if (estimate != null) {
                // Only the text is replaced. A details listener attached above stays in place.
                priceView.setText(Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol));
                priceView.setVisibility(View.VISIBLE);
            }
        }

        // ZUSAMMENFASSENDES PRUEFERGEBNIS AUFBEREITEN
        CheckResultType summaryResult = reservationOffer.getCheckResult().get(CheckResult.summary);

        // If the map has no summary entry, summaryResult is null, so the warning icon is hidden
        // and the views stay fully opaque.
        if (summaryResult == CheckResultType.Warning)
            imageViewWarning.setVisibility(View.VISIBLE);
        else
            imageViewWarning.setVisibility(View.GONE);

        // Only NotOk dims the card. Ok, Warning or a missing result keep it fully opaque.
        if (summaryResult == CheckResultType.NotOk)
            setViewsActive(false);
        else
            setViewsActive(true);
    }

    /**
     * Active views are fully opaque, while inactive views are drawn at half opacity.
     */
    private void setViewActive(View view, boolean active) {
        if (active)
            view.setAlpha(1.0f);
        else
            view.setAlpha(0.5f);
    }

    @Override
    public void onClick(View v) {
        // Reports the offer from the most recent bind.
        mapFragment.onReservationOfferClicked(reservationOffer);
    }
}
