package com.zendavio.basebookingapp.activities;

import android.os.Bundle;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.views.DurationView;

import org.joda.time.Period;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Settings the app keeps but had no screen for: the default booking duration the map starts with.
 * Each change is stored at once.
 */
public class SettingsActivity extends AbstractWebserviceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        DurationView durationView = (DurationView) findViewById(R.id.settings_duration);
        durationView.setMinutesPerUnit(getProviderConfiguration().getReservationParameter().getMinutesPerUnit());
        Period duration = CacheAdapter.getDefaultDuration();
        // Nothing stored yet: the map would start with the configured standard booking length.
        if (duration == Period.ZERO) {
            duration = new Period().withMinutes(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLengthMinutes());
        }
        durationView.setPeriod(duration);
        durationView.setPeriodChangedListener(new Function1<Period, Unit>() {
            @Override
            public Unit invoke(Period period) {
                CacheAdapter.setDefaultDuration(period);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
