/*
 * Parses provider configurations with Gson and checks which Versions feature gates are open for a
 * given cocosoft version.
 */
package com.zendavio.cocosoftrestapi.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class VersionsTest {

    /**
     * Reads the JSON as a whole ProviderConfiguration and keeps only its Versions, so test strings
     * need nothing but the versions object.
     */
    private static Versions versionsOf(String json) {
        return new Gson().fromJson(json, ProviderConfiguration.class).getVersions();
    }

    /**
     * Joins the five gates in a fixed order into one string, so one assertion shows the whole
     * pattern; for 2.25 it reads truetruefalsefalsefalse.
     */
    private static String gates(Versions v) {
        return "" + v.canGetReservationsWithChangesInLastXSeconds() + v.hasResourceEstimate() + v.hasCorrectMapModelView()
                + v.isCocoSoftMin29_2() + v.isCocoSoftMin29_3();
    }

    @Test
    public void gatesOpenWithTheCocosoftVersion() {
        // no versions sent: the oldest supported server, 2.23
        Versions old = versionsOf("{}");
        assertEquals("2.23", old.getCocosoft());
        assertEquals("falsefalsefalsefalsefalse", gates(old));

        assertEquals("truetruefalsefalsefalse", gates(versionsOf("{\"versions\":{\"cocosoft\":\"2.25\",\"ics\":\"1.4\"}}")));
        // Each step opens one more gate: 2.29.1 opens the third, 2.29.2 the fourth, and 2.29.10
        // the fifth.
        assertEquals("truetruetruefalsefalse", gates(versionsOf("{\"versions\":{\"cocosoft\":\"2.29.1\"}}")));
        assertEquals("truetruetruetruefalse", gates(versionsOf("{\"versions\":{\"cocosoft\":\"2.29.2\"}}")));
        // numeric parts: 2.29.10 is after 2.29.3
        assertEquals("truetruetruetruetrue", gates(versionsOf("{\"versions\":{\"cocosoft\":\"2.29.10\"}}")));
        assertTrue(versionsOf("{\"versions\":{\"cocosoft\":\"3.0\"}}").isCocoSoftMin29_3());
        assertFalse(versionsOf("{\"versions\":{\"cocosoft\":\"2.24\"}}").hasResourceEstimate());
    }
}
