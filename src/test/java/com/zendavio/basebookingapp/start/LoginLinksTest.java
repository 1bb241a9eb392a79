/*
 * Exercises the login form's extra links: the first link and a page with a token placeholder both
 * end in WebViewActivity, and the third link opens a sheet whose Hotline row sends a dial intent
 * to another app. Two recursive helpers walk a dialog's view tree, one to find the sheet's list
 * and one to find the row that carries a given text.
 */
package com.zendavio.basebookingapp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.WebViewActivity;
import com.zendavio.testsupport.AppRunner;

import org.junit.Test;

/** The login screen's links (web page, phone, the "more" sheet). */
public class LoginLinksTest extends AbstractStartTest {

    @Test
    public void registerLinkOpensThePageWhenNoCustomTabBrowserIsThere() {
        BuildSwitches.set(R.string.onboarding_broker_api_key, "");
        launch();
        TextView first = app.current().findViewById(R.id.login_textView_first_additional_content);
        assertEquals(string(R.string.login_register), first.getText().toString());

        // With no browser for custom tabs, the register link falls back to the app's
        // WebViewActivity and passes the page address in the "url" extra.
        app.click(first);

        assertTrue(app.current() instanceof WebViewActivity);
        assertEquals("http://127.0.0.1:8765/web/register", app.current().getIntent().getStringExtra("url"));
    }

    @Test
    public void tokenOfAPageIsFilledByTheAuthTokenRequest() {
        logIn("anna", "anna123");

        ((com.zendavio.basebookingapp.activities.AbstractWebserviceActivity) app.current())
                .openURLInChromeCustomTab("My Invoices", "http://127.0.0.1:8765/web/payments?token={token}");
        // Settling lets the auth token request answer before the opened screen is checked.
        app.settle();

        assertTrue(app.current() instanceof WebViewActivity);
        String url = app.current().getIntent().getStringExtra("url");
        // The placeholder must be replaced by a non-empty token: the URL keeps its prefix and does
        // not end right after "token=".
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/web/payments?token=") && !url.endsWith("="));
    }

    @Test
    public void moreSheetOffersTheRestAndDialsThePhoneNumber() {
        BuildSwitches.set(R.bool.multiprovider, true);
        // Registers another app for the dial intent so that it resolves outside this app.
        installAppFor(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:+4961310000000")));
        launch();
        // A multiprovider build starts at provider selection; typing the shortcut and pressing go
        // leads on to that provider's login screen.
        app.click(R.id.provider_selection_button_text_input);
        app.type(R.id.provider_selection_editText_shortcut, "stub");
        app.click(R.id.provider_selection_button_go);

        app.click(R.id.login_textView_third_additional_content);
        assertTrue(app.visibleTexts().contains(string(R.string.login_change_provider)));
        // The sheet is the first AbsListView found depth-first in the window of the first shown
        // dialog.
        AbsListView sheet = findListView(AppRunner.shownDialogs().get(0).getWindow().getDecorView());
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View row = sheet.getChildAt(i);
            if (findText(row, "Hotline")) {
                // The position passed is the adapter position, the child index plus the first
                // visible position, because child indexes count only the rows laid out.
                sheet.performItemClick(row, sheet.getFirstVisiblePosition() + i, sheet.getItemIdAtPosition(i));
            }
        }
        app.settle();

        // Only the most recent intent sent to another app is checked.
        Intent dial = app.otherAppIntents().get(app.otherAppIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4961310000000", dial.getDataString());
    }

    /**
     * Returns the view itself when it is a list, otherwise the first list found depth-first among
     * its children in order, or null when there is none.
     */
    private static AbsListView findListView(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True as soon as any TextView in the subtree shows exactly this text; contentEquals compares
     * the characters, whatever CharSequence type the TextView holds.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
