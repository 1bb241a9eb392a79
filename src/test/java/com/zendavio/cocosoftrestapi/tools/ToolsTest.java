package com.zendavio.cocosoftrestapi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// the REST client needs none of the app's start-up
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolsTest {

    private static Item itemAt(String latitude, String longitude) {
        return new Gson().fromJson("{\"id\":1,\"latestTripEndPosition\":{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}}", Item.class);
    }

    @Test
    public void onlyKnownPositionsWithinRangeAreLegal() {
        assertNotNull(itemAt("48.1", "11.5").getLatestTripEndPosition());
        assertNull(itemAt("0", "0").getLatestTripEndPosition());
        assertNull(itemAt("91", "11.5").getLatestTripEndPosition());
        assertNull(itemAt("48.1", "-181").getLatestTripEndPosition());
        assertNull(new Item().getLatestTripEndPosition());
    }

    @Test
    public void classBookingsShowTheirItemOnlyOnceItIsFixed() {
        Reservation reservation = new Reservation();
        assertFalse(Tools.showItemForReservation(reservation));

        reservation.setItem(new Item());
        assertTrue(Tools.showItemForReservation(reservation));

        reservation.setClassBooked(true);
        assertFalse(Tools.showItemForReservation(reservation));

        reservation.setImmovableTimestampReached(true);
        assertTrue(Tools.showItemForReservation(reservation));
    }

    @Test
    public void bbcodeBecomesHtml() {
        assertEquals("<b>Hi <i>you</i></b><br/><a href=\"http://x.org/a\">link</a> and <a href=\"http://y.org\">http://y.org</a>"
                        + " <font color=\"red\">red</font>",
                Tools.bbcode("[b]Hi [i]you[/i][/b]\n[url=http://x.org/a]link[/url] and [url]http://y.org[/url] [color=red]red[/color]"));
    }
}
