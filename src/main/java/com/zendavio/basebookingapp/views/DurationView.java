/*
 * Builds its three children in code. Both buttons pass the current period, shifted by
 * minutesPerUnit, to changePeriod. changePeriod drops results below one unit; otherwise it goes
 * through setPeriod and then calls the listener.
 */
package com.zendavio.basebookingapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;

import org.joda.time.DateTime;
import org.joda.time.Period;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lets the user pick a duration in steps of the booking unit: a shorter button, the duration and
 * a longer button. Only a change made by the user is reported to the listener; setPeriod just
 * shows the given period.
 */
public class DurationView extends LinearLayout {

    /**
     * Step size of both buttons, and also the smallest duration changePeriod accepts.
     */
    private int minutesPerUnit = 1;
    private Period period = Period.ZERO;
    private Function1<Period, Unit> periodChangedListener;

    private final TextView textViewDuration;

    public DurationView(Context context) {
        this(context, null);
    }

    public DurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button buttonShorter = new Button(context);
        buttonShorter.setText(R.string.duration_shorter);
        buttonShorter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joda's minusMinutes changes only the minutes field, so 1 hour minus 30 gives a
                // period of 1 hour and -30 minutes, not 30 minutes. The comparison in changePeriod
                // still treats it as 30 minutes.
                changePeriod(period.minusMinutes(minutesPerUnit));
            }
        });

        textViewDuration = new TextView(context);
        textViewDuration.setGravity(Gravity.CENTER);

        Button buttonLonger = new Button(context);
        buttonLonger.setText(R.string.duration_longer);
        buttonLonger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changePeriod(period.plusMinutes(minutesPerUnit));
            }
        });

        addView(buttonShorter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text take all the space left between the two buttons.
        addView(textViewDuration, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttonLonger, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showPeriod();
    }

    public int getMinutesPerUnit() {
        return minutesPerUnit;
    }

    public void setMinutesPerUnit(int minutesPerUnit) {
        this.minutesPerUnit = minutesPerUnit;
    }

    public void setPeriodChangedListener(Function1<Period, Unit> periodChangedListener) {
        this.periodChangedListener = periodChangedListener;
    }

    public void setPeriod(Period period) {
        // Accepts any period, even one below the minimum, and never calls the listener.
        this.period = period;
        showPeriod();
    }

    /**
     * A duration never drops below one unit.
     */
    private void changePeriod(Period newPeriod) {
        // A Period's fields are not directly comparable, so both periods are added to the same
        // instant (the epoch) and the results are compared. Example with 30 minutes per unit: from
        // 30 minutes, the shorter button gives 0 minutes; epoch + 0 is before epoch + 30, so the
        // change is dropped.
        DateTime reference = new DateTime(0);
        if (reference.plus(newPeriod).isBefore(reference.plusMinutes(minutesPerUnit))) {
            return;
        }
        // Stores and shows the new value before the listener runs, so the view already matches
        // what the listener receives.
        setPeriod(newPeriod);
        if (periodChangedListener != null) {
            periodChangedListener.invoke(newPeriod);
        }
    }

    private void showPeriod() {
        textViewDuration.setText(Tools.formatPeriod(getContext(), period));
    }
}
