/*
 * Tests the profile screen for the seeded user paul. The first test compares the name, the login
 * and the summed money amounts. It then taps My invoices and checks that the web view loads the
 * payments page with a 36-character token made of hex digits and dashes. The second test changes
 * paul's password in the stub server's seed after login, so the profile's requests fail. It checks
 * that loading ends and the amount fields stay hidden while the name is still filled in.
 */
package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.WebViewActivity;
import com.zendavio.basebookingapp.fragments.ProfileFragment;

import org.junit.Test;

public class ProfileTest extends SideScreenTestBase {

    @Test
    public void showsNamesAndSummedAmountsAndOpensMyInvoicesWithAToken() {
        // paul's customers 201 and 202 hold one credit of 25 and one account, due 120 with 45.90 overdue
        login("paul", "paul123");
        View view = open(MainActivity.PROFILE_ID, ProfileFragment.class).getView();

        assertEquals("Paul Schmidt", text(view, R.id.profile_textview_name_val));
        assertEquals("paul", text(view, R.id.profile_textview_username_val));
        assertEquals("€25.00", text(view, R.id.profile_textview_driving_credits_val));
        assertEquals("€120.00", text(view, R.id.profile_textview_invoice_amount_due_val));
        assertTrue(shown(view, R.id.profile_textview_invoice_amount_overdue_desc));
        assertEquals("€45.90", text(view, R.id.profile_textview_invoice_amount_overdue_val));
        assertFalse(shown(view, R.id.profile_progress_bar));

        app.click(view.findViewById(R.id.profile_button_go_to_my_invoices));
        WebViewActivity web = (WebViewActivity) app.current();
        String url = shadowOf((WebView) web.findViewById(R.id.web_view_webView)).getLastLoadedUrl();
        // \Q and \E quote the root URL so its dots and colon match literally. The pattern
        // [0-9a-f-]{36} matches the length of a UUID's text form, 32 hex digits and 4 dashes.
        assertTrue(url, url.matches("\\Q" + server.getRootUrl() + "/web/payments?token=\\E[0-9a-f-]{36}"));
    }

    @Test
    public void failedRequestsEndTheLoadingWithoutShowingAmounts() {
        login("paul", "paul123");
        // Editing the seed after login makes the server reject the saved credentials on the
        // requests the profile screen sends when it opens.
        for (JsonElement user : server.data().seed.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("loginName").getAsString().equals("paul")) {
                user.getAsJsonObject().addProperty("password", "changed elsewhere");
            }
        }
        View view = open(MainActivity.PROFILE_ID, ProfileFragment.class).getView();

        assertFalse(shown(view, R.id.profile_progress_bar));
        assertFalse(shown(view, R.id.profile_textview_driving_credits_desc));
        assertFalse(shown(view, R.id.profile_textview_driving_credits_val));
        assertFalse(shown(view, R.id.profile_textview_invoice_amount_due_val));
        assertEquals("Paul Schmidt", text(view, R.id.profile_textview_name_val));
    }
}
