/*
 * Exercises the map's filter sheet and element list together. Switching off a category stores it
 * in the cached map filter, and the list then places that category's elements below a not-matching
 * header. A simulated GPS fix then orders the list by distance while keeping the header split.
 * listRows reads the list through its adapter, so rows off screen count as well.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FilterAndListTest extends MapTestBase {

    @Test
    public void hidingACategoryIsStoredAndMovesItsElementsBehindTheHeaderOfTheList() {
        app.click(R.id.map_fab_filter);
        // The filter sheet must open collapsed, not expanded.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(main.findViewById(R.id.layout_filter_bottom_sheet)).getState());

        // one row per category; "Electric" (id 3) is switched off
        ViewGroup categories = main.findViewById(R.id.map_filter_list_categories);
        View electric = null;
        // The loop keeps the last row whose name matches. If none matches, electric stays null and
        // the click below gets null.
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if ("Electric".equals(((TextView) row.findViewById(R.id.list_item_category_textView_name)).getText().toString())) {
                electric = row;
            }
        }
        app.click(electric);
        // The filter stores the category id 3, not the row's position.
        assertTrue(CacheAdapter.getMapFilter().getHiddenCategories().contains(3));

        FloatingSearchView search = main.findViewById(R.id.map_floating_search_view);
        search.getCurrentMenuItems().get(0).invoke();
        app.settle();
        List<String> rows = listRows();
        // The header is found through its string resource, so the lookup follows the app's locale.
        int header = rows.indexOf(main.getString(R.string.map_element_list_not_matching_filter_title));
        // the electric VW e-Up (free-floating) comes after the header, the compact Opel Corsa before it
        assertTrue(header > rows.indexOf("Opel Corsa"));
        assertTrue(header < rows.indexOf("VW e-Up"));

        // a first position (Wiesbaden Kurhaus) orders the list by distance, still with the header in place
        Location kurhaus = new Location(LocationManager.GPS_PROVIDER);
        kurhaus.setLatitude(50.0851);
        kurhaus.setLongitude(8.2477);
        kurhaus.setAccuracy(20);
        // The fix carries the current time along with its 20 m accuracy.
        kurhaus.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The permission and the enabled provider are set before the fix is simulated and before
        // the button asks for a position.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(kurhaus);
        // The my-location button takes the simulated fix as the first position, and the list is
        // re-read afterwards.
        app.click(R.id.map_fab_my_location);
        rows = listRows();
        header = rows.indexOf(main.getString(R.string.map_element_list_not_matching_filter_title));
        // rows.toString() is the failure message, so a wrong order shows the whole list.
        assertEquals(rows.toString(), "Wiesbaden Hauptbahnhof", rows.get(0));
        assertTrue(rows.toString(), header > rows.indexOf("Uni Campus"));
        assertTrue(rows.toString(), header < rows.indexOf("VW e-Up"));
    }

    /** The titles of the list's rows as the adapter binds them, with the header row. */
    private List<String> listRows() {
        RecyclerView list = main.findViewById(R.id.map_element_list_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A fresh holder is created and bound for each position. This skips recycling and layout,
        // so every adapter position is read, not just the visible rows.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.map_element_list_entry_textView_title);
            // A row without an entry title is taken to be the header, and its text is read from
            // the header's title view.
            rows.add((title != null ? title : (TextView) holder.itemView.findViewById(R.id.offer_header_title)).getText().toString());
        }
        return rows;
    }
}
