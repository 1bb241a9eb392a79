/*
 * Collects credit card details during onboarding, turns them into a Stripe token and sends that
 * token to the broker as the result of the registration's current service step. The fields can be
 * typed, with the number grouped by FourDigitCardFormatWatcher, or filled from a card.io scan that
 * comes back through onActivityResult. When the wizard's next button fires, onSendClicked checks
 * the fields in order, builds a Card and asks Stripe for a token asynchronously. On success,
 * sendStripeTokenToBroker queues a request whose response carries the updated registration. A
 * progress dialog is shown before tokenizing and hidden on card validation failure, on a Stripe
 * error or on the broker's response.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.TwoDigitsCardTextWatcher;
import com.zendavio.basebookingapp.tools.onboarding.entities.PersonalData;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.entities.StripePayload;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.requests.PutServiceResultRequest;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StripeFragment extends AbstractOnBoardingFragment{

    /**
     * Matched in onActivityResult to recognise the result of the scan started by onScanClicked;
     * results with any other request code are not used there.
     */
    private static final int MY_SCAN_REQUEST_CODE = 1234;

    /**
     * The four input fields are looked up once in onCreateView and read again by onSendClicked,
     * resetErrors and sendStripeTokenToBroker, so those methods need the view to have been created
     * first.
     */
    private EditText editText_number;
    private EditText editText_owner;
    private EditText editText_exp;
    private EditText editText_cvv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateView(inflater, container, R.layout.fragment_onboarding_credit_card);
        setupToolbar((Toolbar)findViewById(R.id.onboarding_top_toolbar));

        editText_number = (EditText)findViewById(R.id.credit_card_editText_cardNumber);
        // Groups the number in fours as it is typed, e.g. 1234 5678; see
        // FourDigitCardFormatWatcher.
        editText_number.addTextChangedListener(new FourDigitCardFormatWatcher());
        editText_owner = (EditText)findViewById(R.id.credit_card_editText_cardOwner);
        paintIconInView(findViewById(R.id.credit_card_imageView_image));

        PersonalData data = loadPersonalData();
        // Prefills the owner with first and last name joined by one space; with no stored personal
        // data the field stays empty for the user to fill in.
        if(data != null){
            editText_owner.setText(data.getFirstName() + " " + data.getLastName());
        }

        editText_exp = ((EditText) findViewById(R.id.credit_card_editText_cardExpiry));
        editText_exp.addTextChangedListener(new TwoDigitsCardTextWatcher(editText_exp));
        editText_cvv = ((EditText) findViewById(R.id.credit_card_editText_cardCvv));
        ImageButton button_scan = ((ImageButton)findViewById(R.id.credit_card_button_scan));
        button_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClicked();
            }
        });
        paintIconInView(button_scan);


        return v;
    }

    /**
     * Opens card.io for camera capture only: manual entry and the confirmation screen are
     * suppressed and expiry scanning is on, so a scan returns straight to onActivityResult.
     */
    public void onScanClicked(){
        Intent scanIntent = new Intent(getParent(), CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, 0xFEFFFFFF);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the result is from scanning the credit card, fill in the scanned values
        if (requestCode == MY_SCAN_REQUEST_CODE && data != null
                && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            // Get the result from the data
            CreditCard scanResult = data
                    .getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // The description view is revealed only once a scan has filled the fields.
            findViewById(R.id.credit_card_textViewDesc).setVisibility(View.VISIBLE);
            editText_number.setText(scanResult.getFormattedCardNumber());
            // The expiry is copied only when card.io reports it valid, as month, slash and year,
            // e.g. month 7 and year 2027 give 7/2027; otherwise the field keeps what was typed.
            if(scanResult.isExpiryValid()){
                editText_exp.setText(scanResult.expiryMonth + "/" + scanResult.expiryYear);
            }
        }

    }

    /**
     * Checks owner, number, CVC and expiry in that order and stops at the first empty one, so at
     * most one field shows an error per attempt. The expiry must also parse as MM/yyyy, e.g.
     * 07/2027 gives month 7 and year 2027 for the Card.
     */
    public void onSendClicked(){
        // Clears errors left from a previous attempt before any new one is set.
        resetErrors();
        if(editText_owner.getText().toString().isEmpty()){
            editText_owner.setError(getString(R.string.onboarding_credit_card_owner_empty));
            return;
        }
        final String cardNumber = editText_number.getText().toString();
        if(cardNumber.isEmpty()){
            editText_number.setError(getString(R.string.onboarding_credit_card_number_empty));
            return;
        }
        final String cvc = editText_cvv.getText().toString();
        if(cvc.isEmpty()){
            editText_cvv.setError(getString(R.string.onboarding_credit_card_cvc_empty));
            return;
        }
        if(editText_exp.getText().toString().isEmpty()){
            editText_exp.setError(getString(R.string.onboarding_credit_card_expiry_empty));
            return;
        }
        DateTime dt;
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/yyyy");
        try {
            dt = DateTime.parse(editText_exp.getText().toString(), formatter);
        }catch(Exception e){
            editText_exp.setError(getString(R.string.onboarding_credit_card_expiry_invalid));
            return;
        }
        // The dialog is shown before validateCard runs, so the invalid-card branch below has to
        // hide it again.
        showProgressDialog(getString(R.string.onboarding_credit_card_sending_data));
        Card card = new Card(cardNumber, dt.getMonthOfYear(), dt.getYear(), cvc);
        // validateCard runs Stripe's local checks on number, expiry and CVC before any network
        // call is made.
        if(card.validateCard()){
            Registration registration = loadRegistration();
            try {
                // The publishable key comes from the first service of the registration's next
                // step, so that step must list at least one service. The served stripe-android
                // takes a Context and rejects an invalid key with IllegalArgumentException.
                Stripe stripe = new Stripe(getParent(), registration.getNextStep().getServices().get(0).getCredentials().getApiKey());
                // createToken works asynchronously and the callbacks continue the flow, so
                // onSendClicked returns while the dialog is still showing.
                stripe.createToken(card, new TokenCallback() {
                    @Override
                    public void onSuccess(Token token) {
                        log("Stripe token created");
                        // The dialog stays up here; it is closed when the broker request's
                        // response arrives.
                        sendStripeTokenToBroker(token);
                    }

                    @Override
                    public void onError(Exception e) {
                        hideProgressDialog();
                        log(e);
                        showError("Card validation failed: " + e.getMessage());
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }else{
            showError(getString(R.string.onboarding_credit_card_validation_failed_message));
            hideProgressDialog();
        }
    }
    /**
     * setError(null) removes both the error message and the error icon from each field.
     */
    public void resetErrors(){
        editText_owner.setError(null);
        editText_exp.setError(null);
        editText_number.setError(null);
        editText_cvv.setError(null);
    }

    /**
     * The payload holds only the token id and the owner name; the card number and CVC are not part
     * of it.
     */
    private void sendStripeTokenToBroker(Token token){
        StripePayload payload = new StripePayload(token.getId(), editText_owner.getText().toString());
        // The registration id comes from the stored registration, and the reply carries the
        // registration's new state, which onNewRegistrationStatusReceived takes over.
        addRequestToQueue(new PutServiceResultRequest(getParent(), loadRegistration().getId(), payload) {
            @Override
            public void deliverBrokerError(BrokerError error) {
                onBrokerErrorReceived(error);
            }

            @Override
            protected void deliverResponse(Registration registration) {
                hideProgressDialog();
                onNewRegistrationStatusReceived(registration);
            }
        });

    }

    /**
     * The wizard's shared next button submits the card, which is why getNextButtonTextRes labels
     * it as finish.
     */
    @Override
    public void onNextClicked() {
        onSendClicked();
    }

    @Override
    public int getNextButtonTextRes() {
        return R.string.onboarding_credit_card_finish;
    }

    @Override
    public boolean isBottomToolbarVisible() {
        return true;
    }

    /**
     * Formats a card number into groups of four digits as the user types, working only when the
     * length is a multiple of five, which is where a separator belongs.
     */
    public static class FourDigitCardFormatWatcher implements TextWatcher {
        private static final char space = ' ';

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                // Backspacing over 1234 5 leaves 1234 followed by a space, length 5, and the
                // trailing space is deleted to give 1234.
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
        }
    }
}
