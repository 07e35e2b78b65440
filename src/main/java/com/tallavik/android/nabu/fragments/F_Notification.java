/*
 * Notification settings screen for the band: shake to dismiss, scroll speed, and entries that open
 * the do-not-disturb and notification filter screens. onActivityCreated reads the settings into
 * the shared settings field. onResume reloads them with another loader and refreshes only the
 * do-not-disturb text, so that text is current after returning from that screen. Each change is
 * written to the field, saved through Utility.saveSettings, and then passed to the host activity's
 * saveSettings.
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
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tallavik.android.nabu.ActivityDND;
import com.tallavik.android.nabu.ActivityFilterNotification;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

public class F_Notification extends Fragment {
	RelativeLayout rlShake, rlFilterNotification, rlDND, rlScrollSpeed;
	Switch swShakeToDismiss;
	TextView tvNabuStatus, tvScrollSpeedStatus;
	/**
	 * Set in onAttach by casting the host activity, so the activity must implement
	 * F_Notification_Listener; cleared in onDetach.
	 */
	F_Notification_Listener activity;
	BandSettings settings;
	boolean dnd;
	boolean shaketoDismiss;
	/**
	 * Display names in fast, normal, slow order; the dialog's row index uses the same order.
	 */
	String[] ScrollSpeedLevel;

	public interface F_Notification_Listener {
		void setSettings();

		void saveSettings(BandSettings settings);
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (F_Notification_Listener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		this.activity = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollSpeedLevel = new String[] { getString(R.string.fast), getString(R.string.normal),
				getString(R.string.slow) };
		View view = inflater.inflate(R.layout.f_notification, container, false);
		swShakeToDismiss = (Switch) view.findViewById(R.id.swShakeToDismiss);
		rlDND = (RelativeLayout) view.findViewById(R.id.rlDND);
		rlShake = (RelativeLayout) view.findViewById(R.id.rlShake);
		rlScrollSpeed = (RelativeLayout) view.findViewById(R.id.rlScrollSpeed);
		rlFilterNotification = (RelativeLayout) view.findViewById(R.id.rlFilterNotification);
		tvNabuStatus = (TextView) view.findViewById(R.id.tvNabuStatus);
		tvScrollSpeedStatus = (TextView) view.findViewById(R.id.tvScrollSpeedStatus);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		settings = Utility.loadBandSetting(getActivity());
		// A null result keeps the object from onActivityCreated; a non-null one replaces the
		// field, so later edits change and save the reloaded object.
		if (settings != null) {
			dnd = (settings.Sleep == BandSettings.On) ? true : false;
			if (dnd) {
				tvNabuStatus.setText(R.string.all_notification_to_nabu_are_on);
			} else {
				tvNabuStatus.setText(R.string.all_notification_to_nabu_are_off);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A missing stored value falls back to a default BandSettings, so the listeners below
		// never see a null field.
		settings = Utility.loadSettings(getActivity());
		if (settings == null) {
			settings = new BandSettings();
		}
		dnd = (settings.Sleep == BandSettings.On) ? true : false;
		shaketoDismiss = settings.ShakeToDismiss == BandSettings.On ? true : false;
		swShakeToDismiss.setChecked(shaketoDismiss);

		if (dnd) {
			tvNabuStatus.setText(R.string.all_notification_to_nabu_are_on);
		} else {
			tvNabuStatus.setText(R.string.all_notification_to_nabu_are_off);
		}

		// The stored value runs opposite to the array: 0 shows ScrollSpeedLevel[2], 1 shows [1]
		// and 2 shows [0]. Any other value leaves the text as laid out.
		int index = settings.ScrollingSpeed;
		if (index == 0) { // slow
			tvScrollSpeedStatus.setText(ScrollSpeedLevel[2]);
		} else if (index == 1) { // normal
			tvScrollSpeedStatus.setText(ScrollSpeedLevel[1]);
		} else if (index == 2) { // fast
			tvScrollSpeedStatus.setText(ScrollSpeedLevel[0]);
		}

		// Set after setChecked, so restoring the stored state does not trigger a save.
		swShakeToDismiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.ShakeToDismiss = isChecked ? BandSettings.On : BandSettings.Off;
				Utility.saveSettings(getActivity(), settings);
				activity.saveSettings(settings);
			}
		});

		rlScrollSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
						R.style.RazerTheme_NoBackgroundColor);
				// Preselects the row for the current speed; a value matching none of the three
				// constants preselects the first row.
				int i = 0;
				if (settings.ScrollingSpeed == BandSettings.fast) {
					i = 0;
				} else if (settings.ScrollingSpeed == BandSettings.normal) {
					i = 1;
				} else if (settings.ScrollingSpeed == BandSettings.slow) {
					i = 2;
				}
				builder.setSingleChoiceItems(ScrollSpeedLevel, i, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// Converts the row back to a constant and shows that row's name; for
						// example, row 2 stores BandSettings.slow and shows the slow text.
						if (index == 0) { // fast
							settings.ScrollingSpeed = BandSettings.fast;
						} else if (index == 1) { // normal
							settings.ScrollingSpeed = BandSettings.normal;
						} else if (index == 2) { // slow
							settings.ScrollingSpeed = BandSettings.slow;
						}
						tvScrollSpeedStatus.setText(ScrollSpeedLevel[index]);
						Utility.saveSettings(getActivity(), settings);
						activity.saveSettings(settings);
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		rlDND.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the do-not-disturb screen; onResume refreshes the status text on return.
				Intent i = new Intent(getActivity(), ActivityDND.class);
				startActivity(i);
			}
		});

		rlFilterNotification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ActivityFilterNotification.class);
				startActivity(i);
			}
		});
		super.onActivityCreated(savedInstanceState);
	}
}
