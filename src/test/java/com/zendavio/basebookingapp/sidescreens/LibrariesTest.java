/*
 * Checks the licenses screen. The list must hold more than 20 libraries in strictly ascending name
 * order, tapping the Volley row must open its project URL, and its license button must show a
 * dialog with the Apache 2.0 text. A handler for https VIEW intents is registered first for the
 * URL tap.
 */
package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.tools.licenses.UsedLibrary;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LibrariesTest extends SideScreenTestBase {

    @Test
    public void listsTheUsedLibrariesSortedWithUrlAndLicenseText() throws Exception {
        installApp(Intent.ACTION_VIEW, "https");
        MainActivity main = login("anna", "anna123");
        ListView list = open(MainActivity.LICENSES_ID, LibrariesFragment.class).getView().findViewById(R.id.licenses_list_view);
        ListAdapter adapter = list.getAdapter();

        assertTrue(adapter.getCount() > 20);
        for (int i = 1; i < adapter.getCount(); i++) {
            // Requiring compareTo below zero for each neighbouring pair enforces strict order, so
            // duplicate names also fail; the message names the pair that is out of order.
            assertTrue(name(adapter, i - 1) + " before " + name(adapter, i), name(adapter, i - 1).compareTo(name(adapter, i)) < 0);
        }
        int volley = 0;
        // The search has no upper bound, so the list has to contain Volley.
        while (!name(adapter, volley).equals("Volley")) {
            volley++;
        }

        // A freshly built row is passed as the clicked view, together with Volley's position and
        // item id.
        list.performItemClick(adapter.getView(volley, null, list), volley, adapter.getItemId(volley));
        assertEquals("https://github.com/google/volley", shadowOf(main).getNextStartedActivity().getDataString());

        adapter.getView(volley, null, list).findViewById(R.id.libraries_list_item_button_license_value).performClick();
        // The latest dialog Robolectric recorded is the license dialog, and its message view holds
        // the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String licenseText = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(licenseText, licenseText.startsWith("Apache License Version 2.0, January 2004"));
    }

    private static String name(ListAdapter adapter, int position) {
        return ((UsedLibrary) adapter.getItem(position)).getName();
    }
}
