package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavio.basebookingapp.R;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.junit.Test;

public class SelectElementTest extends MapTestBase {

    @Test
    public void aTappedVehicleShowsItsDetailsAndPriceDialog() {
        tap(element(MapElementType.Item, "Opel Corsa"));

        assertEquals("Opel Corsa", text(R.id.map_info_window_textView_title));
        assertEquals("MZ-SC 301", text(R.id.map_info_window_textView_licence_plate));
        TextView price = main.findViewById(R.id.map_info_window_textView_price);
        assertTrue(price.isShown());
        app.click(price);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("priceinfo"));
    }

    @Test
    public void aTappedStationListsItsOffers() {
        tap(element(MapElementType.Location, "Mainz Hauptbahnhof"));

        assertEquals("Mainz Hauptbahnhof", text(R.id.map_element_location_textView_title));
        RecyclerView offers = main.findViewById(R.id.map_element_location_offers_recyclerView);
        // one offer per free vehicle of the station: the VW Golf and the Renault Zoe
        assertEquals(2, offers.getAdapter().getItemCount());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
