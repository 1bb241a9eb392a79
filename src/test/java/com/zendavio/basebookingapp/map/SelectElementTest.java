package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.junit.Test;
import org.robolectric.annotation.Config;

// a phone's screen: on Robolectric's small default one, the zoom to a tapped cluster can't part the two zone vehicles
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SelectElementTest extends MapTestBase {

    @Test
    public void aTappedVehicleShowsItsDetailsAndPriceDialog() {
        tap(element(MapElementType.Item, "VW e-Up"));

        assertEquals("VW e-Up", text(R.id.map_info_window_textView_title));
        assertEquals("MZ-SC 302", text(R.id.map_info_window_textView_licence_plate));
        // the vehicle's own remark, not its zone's
        assertEquals("Low battery, please charge", text(R.id.map_info_window_textView_remark));
        TextView price = main.findViewById(R.id.map_info_window_textView_price);
        assertTrue(price.isShown());
        app.click(price);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("priceinfo"));
    }

    @Test
    public void aTappedStationListsItsOffersAndATappedOfferOpensTheBookingScreen() {
        tap(element(MapElementType.Location, "Mainz Hauptbahnhof"));

        assertEquals("Mainz Hauptbahnhof", text(R.id.map_element_location_textView_title));
        RecyclerView offers = main.findViewById(R.id.map_element_location_offers_recyclerView);
        // one offer per free vehicle of the station: the VW Golf and the Renault Zoe; the first is drawn as a row
        assertEquals(2, offers.getAdapter().getItemCount());
        View row = offers.getChildAt(0);
        assertNotNull(row);
        String vehicle = ((TextView) row.findViewById(R.id.offer_card_textView_title)).getText().toString();
        app.click(row);
        assertTrue(app.current() instanceof BookActivity);
        assertTrue(app.visibleTexts().contains(vehicle));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
