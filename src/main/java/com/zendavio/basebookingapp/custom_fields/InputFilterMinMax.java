package com.zendavio.basebookingapp.custom_fields;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects input that would make the EditText's integer value fall outside the range [min, max].
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate is the existing text with the new input placed at the edit position.
            // With "1" present, typing "5" after it tests 15. Null keeps the edit, and "" drops it.
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            int input = Integer.parseInt(candidate);
            if (isInRange(min, max, input) || canReachRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Bounds may come in either order. (10, 1) accepts 1 to 10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    private boolean canReachRange(int a, int b, int c) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        if (c <= 0 || c >= lo) return false;
        for (long v = c, span = 1; v <= hi; v *= 10, span *= 10)
            if (v + span - 1 >= lo) return true;
        return false;
    }
}
