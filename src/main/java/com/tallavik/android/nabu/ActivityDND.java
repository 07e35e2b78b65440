package com.tallavik.android.nabu;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;

import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

/**
 * Do not disturb: on or off (the Sleep setting that F_Notification shows) and its window, DNDStart to DNDEnd as
 * "HH:mm". Each change is saved and written to the band, which gets the window while it is on.
 */
public class ActivityDND extends BaseActivity {

    BandSettings settings;
    TimePicker tpDNDStart, tpDNDEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dnd);
        settings = Utility.loadBandSetting(this);
        Switch swDND = (Switch) findViewById(R.id.swDND);
        tpDNDStart = (TimePicker) findViewById(R.id.tpDNDStart);
        tpDNDEnd = (TimePicker) findViewById(R.id.tpDNDEnd);
        swDND.setChecked(settings.Sleep == BandSettings.On);
        show(tpDNDStart, settings.DNDStart);
        show(tpDNDEnd, settings.DNDEnd);

        swDND.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.Sleep = isChecked ? BandSettings.On : BandSettings.Off;
                saveData();
            }
        });
        TimePicker.OnTimeChangedListener onTime = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String time = String.format("%02d:%02d", hourOfDay, minute);
                if (view == tpDNDStart)
                    settings.DNDStart = time;
                else
                    settings.DNDEnd = time;
                saveData();
            }
        };
        tpDNDStart.setOnTimeChangedListener(onTime);
        tpDNDEnd.setOnTimeChangedListener(onTime);
    }

    private void show(TimePicker picker, String time) {
        String[] hm = time.split(":");
        picker.setIs24HourView(true);
        picker.setCurrentHour(Integer.parseInt(hm[0]));
        picker.setCurrentMinute(Integer.parseInt(hm[1]));
    }

    private void saveData() {
        Utility.saveSettings(this, settings);
        saveSettings(this, settings);
    }
}
