/*
 * Builds three text views in code, from, until and distance, in that left-to-right order; each
 * setter fills one of them independently.
 */
package com.zendavio.basebookingapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavio.basebookingapp.tools.Tools;

import org.joda.time.DateTime;

/**
 * One row showing the start and end of a booking window and the planned distance.
 */
public class ReservationTimeView extends LinearLayout {

    private final TextView fromView;
    private final TextView untilView;
    private final TextView distanceView;

    public ReservationTimeView(Context context) {
        this(context, null);
    }

    public ReservationTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // From and until get weight 1 and split the free width equally; distance gets weight 0 and
        // wraps its content.
        fromView = addText(context, 1);
        untilView = addText(context, 1);
        distanceView = addText(context, 0);
    }

    private TextView addText(Context context, float weight) {
        TextView textView = new TextView(context);
        // setPadding takes raw pixels, so the padding looks smaller on denser screens.
        textView.setPadding(8, 8, 8, 8);
        // Weighted views use width 0 so the weight alone sets their width; unweighted ones wrap
        // their content.
        addView(textView, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return textView;
    }

    public void setFrom(DateTime from) {
        fromView.setText(Tools.formatShortDateAndTime(getContext(), from));
    }

    public void setUntil(DateTime until) {
        untilView.setText(Tools.formatShortDateAndTime(getContext(), until));
    }

    public void setDistance(String distance) {
        // The distance is shown as given, with no formatting.
        distanceView.setText(distance);
    }
}
