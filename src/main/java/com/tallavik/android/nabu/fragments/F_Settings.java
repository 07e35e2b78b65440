/*
 * Settings screen for a band. It shows values from a stored BandSettings object and writes each
 * user change back. onCreateView binds the views, onActivityCreated builds the option labels and
 * wires the click and switch handlers, and onResume loads the settings and fills the views.
 * Brightness, timeout, gesture, vibration and fitness-tracking edits all change the shared
 * settings object and go through saveData, which stores it and then notifies the host activity.
 * The raw-data switch bypasses that path and writes its own preference.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tallavik.android.nabu.ActivityCustomizeNabu;
import com.tallavik.android.nabu.ActivityWristPlacement;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.synapsesdk.SynapseSDK;

public class F_Settings extends Fragment{
    /**
     * Host activity, set in onAttach and cleared in onDetach; saveData dereferences it, so saves
     * only work while the fragment is attached.
     */
    F_Settings_Listener listener;
    LinearLayout llBrightness, llWristPlacement, llScreenTimeout,llRawDataTracking;
    Switch swFitness, swGesture, swVibration, swData,swRawData;
    TextView tvScreenTimeoutValue, tvBrightnessValue, tvWristplacementValue, tvCustomize;
    TextView generalText,  datatrackingText;
    /**
     * Option labels built in onActivityCreated; brightnessLevel is indexed directly by
     * settings.Brightness, screenTimeoutLevel by the derived timeout row.
     */
    String[] brightnessLevel, screenTimeoutLevel;
    SynapseSDK mSDK;
    /**
     * Loaded in onResume; the dialogs and switch handlers change fields on this same object before
     * saveData stores it.
     */
    BandSettings settings;
    /**
     * Stays false until onResume has pushed stored values into the switches, so those programmatic
     * setChecked calls do not trigger saves.
     */
    boolean isDataFinishLoading = false;
	/**
	 * When false, onActivityCreated hides the raw-data row.
	 */
	boolean rawdatatracking=false;
    /**
     * Implemented by the host activity; saveData calls setSettings and then saveSettings after
     * storing locally.
     */
    public interface F_Settings_Listener {
        void saveSettings(BandSettings settings);

        void setSettings();

    }
    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity does not implement
        // F_Settings_Listener.
        listener = (F_Settings_Listener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();

    }
    /**
     * Offers three timeouts; the preselected row is ScreenTimeOut / 5 - 1, so a stored 10 selects
     * row 1 and a stored 5 selects row 0.
     */
    private void timeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RazerTheme_NoBackgroundColor);
        builder.setSingleChoiceItems(screenTimeoutLevel, settings.ScreenTimeOut / 5 - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the chosen row back to seconds: row 2 gives (2 + 1) * 5 = 15.
                settings.ScreenTimeOut = (which + 1) * 5;
                tvScreenTimeoutValue.setText(settings.ScreenTimeOut + " " + getString(R.string.seconds));
                dialog.dismiss();
                saveData();
            }
        });

        builder.show();


    }

    private void brightnessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RazerTheme_NoBackgroundColor);
        // Brightness is stored as the row index itself, 0 to 2, matching the three labels.
        builder.setSingleChoiceItems(brightnessLevel, settings.Brightness, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settings.Brightness = which;
                tvBrightnessValue.setText(brightnessLevel[which]);
                dialog.dismiss();
                saveData();
            }
        });

        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView in the fragment lifecycle, so every view field used below is
        // already bound.
        mSDK=SynapseSDK.GetInstance();
		if(!rawdatatracking)
			llRawDataTracking.setVisibility(View.GONE);
        brightnessLevel = new String[]{getResources().getString(R.string.low), getResources().getString(R.string.medium), getResources().getString(R.string.high)};
        screenTimeoutLevel = new String[]{getString(R.string._5_seconds), getString(R.string._10_seconds), getString(R.string._15_seconds)};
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
                Intent i = new Intent(getActivity(), ActivityCustomizeNabu.class);
                startActivity(i);
            }
        });
        llWristPlacement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivityWristPlacement.class);
                startActivity(i);
            }
        });
        swGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes made while onResume is filling the switches, so only user
                // toggles after loading are saved.
                if (isDataFinishLoading) {
                    settings.Gesture = isChecked ? BandSettings.On : BandSettings.Off;
                    saveData();
                }
            }
        });

        swVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isDataFinishLoading) {
                    settings.Vibration = isChecked ? BandSettings.On : BandSettings.Off;
                    saveData();
                }
            }
        });
        swData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isDataFinishLoading) {
                    // Stored as 1 for on and 0 for off; onResume tests for 1 when restoring the
                    // switch.
                    settings.FitnessDataTracking = isChecked ? 1 : 0;
                    saveData();
                }
            }
        });
	   swRawData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written straight to shared preferences under RAW_DATA, without saveData and
                // without the loading guard.
                SharedPrefHelper.saveData(getActivity(),"RAW_DATA",isChecked);
            }
        });
       
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onResume() {
        Logger.e("On Resume");
        // Reloads on every resume so that changes saved while another activity was in front appear
        // here; a missing stored copy falls back to a default BandSettings.
        settings = Utility.loadBandSetting(getActivity());
        if (settings == null) {
            settings = new BandSettings();
        }
        if (settings != null) {
            // Any value other than Left_Hand is shown as right hand.
            tvWristplacementValue.setText(settings.WristPlacement == BandSettings.Left_Hand ? getResources().getString(R.string.left_hand) : getResources().getString(R.string.right_hand));
            tvScreenTimeoutValue.setText(settings.ScreenTimeOut + " " + getString(R.string.seconds));
            swGesture.setChecked(settings.Gesture == BandSettings.On ? true : false);
            swVibration.setChecked(settings.Vibration == BandSettings.On ? true : false);
            // Brightness indexes the three-entry label array, so only 0, 1 or 2 can be shown.
            tvBrightnessValue.setText(brightnessLevel[settings.Brightness]);
            swData.setChecked(settings.FitnessDataTracking == 1 ? true : false);
            // Set only after all switches are filled, which keeps the change listeners from saving
            // during this load.
            isDataFinishLoading = true;
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.f_settings, container, false);

        swData = (Switch) rootView.findViewById(R.id.swData);
	   swRawData = (Switch) rootView.findViewById(R.id.swRawDataTracking);
        swGesture = (Switch) rootView.findViewById(R.id.swGesture);
        llBrightness = (LinearLayout) rootView.findViewById(R.id.llBrightness);
        llWristPlacement = (LinearLayout) rootView.findViewById(R.id.llWristPlacement);
        llScreenTimeout = (LinearLayout) rootView.findViewById(R.id.llScreenTimeout);
        swFitness = (Switch) rootView.findViewById(R.id.swFitness);
        swGesture = (Switch) rootView.findViewById(R.id.swGesture);
        swVibration = (Switch) rootView.findViewById(R.id.swVibration);
	    llRawDataTracking = (LinearLayout) rootView.findViewById(R.id.llRawDataTracking);
        swVibration = (Switch) rootView.findViewById(R.id.swVibration);
        tvScreenTimeoutValue = (TextView) rootView.findViewById(R.id.tvScreenTimeoutValue);
        tvBrightnessValue = (TextView) rootView.findViewById(R.id.tvBrightnessValue);
        tvWristplacementValue = (TextView) rootView.findViewById(R.id.tvWristplacementValue);
        tvCustomize = (TextView) rootView.findViewById(R.id.tvCustomize);

        return rootView;

    }

    /**
     * Stores the settings locally through Utility.saveSettings, then calls listener.setSettings(),
     * then listener.saveSettings with the same object. Callers reach this from dialogs and
     * switches, after onResume has loaded settings.
     */
    private void saveData() {
        Utility.saveSettings(getActivity(), settings);
        listener.setSettings();
        listener.saveSettings(settings);
    }
}
