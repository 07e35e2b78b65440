/*
 * Collects the user's first and last name and a band name as one step of a personal-data flow.
 * onCreateView finds the fields, and onActivityCreated fills them from the saved band settings and
 * the shared SDK user profile. The Next button hides the keyboard and calls next(), which writes
 * the names to the profile and the band name to both the current device and the stored settings.
 * It then tells the host activity through PersonalData1Listener.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.models.BandSettings;

public class F_PersonalData1 extends Fragment {
	EditText etFirstName;
	EditText etLastName;
	EditText etBandName;

	Button btnNext;

	/**
	 * Host activity, set in onAttach and cleared in onDetach.
	 */
	PersonalData1Listener activity;

	com.tallavik.android.nabu.xml.models.BandSettings settings;

	public interface PersonalData1Listener {
		public void onNextClick();
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement PersonalData1Listener, or this cast throws
		// ClassCastException.
		this.activity = (PersonalData1Listener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		activity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_personal_data1, container,
				false);

		btnNext = (Button) rootView.findViewById(R.id.btnNext);

		etBandName = (EditText) rootView.findViewById(R.id.etBandName);
		etFirstName = (EditText) rootView.findViewById(R.id.etFirstName);
		etLastName = (EditText) rootView.findViewById(R.id.etLastName);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Kept in a field so next() can write the edited band name back to the same settings
		// object before saving.
		settings = Utility.loadBandSetting(getActivity());
		etBandName.setText(settings.BandName);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// The band field's window token is used to hide the keyboard; it serves for all
				// three fields since they share one window.
				imm.hideSoftInputFromWindow(etBandName.getWindowToken(), 0);
				next();
			}
		});

		// Any exception while reading the profile names is only printed, and the name fields keep
		// their inflated contents.
		try {
			etFirstName.setText(AppSingleton.getInstance().sdkUserData.GetFirstName());
			etLastName.setText(AppSingleton.getInstance().sdkUserData.GetLastName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onActivityCreated(savedInstanceState);
	}

	private void next() {
		// Empty names are stored as a single space
		if (TextUtils.isEmpty(etFirstName.getText().toString().trim())) {
			etFirstName.setText(" ");
		}

		if (TextUtils.isEmpty(etLastName.getText().toString().trim())) {
			etLastName.setText(" ");
		}

		AppSingleton.getInstance().sdkUserData.SetFirstName(etFirstName
				.getText().toString());
		AppSingleton.getInstance().sdkUserData.SetLastName(etLastName.getText()
				.toString());
		// The band name goes to the current device and to the settings, and the settings are saved
		// before the host is notified.
		AppSingleton.getInstance().getCurrentDevice(getActivity()).name = etBandName.getText()
				.toString();
		settings.BandName = etBandName.getText().toString();

		Utility.saveSettings(getActivity(), settings);
		activity.onNextClick();
	}
}
