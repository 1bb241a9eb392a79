/*
 * Builds the contact screen. It inflates the layout, tints the icons and fills the address, phone,
 * website, mail and rate rows from the provider's contact information, hiding each row whose data
 * is absent. Taps on the visible rows go to handler methods that first record an analytics event
 * and then pass the action to an intent or an inherited helper. Social icons are set up separately
 * from the runtime navigation settings, and each icon is hidden when its configured identifier is
 * null or empty. The contactInformation field is assigned in onCreateView and read later by the
 * mail, website and phone handlers, so those handlers depend on the view having been created
 * first.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.tools.SocialIntentOpener;
import com.zendavio.cocosoftrestapi.entities.ContactInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ContactFragment extends AbstractMainFragment {

    /**
     * Root of the inflated layout. It is assigned before initializeSocialLinks runs, because that
     * method looks up its children through this field instead of taking a parameter.
     */
    private View view;
    /**
     * Assigned in onCreateView and read again at click time, so the mail, website and phone
     * handlers use the same data the rows display.
     */
    private ContactInformation contactInformation;

    @Nullable @Override  public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contact, container,  false);

        String logoUrl = getRuntimeConfiguration().getGeneralConfiguration().getContactLogoUrl();
        // The remote logo is loaded only for multiprovider setups with a non-empty URL. In every
        // other case the image defined in the layout stays in place.
        if(isMultiprovider() && logoUrl != null && !logoUrl.isEmpty()){
            getVolleySingleton().loadImage(logoUrl,
                    (ImageView)view.findViewById(R.id.contact_imageView_logo), R.drawable.contact_logo, R.drawable.contact_logo);

        }


        // All five row icons are tinted with the same contact_icon color resource.
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_address), getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_mail), getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_phone), getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_web), getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_rate), getResources().getColor(R.color.contact_icon));

        // This call must come after view is assigned, since initializeSocialLinks reads the field.
        initializeSocialLinks();
        
        final View addressLayout = view.findViewById(R.id.contact_layout_address);
        View mailLayout = view.findViewById(R.id.contact_layout_mail);
        View phoneLayout = view.findViewById(R.id.contact_layout_phone);
        View webLayout = view.findViewById(R.id.contact_layout_web);
        View rateLayout = view.findViewById(R.id.contact_layout_rate);

        TextView businessHours = (TextView) view.findViewById(R.id.contact_textView_business_hours);
        TextView companyAddress = (TextView) view.findViewById(R.id.contact_textView_company_address);
        TextView companyName = (TextView) view.findViewById(R.id.contact_textView_company_name);
        TextView mail = (TextView) view.findViewById(R.id.contact_textView_mail);
        TextView phoneNumber = (TextView) view.findViewById(R.id.contact_textView_phone_number);
        TextView website = (TextView) view.findViewById(R.id.contact_textView_website);

        // Each block below sets visibility in both directions rather than relying on the layout
        // default. This way a row is shown exactly when its data exists.
        contactInformation = getProviderConfiguration().getContactInformation();
        if (contactInformation.hasAddress()) {
            ContactInformation.Address address = contactInformation.getAddress();
            addressLayout.setVisibility(View.VISIBLE);
            // The company name lives inside the address row, so when there is no address it is
            // hidden together with the whole row.
            if (contactInformation.hasPhoneName()) {
                companyName.setVisibility(View.VISIBLE);
                companyName.setText(contactInformation.getPhoneName());
            } else {
                companyName.setVisibility(View.GONE);
            }

            // The zip code and a trailing space are added only when the zip is non-null. For
            // example, street "Main St 1", zip "12345" and city "Springfield" give "Main St
            // 1\n12345 Springfield", while a null zip gives "Main St 1\nSpringfield".
            String zipCode = address.getZipCode() != null ? address.getZipCode() + " " : "";
            // Declared final so the anonymous listener can capture it. The same two-line text is
            // passed to onAddressClicked.
            final String addressString = address.getStreet() + "\n" + zipCode + address.getCity();

            companyAddress.setText(addressString);

            addressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // URLEncoder.encode declares this exception. Here it is only printed, so the
                    // tap then does nothing further.
                    try {
                        onAddressClicked(addressString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            addressLayout.setVisibility(View.GONE);
        }
        // The phone row is shown if either business hours or a number exist. A row with only
        // business hours gets no click listener, because the listener is attached only in the
        // phone-number branch.
        if (contactInformation.hasBusinessHours() || contactInformation.hasPhoneNumber()) {
            phoneLayout.setVisibility(View.VISIBLE);
            if (contactInformation.hasBusinessHours()) {
                businessHours.setVisibility(View.VISIBLE);
                businessHours.setText(contactInformation.getBusinessHours());
            } else {
                businessHours.setVisibility(View.GONE);
            }
            if (contactInformation.hasPhoneNumber()) {
                phoneNumber.setVisibility(View.VISIBLE);
                // The two-argument formatNumber, which takes an ISO country code from the default
                // locale (for example "DE"), exists from API 21. Older devices fall back to the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    phoneNumber.setText(PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber(), Locale.getDefault().getCountry()));
                } else {
                    phoneNumber.setText(PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber()));
                }
                phoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPhoneClicked();
                    }
                });
            } else {
                phoneNumber.setVisibility(View.GONE);
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
        if (contactInformation.hasWebsite()) {
            webLayout.setVisibility(View.VISIBLE);
            website.setText(contactInformation.getWebsite());
            webLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onWebsiteClicked();
                }
            });
        } else {
            webLayout.setVisibility(View.GONE);
        }
        if (contactInformation.hasEmailAddress()) {
            mailLayout.setVisibility(View.VISIBLE);
            mail.setText(contactInformation.getEmailAddress());
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMailClicked();
                }
            });
        } else {
            mailLayout.setVisibility(View.GONE);
        }
        // Visibility of the rate row comes from a navigation-menu flag, not from the contact
        // information.
        if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowRateButton()) {
            rateLayout.setVisibility(View.VISIBLE);
            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRateClicked();
                }
            });
        } else {
            rateLayout.setVisibility(View.GONE);
        }

        // The toolbar and title are set through inherited helpers after the content is filled.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
        setToolbar(toolbar);
        setTitle(R.string.menu_contact_title);

        return view;
    }

    /**
     * Reads the address from the stored contact information and sends it along as the analytics
     * detail before handing it to sendDefaultMail.
     */
    public void onMailClicked() {
        String mailAddress = contactInformation.getEmailAddress();
        trackUXEvent(AnalyticsUXAction.contact_email_clicked, mailAddress);
        sendDefaultMail(mailAddress);
    }

    public void onRateClicked() {
        trackUXEvent(AnalyticsUXAction.contact_rate_clicked);
        openAppInGooglePlay();
    }

    /**
     * Analytics receives the raw address text, while the map query gets the URL-encoded form. For
     * example, spaces become "+" and the line break becomes "%0A".
     */
    public void onAddressClicked(String address) throws UnsupportedEncodingException {
        trackUXEvent(AnalyticsUXAction.contact_address_clicked, address);
        showMap(URLEncoder.encode(address, "utf-8"));
    }

    public void onWebsiteClicked() {
        String website = contactInformation.getWebsite();
        trackUXEvent(AnalyticsUXAction.contact_website_clicked, website);
        openURL(website);
    }

    public void onPhoneClicked() {
        // Formats with the single-argument formatNumber on every API level. The dialed and tracked
        // string can therefore differ from the text shown on API 21 and above.
        String phoneNumber = PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber());
        trackUXEvent(AnalyticsUXAction.contact_phone_clicked, phoneNumber);
        callPhoneNumber(phoneNumber);
    }

    /**
     * The geo:0,0?q= form asks a map app to search for the query text instead of showing
     * coordinates. The intent is started only if some activity resolves it, which avoids the
     * ActivityNotFoundException that startActivity would otherwise throw.
     */
    public void showMap(String query) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(Uri.parse("geo:0,0?q=" + query));
        if (mapIntent.resolveActivity(getParent().getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    /**
     * Initialisiert Buttoms für Facebook, Twitter, GooglePlus, Instagram und LinkedIn
     */
    private void initializeSocialLinks() {
        // When social links are turned off, the whole container is hidden and no listeners are
        // attached.
        if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowSocialLinks()) {
            view.findViewById(R.id.contact_social_link_layout).setVisibility(View.GONE);
            return;
        }
        final View fbView = view.findViewById(R.id.contact_imageView_fb);
        final View twView = view.findViewById(R.id.contact_imageView_tw);
        final View gpView = view.findViewById(R.id.contact_imageView_gp);
        final View instagramView = view.findViewById(R.id.contact_imageView_instagram);
        final View linkedinView = view.findViewById(R.id.contact_imageView_linkedin);

        // Listeners are attached before the visibility checks below, so hidden icons also have
        // listeners. A view that is GONE receives no taps.
        fbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment.this.onFBClicked(v);
            }
        });
        twView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment.this.onTWClicked(v);
            }
        });
        gpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment.this.onGPClicked(v);
            }
        });

        instagramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment.this.onInstagramClicked(v);
            }
        });

        linkedinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFragment.this.onLinkedInClicked(v);
            }
        });

        ViewTools.paintImageInView(fbView, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(twView, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(gpView, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(instagramView, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(linkedinView, getResources().getColor(R.color.contact_icon));

        // Each icon is hidden when its identifier is null or empty. The surrounding container
        // stays visible even if all five icons end up hidden.
        String facebookPageName = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId();
        if (facebookPageName == null || facebookPageName.isEmpty()) {
            fbView.setVisibility(View.GONE);
        }
        String twitterName = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName();
        if (twitterName == null || twitterName.isEmpty()) {
            twView.setVisibility(View.GONE);
        }
        String googlePlusId = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId();
        if (googlePlusId == null || googlePlusId.isEmpty()) {
            gpView.setVisibility(View.GONE);
        }
        String instagramName = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName();
        if (instagramName == null || instagramName.isEmpty()) {
            instagramView.setVisibility(View.GONE);
        }
        String linkedinCompanyId = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartLinkedInCompanyId();
        if (linkedinCompanyId == null || linkedinCompanyId.isEmpty()) {
            linkedinView.setVisibility(View.GONE);
        }
    }

    /**
     * Tracks the tap and records the handler name through setLastUIAction. It then reads the page
     * id from configuration at click time and passes it with the parent to the opener. Any
     * exception from the opener is swallowed, so a failure has no visible effect here.
     */
    public void onFBClicked(View view) {
        trackUXEvent(AnalyticsUXAction.contact_facebook_clicked);
        setLastUIAction("onFBClicked");
        try {
            SocialIntentOpener.openFacebook(
                    getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same track, record and open pattern as onFBClicked, using the configured Twitter
     * name. Exceptions are swallowed.
     */
    public void onTWClicked(View view) {
        trackUXEvent(AnalyticsUXAction.contact_twitter_clicked);
        setLastUIAction("onTWClicked");
        try {
            SocialIntentOpener.openTwitter(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same pattern, using the configured Google Plus id. Exceptions are swallowed.
     */
    public void onGPClicked(View view) {
        trackUXEvent(AnalyticsUXAction.contact_gplus_clicked);
        setLastUIAction("onGPClicked");
        try {
            SocialIntentOpener.openGPlus(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same pattern, using the configured Instagram name. Exceptions are swallowed.
     */
    public void onInstagramClicked(View view) {
        trackUXEvent(AnalyticsUXAction.contact_instagram_clicked);
        setLastUIAction("onInstagramClicked");
        try {
            SocialIntentOpener.openInstagram(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same pattern, using the configured LinkedIn company id. Exceptions are
     * swallowed.
     */
    public void onLinkedInClicked(View view) {
        trackUXEvent(AnalyticsUXAction.contact_linkedin_clicked);
        setLastUIAction("onLinkedInClicked");
        try {
            SocialIntentOpener.openLinkedInPage(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartLinkedInCompanyId(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Links this fragment to the MainActivity menu entry identified by CONTACT_ID.
     */
    @Override public int getMenuItemId() {
        return MainActivity.CONTACT_ID;
    }

    /**
     * Returns the fixed identifier "contact" for this screen.
     */
    @Override public String getName() {
        return "contact";
    }
}
