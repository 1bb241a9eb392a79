package com.zendavio.basebookingapp.tools;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a card expiry while it is typed: after the two digits of the month a '/' follows, so
 * "07" becomes "07/" and the year is typed after it ("07/2026"). Deleting is left alone.
 */
public class TwoDigitsCardTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean deleting = false;

    public TwoDigitsCardTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        deleting = after < count;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!deleting && s.length() == 2 && s.toString().indexOf('/') < 0) {
            s.append('/');
            editText.setSelection(s.length());
        }
    }
}
