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
            // Null keeps the edit, and "" drops it. An empty field, and a lone "-" when the range
            // allows negatives, are kept. Other text that does not parse yet, such as a lone ".",
            // is rejected.
            String destText = dest.toString();
            String candidate = destText.substring(0, dstart) + source.subSequence(start, end)
                    + destText.substring(dend);
            if (candidate.isEmpty() || (candidate.equals("-") && Math.min(min, max) < 0))
                return null;
            float input = Float.parseFloat(candidate);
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
