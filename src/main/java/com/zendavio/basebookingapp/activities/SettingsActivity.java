package com.zendavio.basebookingapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.views.DurationView;
import com.zendavio.cocosoftrestapi.entities.Driver;

import org.joda.time.Period;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Settings the app keeps but had no screen for: the default booking duration the map starts with
 * and the default driver. Each change is stored at once.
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

        List<Driver> drivers = getSelectedCustomer().getDrivers();
        if (drivers == null || drivers.isEmpty()) {
            findViewById(R.id.settings_layout_driver).setVisibility(View.GONE);
            return;
        }
        RadioGroup radioGroupDriver = (RadioGroup) findViewById(R.id.settings_radioGroup_driver);
        String defaultDriverId = PreferenceAdapter.getDefaultDriverId(getSecurePreferences());
        for (final Driver driver : drivers) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(driver.getDisplayName());
            radioGroupDriver.addView(radioButton);
            if (driver.getId().equals(defaultDriverId)) {
                radioGroupDriver.check(radioButton.getId());
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceAdapter.setDefaultDriverId(getSecurePreferences(), driver.getId());
                }
            });
        }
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
