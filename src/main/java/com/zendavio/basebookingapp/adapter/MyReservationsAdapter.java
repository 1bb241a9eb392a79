/*
 * Feeds a sticky-header list of the user's reservations, grouping rows under month-and-year
 * headers. Each row shows the item or category, the place, the times, the usage state, and mileage
 * and price. Display options come partly from the constructor and partly from the activity's
 * runtime configuration, which is read once at construction. The list can be replaced, appended
 * to, or merged with syncReservations, which also passes the merged list back to the activity.
 * Every mutating method except setShowCustomerBadge calls notifyDataSetChanged.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyReservationsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Uses the default locale. Its output is both the header text and, through hashCode, the
     * header id, so all reservations starting in the same month and year share one header.
     */
    private SimpleDateFormat sdf_month_and_year = new SimpleDateFormat("MMMM yyyy");

    private ArrayList<Reservation>  reservations;
    private AbstractWebserviceActivity context;
    private LayoutInflater          inflater;

    private boolean useKM;
    private boolean showPrice;
    private boolean showCustomerBadge;
    private boolean showUsageState;

    private String currencySymbol;

    /**
     * Free-floating mode changes the subtitle to the category instead of location and city, and
     * shows relative times while the reservation is not over.
     */
    private final boolean freeFloating;

    public MyReservationsAdapter(AbstractWebserviceActivity context, boolean useKM,
            boolean showPrice, String currencySymbol, boolean showCustomerBadge, ArrayList<Reservation> reservations) {

        this.context = context;
        this.showPrice = showPrice;
        // Usage-state badges appear only for VisibleInBoth or VisibleInList; any other setting
        // hides them.
        final ReservationUsageStateVisibility usageStateVisibility = context.getRuntimeConfiguration().getReservationConfiguration().getReservationUsageStateVisibility();
        this.showUsageState = usageStateVisibility == ReservationUsageStateVisibility.VisibleInBoth || usageStateVisibility == ReservationUsageStateVisibility.VisibleInList;
        this.showCustomerBadge = showCustomerBadge;
        this.freeFloating = context.isFreeFloatingOnly();
        this.reservations = reservations;
        this.inflater = LayoutInflater.from(context);
        this.useKM = useKM;
        this.currencySymbol = currencySymbol;

    }

    /**
     * Does not notify the list, so the new flag takes effect only when rows are next bound.
     */
    public void setShowCustomerBadge(boolean showCustomerBadge) {
        this.showCustomerBadge = showCustomerBadge;
    }

    /**
     * Stores the caller's list without copying it, so later changes made here also change that
     * list.
     */
    public void setReservations(ArrayList<Reservation> reservations){
        this.reservations = reservations;
        notifyDataSetChanged();
    }

    /**
     * Merges incoming reservations into the current list, matching them with equals. Cancelled
     * ones are removed, unknown ones are appended, and known ones are replaced by the incoming
     * instance. Entries missing from the input stay in the list, and a null input changes nothing.
     */
    public void syncReservations(final Collection<? extends Reservation> reservations) {
        if (reservations == null) {
            return;
        }

        final ArrayList<Reservation> cancelledReservations = new ArrayList<Reservation>();
        final ArrayList<Reservation> newReservations = new ArrayList<Reservation>();
        final ArrayList<Reservation> existingReservations = new ArrayList<Reservation>();

        for (final Reservation reservation : reservations) {

            if (reservation.getState() == ReservationStateType.Cancelled) {
                cancelledReservations.add(reservation);
            } else {
                // Cancelled input is sorted out first, so only live reservations are split into
                // known and new.
                if (this.reservations.contains(reservation)) {
                    existingReservations.add(reservation);
                } else {
                    newReservations.add(reservation);
                }
            }
        }

        // remove cancelled reservations
        this.reservations.removeAll(cancelledReservations);
        // add new reservations
        this.reservations.addAll(newReservations);

        // synchronize existing reservations
        for (final Reservation existingReservation : existingReservations) {
            // The replacement is skipped if the entry is no longer found, e.g. when the input also
            // held a cancelled reservation equal to it.
            final int existingIndex = this.reservations.indexOf(existingReservation);
            if (existingIndex != -1) {
                this.reservations.set(existingIndex, existingReservation);
            }
        }

        // sort the reservations descending by date
        Collections.sort(this.reservations, new Comparator<Reservation>() {

            @Override
            public int compare(Reservation reservation1, Reservation reservation2) {
                // The arguments are swapped so the latest start comes first; a reservation
                // starting in March sorts above one starting in January.
                return reservation2.getFromUtc().compareTo(reservation1.getFromUtc());
            }
        });

        // The activity receives the adapter's own list object, not a copy.
        context.setReservations(this.reservations);
        notifyDataSetChanged();
    }

    /**
     * Returns true for a null input; otherwise it returns the ArrayList.addAll result, which is
     * false for an empty collection.
     */
    public boolean addAll(final Collection<? extends Reservation> reservations) {
        if (reservations == null) {
            return true;
        }

        if (this.reservations == null) {
            this.reservations = new ArrayList<Reservation>();
        }

        final boolean result = this.reservations.addAll(reservations);
        notifyDataSetChanged();
        return result;
    }

    public boolean add(final Reservation reservation) {
        if (reservations == null) {
            reservations = new ArrayList<Reservation>();
        }

        final boolean result = this.reservations.add(reservation);
        notifyDataSetChanged();
        return result;
    }

    /**
     * The null guard only prevents a NullPointerException; a bad index still throws
     * IndexOutOfBoundsException.
     */
    public Reservation remove(final int index) {
        if (reservations == null) {
            reservations = new ArrayList<Reservation>();
        }

        final Reservation result = reservations.remove(index);
        notifyDataSetChanged();
        return result;
    }

    public boolean remove(final Object object) {
        if (reservations == null) {
            reservations = new ArrayList<Reservation>();
        }

        final boolean result = reservations.remove(object);
        notifyDataSetChanged();
        return result;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header_my_reservations, parent, false);
        }
        final TextView txtReservationDate = ViewHolder.get(convertView, android.R.id.text1);

        txtReservationDate.setText(getHeaderTextForPosition(position));

        return convertView;
    }

    /**
     * The header text comes from the row's getFrom, so getHeaderView and getHeaderId agree for
     * every position; a null item from getItem would make this throw.
     */
    private String getHeaderTextForPosition(int position) {
        final Reservation item = getItem(position);
        return sdf_month_and_year.format(item.getFrom());
    }

    @Override
    public long getHeaderId(int position) {
        return getHeaderTextForPosition(position).hashCode();
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    /**
     * Out-of-range positions return null instead of throwing; getView checks for this and returns
     * the row unfilled.
     */
    @Override
    public Reservation getItem(int position) {
        try {
            return reservations.get(position);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Narrows the id to int, and unlike getItem it throws on a bad position.
        return reservations.get(position).getId().intValue();
    }

    public void clear() {
        if (reservations == null) {
            reservations = new ArrayList<Reservation>();
        }

        reservations.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_item_my_reservations, parent, false);
        }

        final Reservation reservation = getItem(position);
        if (reservation == null) {
            return convertView;
        }

        final TextView txtCustomerBadge = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_customer_badge);

        final TextView txtTitle = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_title);
        final TextView txtSubTitle = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_sub_title);
        final TextView txtTimes = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_times);
        final TextView txtAdditionalInfo = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_add_info);
        final TextView txtUsageState = ViewHolder.get(convertView, R.id.my_reservations_listView_textView_usage_state);

        // setBreakStrategy exists only from API 23, hence the version check.
        if (GeneralTools.isMinAndroidVersion(Build.VERSION_CODES.M)) {
            txtTitle.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }

        if (showCustomerBadge) {
            txtCustomerBadge.setVisibility(View.VISIBLE);
            txtCustomerBadge.setText(reservation.getCustomer().getName());

            // The cast requires the badge background to be a GradientDrawable. Both colours are
            // set on every bind because rows are recycled.
            final GradientDrawable bgShape = (GradientDrawable) txtCustomerBadge.getBackground();
            final int defaultBadgeBackColor = context.getResources().getColor(R.color.badge_back);
            bgShape.setColor(defaultBadgeBackColor);
            final int defaultBadgeFrontColor = context.getResources().getColor(R.color.badge_text);
            txtCustomerBadge.setTextColor(defaultBadgeFrontColor);
        } else {
            txtCustomerBadge.setVisibility(View.GONE);
        }

        // set title
        if (Tools.showItemForReservation(reservation)) {

            String itemName = reservation.getItem().getName();
            if (com.zendavio.basebookingapp.tools.Tools.shouldLicensePlateBeVisible(reservation.getItem())) {
                itemName += " (" + reservation.getItem().getLicencePlate() + ")";
            }
            txtTitle.setText(itemName);
        } else {
            txtTitle.setText(reservation.getCategory().getName());
        }

        // set subtitle with address / category if free floating
        String subTitle = null;
        // In free-floating mode the category appears only when the configuration enables it;
        // otherwise subTitle stays null and its view is hidden.
        if (freeFloating) {
            if (context.getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
                subTitle = reservation.getCategory().getName();
            }
        } else {
            subTitle = reservation.getLocation().getName() + ", " + reservation.getCity().getName();
        }

        if (subTitle == null) {
            txtSubTitle.setVisibility(View.GONE);
        } else {
            txtSubTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setText(subTitle);
        }

        // time
        final SmartAccessCommandResult lockUnlockResult = CacheAdapter.loadLastSmartAccessCommandResult(reservation);

        final String timesText;
        // Relative times apply only to free-floating reservations that are not over; every other
        // reservation shows its from-until period.
        if (freeFloating && !com.zendavio.basebookingapp.tools.Tools.isReservationOver(reservation, lockUnlockResult)) {

            // NotInUseYet shows when the reservation ends, from getUntil; any other usage state
            // shows when it started, from getFrom.
            if (reservation.getUsageState() == UsageStateType.NotInUseYet) {
                // ends in x minutes (FFO)
                timesText = com.zendavio.basebookingapp.tools.Tools
                        .messageFormat(context.getString(R.string.my_reservations_ends), context.formatRelativeDateTimeSpan(reservation.getUntil()));
            } else {
                // started x minutes ago (FFO)
                timesText = com.zendavio.basebookingapp.tools.Tools
                        .messageFormat(context.getString(R.string.my_reservations_started), context.formatRelativeDateTimeSpan(reservation.getFrom()));
            }

        } else {
            timesText = com.zendavio.basebookingapp.tools.Tools
                    .getStringForTimePeriod(getContext(), reservation.getFrom(), reservation.getUntil());
        }
        txtTimes.setText(timesText);

        // reservation usage state
        if (showUsageState) {
            txtUsageState.setVisibility(View.VISIBLE);

            // The state is computed against DateTime.now() at bind time, so it changes on screen
            // only when the row is bound again.
            final InternalUsageState usageState = com.zendavio.basebookingapp.tools.Tools
                    .getRealUsageStateForReservation(reservation, DateTime.now(), lockUnlockResult);
            final String usageStateText = com.zendavio.basebookingapp.tools.Tools.getMessageForUsageState(context, usageState);

            txtUsageState.setText(usageStateText);

            final GradientDrawable bgShape = (GradientDrawable) txtUsageState.getBackground();
            final int backColor = com.zendavio.basebookingapp.tools.Tools.getBackColorForUsageState(context, usageState);
            bgShape.setColor(backColor);

            final int frontColor = com.zendavio.basebookingapp.tools.Tools.getFrontColorForUsageState(context, usageState);
            txtUsageState.setTextColor(frontColor);

        } else {
            txtUsageState.setVisibility(View.GONE);
        }

        // compose additional info with mileage / price
        subTitle = null;
        if (reservation.getMilage() != null) {
            // The mileage is multiplied by 1000 before formatting, e.g. 12 becomes 12000.0.
            subTitle = com.zendavio.basebookingapp.tools.Tools.formatMileage(context, reservation.getMilage() * 1000d);
        }
        // Cost-info text takes precedence over the actual price. Parts are joined with " | ", e.g.
        // the mileage text followed by the total text.
        if (showPrice) {
            if (reservation.getCostInfo() != null) {
                final String text = reservation.getCostInfo().getPreferredTotalText();
                if (subTitle == null) {
                    subTitle = text;
                } else {
                    subTitle += " | " + text;
                }
            } else if (reservation.getActualPrice() != null) {
                final String text = com.zendavio.basebookingapp.tools.Tools
                        .formatMoneyAmount(reservation.getActualPrice(), currencySymbol);
                if (subTitle == null) {
                    subTitle = text;
                } else {
                    subTitle += " | " + text;
                }
            }
        }

        if (subTitle == null) {
            txtAdditionalInfo.setVisibility(View.GONE);
        } else {
            txtAdditionalInfo.setVisibility(View.VISIBLE);
            txtAdditionalInfo.setText(subTitle);
        }

        return convertView;
    }
}
