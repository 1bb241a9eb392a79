/*
 * Checks the contact screen opened from the drawer. Before login it turns on social links with a
 * Facebook page id in the runtime configuration the stub server serves, and registers an app that
 * handles SENDTO for mailto. The test then compares the provider details shown with the seeded
 * values and inspects the intents MainActivity starts when mail and the Facebook icon are tapped.
 */
package com.zendavio.basebookingapp.sidescreens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.fragments.ContactFragment;

import org.junit.Test;

public class ContactTest extends SideScreenTestBase {

    @Test
    public void showsTheProviderContactAndOpensMailAndSocialPages() throws Exception {
        // The configuration is edited before login so that the app picks up the changed values
        // when it starts.
        JsonObject menu = runtimeConfiguration().getAsJsonObject("NavigationMenu");
        menu.addProperty("StartShowSocialLinks", true);
        menu.addProperty("StartFacebookPageId", "stubcarsharing");
        // Registers a fake activity in Robolectric's package manager that handles SENDTO with
        // mailto URIs.
        installApp(Intent.ACTION_SENDTO, "mailto");
        MainActivity main = login("anna", "anna123");
        View view = open(MainActivity.CONTACT_ID, ContactFragment.class).getView();

        assertEquals("Stub Car Sharing Hotline", text(view, R.id.contact_textView_company_name));
        assertEquals("Bahnhofplatz 1\n55116 Mainz", text(view, R.id.contact_textView_company_address));
        assertEquals("Mon-Fri 8:00-18:00", text(view, R.id.contact_textView_business_hours));
        assertEquals(server.getRootUrl() + "/web/about", text(view, R.id.contact_textView_website));
        assertFalse("no rate button configured", shown(view, R.id.contact_layout_rate));

        view.findViewById(R.id.contact_layout_mail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"service@stub-carsharing.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: "));
        // The mail body has to end with the device's Android release, after an app version line
        // somewhere in the text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Android Version: " + Build.VERSION.RELEASE));

        assertTrue(shown(view, R.id.contact_social_link_layout));
        // Only a Facebook page is configured, so the Twitter icon stays hidden while the social
        // row itself shows.
        assertFalse("no twitter name configured", shown(view, R.id.contact_imageView_tw));
        view.findViewById(R.id.contact_imageView_fb).performClick();
        // The page id set above is appended to the Facebook base URL.
        assertEquals("https://www.facebook.com/stubcarsharing", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
