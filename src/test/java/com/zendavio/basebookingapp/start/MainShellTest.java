/*
 * Covers the main activity's drawer after a normal login, and the start activity's handling of a
 * deep link. The first test reads all drawer titles in menu order and checks the first title, the
 * last title and a few present anywhere, then selects the version entry. The second test finishes
 * the main activity and starts the start activity with a view intent, so only the saved login can
 * bring the user back to the main activity.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The main shell's drawer as the code builds it, the version entry and the deep-link commands. */
public class MainShellTest extends AbstractStartTest {

    @Test
    public void drawerHoldsTheEntriesOfTheUserAndTheConfiguration() {
        logIn("anna", "anna123");
        MainActivity main = (MainActivity) app.current();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }

        assertEquals(string(R.string.new_reservation_title), titles.get(0));
        assertTrue(titles.contains(string(R.string.profile_title)));
        assertTrue(titles.contains("Tariffs"));
        assertTrue(titles.contains(string(R.string.menu_logout_title)));
        // The version entry is the last item, and its title doubles as the failure message when
        // the check fails.
        String version = titles.get(titles.size() - 1);
        assertTrue(version, version.endsWith("Stub Car Sharing"));

        main.onNavigationItemSelected(menu.findItem(MainActivity.VERSION_ID));
        app.settle();
        assertTrue(app.visibleTexts().contains(string(R.string.menu_search_for_update_message)));
    }

    @Test
    public void deepLinkCommandOpensMyReservationsAfterTheSavedLogin() {
        logIn("anna", "anna123");
        app.current().finish();

        launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("zendaviobooking://reservations")));

        assertTrue(app.current() instanceof MainActivity);
        // The last name in fragmentNames() is the fragment checked as the one the link opened.
        assertEquals("MyReservationsFragment", app.fragmentNames().get(app.fragmentNames().size() - 1));
    }
}
