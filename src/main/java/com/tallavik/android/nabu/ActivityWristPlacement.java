package com.tallavik.android.nabu;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

/** The wrist the band is worn on: the pick is saved and written to the band; the caller shows it on return. */
public class ActivityWristPlacement extends BaseActivity {

    BandSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_wrist_placement);
        settings = Utility.loadBandSetting(this);
        RadioGroup rgWristPlacement = (RadioGroup) findViewById(R.id.rgWristPlacement);
        rgWristPlacement.check(settings.WristPlacement == BandSettings.Left_Hand ? R.id.rbLeftHand : R.id.rbRightHand);
        rgWristPlacement.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings.WristPlacement = checkedId == R.id.rbLeftHand ? BandSettings.Left_Hand : BandSettings.Right_Hand;
                Utility.saveSettings(ActivityWristPlacement.this, settings);
                saveSettings(ActivityWristPlacement.this, settings);
            }
        });
    }
}
