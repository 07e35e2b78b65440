/*
 * Shows three on/off switches for band social settings and keeps a BandSettings object in sync
 * with them. The object is loaded through Utility.loadSettings, or created fresh when that returns
 * null, and each switch change writes On or Off into its field and saves at once. Tapping the
 * handshake row opens ActivityHandshakeDetails.
 */
package com.tallavik.android.nabu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

public class ActivitySocialSettings extends BaseActivity {

    RelativeLayout rlHandshake;
    Switch swPulse;
    Switch swHandshake;
    Switch swBandToBand;
    BandSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_socialsettings);
        swBandToBand = (Switch)findViewById(R.id.swBandToBand);
        swHandshake = (Switch)findViewById(R.id.swHandshake);
        swPulse = (Switch)findViewById(R.id.swPulse);
        rlHandshake = (RelativeLayout)findViewById(R.id.rlHandshake);

        settings = Utility.loadSettings(this);
        if (settings == null)
        {
            settings = new BandSettings();
        }

        if (settings != null)
        {
            // The switches are set before their listeners are attached, so applying the loaded
            // state does not trigger saveData.
            swPulse.setChecked(settings.Pulse == BandSettings.On);
            swHandshake.setChecked(settings.Handshake == BandSettings.On);
            swBandToBand.setChecked(settings.BandToBand == BandSettings.On);
        }

        // Each listener changes the shared settings object, and every save writes the whole
        // object, so a save carries the current values of all three switches.
        swPulse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.Pulse = isChecked ? BandSettings.On : BandSettings.Off;
                saveData();
            }
        });

        swHandshake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.Handshake = isChecked ? BandSettings.On : BandSettings.Off;
                saveData();
            }
        });

        swBandToBand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.BandToBand = isChecked ? BandSettings.On : BandSettings.Off;
                saveData();
            }
        });

        rlHandshake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivitySocialSettings.this, ActivityHandshakeDetails.class);
                startActivity(i);
            }
        });

    }

    /**
     * Writes the full settings object twice, first through Utility.saveSettings and then through
     * the activity's own saveSettings method.
     */
    private void saveData() {
        Utility.saveSettings(this, settings);
        saveSettings(this, settings);

    }


}
