package com.zendavio.basebookingapp.custom_fields;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects input that would make the EditText's float value fall outside the range [min, max].
 */
public class InputFilterMinMaxFloat implements InputFilter {

    private float min, max;

    public InputFilterMinMaxFloat(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Null keeps the edit, and "" drops it. Text that does not parse yet, such as a lone
            // "-" or ".", is rejected.
            float input = Float.parseFloat(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(float a, float b, float c) {
        // Bounds may come in either order, inclusive at both ends.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
