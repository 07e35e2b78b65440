/*
 * Band settings screen: onResume loads the stored BandSettings, or defaults when none are stored,
 * into the text rows and switches. Each change, whether a dialog pick or a switch toggle, writes
 * one field and calls saveData. The isDataLoaded flag is true only from the end of onResume until
 * onPause. It keeps the switch listeners from saving while onResume itself is setting the switch
 * states. Wrist placement and customization open other activities instead of being edited here.
 */
package com.tallavik.android.nabu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

public class ActivityGeneralSettings extends BaseActivity {

    LinearLayout llBrightness, llWristPlacement, llScreenTimeout, llClockFormat;
    TextView tvBrightnessValue, tvWristplacementValue, tvClockFormatValue,
            tvScreenTimeoutValue, tvCustomize;
    Switch swGesture, swVibration;
    BandSettings settings;
    /**
     * Dialog choices, where the picked index is what gets stored or converted, so their order must
     * match the stored values.
     */
    String[] brightnessLevel, screenTimeoutLevel, clockFormat;
    /**
     * Guards the switch listeners; see onResume and onPause for when it flips.
     */
    boolean isDataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        brightnessLevel = new String[]{
                getResources().getString(R.string.low), getResources().getString(R.string.medium),
                getResources().getString(R.string.high)
        };
        // Three choices converted by (index + 1) * 5 into 5, 10 and 15 seconds.
        screenTimeoutLevel = new String[]{
                "5 Sec", "10 Sec", "15 Sec"
        };
        clockFormat = new String[]{
                getResources().getString(R.string._12_hour), getResources().getString(R.string._24_hour)
        };
        setContentView(R.layout.a_band_settings);
        swGesture = (Switch) findViewById(R.id.swGesture);
        llBrightness = (LinearLayout) findViewById(R.id.llBrightness);
        llWristPlacement = (LinearLayout) findViewById(R.id.llWristPlacement);
        llScreenTimeout = (LinearLayout) findViewById(R.id.llScreenTimeout);
        llClockFormat = (LinearLayout) findViewById(R.id.llClockFormat);
        tvClockFormatValue = (TextView) findViewById(R.id.tvClockFormatValue);
        swVibration = (Switch) findViewById(R.id.swVibration);
        tvScreenTimeoutValue = (TextView) findViewById(R.id.tvScreenTimeoutValue);
        tvBrightnessValue = (TextView) findViewById(R.id.tvBrightnessValue);
        tvWristplacementValue = (TextView) findViewById(R.id.tvWristplacementValue);
        tvCustomize = (TextView) findViewById(R.id.tvCustomize);

        llBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessDialog();
            }
        });

        llScreenTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutDialog();
            }
        });

        tvCustomize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityGeneralSettings.this, ActivityCustomizeNabu.class);
                startActivity(i);
            }
        });

        llWristPlacement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityGeneralSettings.this, ActivityWristPlacement.class);
                startActivity(i);
            }
        });

        swGesture = (Switch) findViewById(R.id.swGesture);
        swGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the save while onResume is calling setChecked, since a change in checked
                // state fires this listener too.
                if (isDataLoaded)
                {
                    settings.Gesture = isChecked ? BandSettings.On : BandSettings.Off;
                    saveData();
                }
            }
        });
        swVibration = (Switch) findViewById(R.id.swVibration);
        swVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isDataLoaded)
                {
                    settings.Vibration = isChecked ? BandSettings.On : BandSettings.Off;
                    saveData();
                }
            }
        });
        llClockFormat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clockDialog();
            }
        });
    }

    /**
     * The picked index, 0 or 1, is stored directly as ClockFormat; onResume compares it with
     * _12_Hr to pick the label.
     */
    private void clockDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(clockFormat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                settings.ClockFormat = index;
                tvClockFormatValue.setText(clockFormat[index]);
                saveData();
            }
        });

        builder.show();
    }

    private void timeoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(screenTimeoutLevel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Index to seconds: the third choice, index 2, gives (2 + 1) * 5 = 15.
                settings.ScreenTimeOut = (index + 1) * 5;
                // Same "N sec" format onResume uses, so the label matches after a reload.
                tvScreenTimeoutValue.setText(settings.ScreenTimeOut + " sec");
                saveData();
            }
        });

        builder.show();
    }

    private void brightnessDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(brightnessLevel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // The index 0 to 2 is stored as the level, and onResume uses it to index
                // brightnessLevel back.
                settings.Brightness = index;
                tvBrightnessValue.setText(brightnessLevel[index]);
                saveData();
            }
        });

        builder.show();
    }

    @Override
    protected void onPause() {
        // Cleared before pausing, so the setChecked calls in the next onResume do not save.
        isDataLoaded = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume, so changes made in the activities opened from here show on
        // return.
        settings = Utility.loadSettings(this);
        if (settings == null)
            settings =  new BandSettings();
        if (settings != null) {
            tvWristplacementValue.setText(settings.WristPlacement == BandSettings.Left_Hand ?
                    getResources().getString(R.string.left_hand) : getResources().getString(R.string.right_hand));
            tvScreenTimeoutValue.setText(settings.ScreenTimeOut + " sec");
            swGesture.setChecked(settings.Gesture == BandSettings.On);
            swVibration.setChecked(settings.Vibration == BandSettings.On);
            // Brightness must be 0 to 2 to index the three labels.
            tvBrightnessValue.setText(brightnessLevel[settings.Brightness]);
            tvClockFormatValue.setText(settings.ClockFormat == BandSettings._12_Hr ?
                    getResources().getString(R.string._12_hour) : getResources().getString(R.string._24_hour));
            // Set only after every setChecked call above, so from here on a toggle is a user
            // change and gets saved.
            isDataLoaded = true;
        }
        super.onResume();
    }

    /**
     * Stores the settings through Utility and also passes them to the saveSettings inherited from
     * BaseActivity.
     */
    private void saveData()
    {
        Utility.saveSettings(this, settings);
        saveSettings(this, settings);
    }
}
