/*
 * Checks that text typed into the map's search bar can bring up an address suggestion, and that
 * picking it moves the map's camera there. The suggestion list is found by walking the search
 * view's children. The address is picked from the adapter's data set by its body text, and then
 * the visible row at that adapter position is clicked. The camera target must lie within 0.001
 * degrees of the expected point.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.maps.model.LatLng;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Place;

import org.junit.Test;

import java.util.List;

public class SearchTest extends MapTestBase {

    @Test
    public void anAddressFromTheSearchStandInMovesTheMapToIt() {
        FloatingSearchView search = main.findViewById(R.id.map_floating_search_view);
        // Focusing and settling first lets the search view open before any text is typed.
        search.setSearchFocused(true);
        app.settle();
        search.setSearchText("Dom");
        app.settle();

        // no element is called so: the suggestion comes from the address search
        RecyclerView suggestions = find(search, RecyclerView.class);
        Place place = null;
        // The data set holds every suggestion, while only some may have row views. The loop keeps
        // the last suggestion whose body contains the text.
        List<? extends SearchSuggestion> shown = ((com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter) suggestions.getAdapter()).getDataSet();
        for (SearchSuggestion suggestion : shown) {
            if (suggestion.getBody().contains("Markt 10")) {
                place = (Place) suggestion;
            }
        }
        assertNotNull(place);
        // Child views are matched by adapter position because a child's index need not equal its
        // data index. If the suggestion's row is not laid out, nothing is clicked.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            View row = suggestions.getChildAt(i);
            if (suggestions.getChildAdapterPosition(row) == shown.indexOf(place)) {
                app.click(row);
            }
        }

        LatLng target = map.getGoogleMap().getCameraPosition().target;
        // A tolerance of 0.001 degrees of latitude is about 111 metres.
        assertEquals(49.9992, target.latitude, 0.001);
        assertEquals(8.2739, target.longitude, 0.001);
    }

    /**
     * Searches depth first and returns the first view of the given type, the starting view
     * included; it returns null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
