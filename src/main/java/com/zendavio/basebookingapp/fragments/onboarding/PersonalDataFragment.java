/*
 * Collects the user's personal data, asks the user to accept the terms, and then puts the data to
 * the broker for the stored registration. A ValidationError from the broker is spread onto the
 * matching input fields as inline errors. Other broker errors go to the activity. On success the
 * new registration is handed to the activity, and only after that is the entered data saved
 * locally.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.onboarding.entities.PersonalData;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.errors.BrokerError;
import com.zendavio.basebookingapp.tools.onboarding.errors.FieldError;
import com.zendavio.basebookingapp.tools.onboarding.errors.ValidationError;
import com.zendavio.basebookingapp.tools.onboarding.requests.PutServiceResultRequest;

import java.util.List;

public class PersonalDataFragment extends AbstractOnBoardingFragment {

    /**
     * Input fields bound in onCreateView; goOn, clearErrors and interpretFieldError all assume
     * that they are already set.
     */
    private EditText firstNameView;
    private EditText lastNameView;
    private EditText emailView;
    private EditText streetView;
    private EditText cityView;
    private EditText passwordView;
    private EditText zipView;
    private EditText stateView;
    private EditText countryView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_onboarding_basic_data);
        setupToolbar((Toolbar) findViewById(R.id.onboarding_top_toolbar));


        // The fields are looked up after inflateView, so findViewById searches this fragment's
        // layout.
        firstNameView = (EditText) findViewById(R.id.personal_data_editText_first_name);
        lastNameView = (EditText) findViewById(R.id.personal_data_editText_last_name);
        emailView = (EditText) findViewById(R.id.personal_data_editText_email);
        streetView = (EditText) findViewById(R.id.personal_data_editText_street);
        cityView = (EditText) findViewById(R.id.personal_data_editText_city);
        passwordView = (EditText) findViewById(R.id.personal_data_editText_password);
        zipView = (EditText) findViewById(R.id.personal_data_editText_zip);
        stateView = (EditText) findViewById(R.id.personal_data_editText_state);
        countryView = (EditText) findViewById(R.id.personal_data_editText_country);

        return view;
    }

    private void sendPersonalData(final PersonalData personalData) {
        // Dereferences the stored registration's id, so a registration must already exist when the
        // data is sent.
        addRequestToQueue(new PutServiceResultRequest(getParent(),
                loadRegistration().getId(), personalData) {
            @Override
            public void deliverBrokerError(BrokerError error) {
                // Prüfen ob die Fehlerart ein Mapping auf die Felder erlaubt!
                if (error instanceof ValidationError) {
                    // A validation error is the only broker error mapped onto fields; the progress
                    // dialog is closed so the user can correct the inputs.
                    PersonalDataFragment.this.hideProgressDialog();
                    PersonalDataFragment.this.interpretValidationError((ValidationError) error);
                } else {
                    PersonalDataFragment.this.onBrokerErrorReceived(error);
                }
            }

            @Override
            protected void deliverResponse(Registration registration) {
                // The dialog is hidden before the status is handed on; the final personalData
                // captured by this callback is saved afterwards.
                PersonalDataFragment.this.hideProgressDialog();

                // Einheitliche Verarbeitung der Ergebnisse
                PersonalDataFragment.this.onNewRegistrationStatusReceived(registration);

                // Daten persistieren
                PersonalDataFragment.this.savePersonalData(personalData);
            }
        });
    }

    /**
     * Die fehlerhaften Felder ausmachen und Fehlertext verteilen
     *
     * @param validationError
     */
    private void interpretValidationError(ValidationError validationError) {
        // Earlier errors are cleared first, so only the fields named in this response stay marked.
        clearErrors();
        List<FieldError> errors = validationError.getErrors();
        // An empty error list only clears the fields; several errors for the same field leave the
        // last message, because setError replaces the previous one.
        for (FieldError error : errors) {
            interpretFieldError(error);
        }
    }

    private void clearErrors() {
        firstNameView.setError(null);
        lastNameView.setError(null);
        streetView.setError(null);
        emailView.setError(null);
        cityView.setError(null);
        passwordView.setError(null);
        zipView.setError(null);
        countryView.setError(null);
        stateView.setError(null);

    }

    private void addErrorToEditText(EditText editText, String errorMsg) {
        editText.setError(errorMsg);
    }

    /**
     * Ein View finden und Fehler einfügen
     *
     * @param fieldError
     */
    private void interpretFieldError(FieldError fieldError) {
        String errorMessage = fieldError.getMessage();
        // The path is switched over as an enum: paths without a case mark no field, and a null
        // path throws a NullPointerException.
        switch (fieldError.getPath()) {
            case firstName:
                addErrorToEditText(firstNameView, errorMessage);
                break;
            case lastName:
                addErrorToEditText(lastNameView, errorMessage);
                break;
            case emailAddress:
                addErrorToEditText(emailView, errorMessage);
                break;
            case password:
                addErrorToEditText(passwordView, errorMessage);
                break;
            case street:
                addErrorToEditText(streetView, errorMessage);
                break;
            case zip:
                addErrorToEditText(zipView, errorMessage);
                break;
            case city:
                addErrorToEditText(cityView, errorMessage);
                break;
            case state:
                addErrorToEditText(stateView, errorMessage);
                break;
            case country:
                addErrorToEditText(countryView, errorMessage);
                break;
        }
    }

    @Override
    public boolean isBottomToolbarVisible() {
        return true;
    }

    @Override
    public void onNextClicked() {
        // Bestätigung für AGB abfragen
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParent(), getParent().getDialogStyle());
        alertDialogBuilder.setMessage(Tools.fromHtml(getString(R.string.onboarding_accept_terms_message)));

        // Answering no only closes the dialog, and nothing is sent.
        alertDialogBuilder.setNegativeButton(R.string.onboarding_accept_terms_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setPositiveButton(R.string.onboarding_accept_terms_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Answering yes closes the dialog, then collects and sends the inputs.
                dialog.dismiss();

                // Eingaben absenden
                PersonalDataFragment.this.goOn();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Alle Eingaben sammeln und absenden
     */
    public void goOn() {
        // Text is read exactly as entered, without trimming, and empty fields are sent as empty
        // strings.
        String firstName = firstNameView.getText().toString();
        String lastName = lastNameView.getText().toString();
        String email = emailView.getText().toString();
        String street = streetView.getText().toString();
        String city = cityView.getText().toString();
        String password = passwordView.getText().toString();
        // Zip is parsed as an int, so "01099" is sent as 1099. Text that is no number is flagged
        // on its field and nothing is sent.
        int zip;
        try {
            // Integer.valueOf also rejects an empty field and surrounding spaces, and these are
            // flagged the same way.
            zip = Integer.valueOf(zipView.getText().toString());
        } catch (NumberFormatException e) {
            addErrorToEditText(zipView, getString(R.string.onboarding_personal_data_error_zip));
            return;
        }
        String state = stateView.getText().toString();
        String country = countryView.getText().toString();

        // The dialog appears only after the zip check has passed, so returning on a bad zip leaves
        // no dialog to hide.
        showProgressDialog(R.string.general_please_wait);

        // The arguments follow the constructor's order, which puts password before street and zip
        // before city, unlike the order of the form.
        PersonalData personalData = new PersonalData(firstName, lastName, email, password, street, zip,
                city, state, country);

        sendPersonalData(personalData);
    }
}
