/*
 * Setup step that lets the user move Next or Back or ask the system to turn Bluetooth on. The host
 * activity must implement F_Bluetooth_Error_Listener; onAttach casts it and onDetach clears it.
 * Buttons are found in onCreateView and wired in onActivityCreated, which runs afterwards. A
 * successful enable result advances exactly as Next does.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallavik.android.nabu.R;

public class F_Bluetooth_Error extends Fragment {

	F_Bluetooth_Error_Listener activity;
	Button btnNext, btnBack, btnBluetooth;
	/**
	 * This request code is matched in onActivityResult to recognise the reply to the
	 * enable-Bluetooth request.
	 */
	final int BLEREQUEST = 500;

	public interface F_Bluetooth_Error_Listener {
		public void onNextClick();

		public void onBackClick();
	}

	public F_Bluetooth_Error()
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onNextClick();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackClick();
			}
		});
		btnBluetooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the system dialog asking the user to turn Bluetooth on, and the answer
				// arrives in onActivityResult.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, BLEREQUEST);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BLEREQUEST) {
			// Only an accepted request advances, and a refusal leaves the user on this screen.
			if (resultCode == Activity.RESULT_OK) {
				activity.onNextClick();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host activity does not implement the listener
		// interface.
		this.activity = (F_Bluetooth_Error_Listener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		this.activity = null;
		super.onDetach();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_setup_bluetooth, container, false);
		btnNext = (Button) v.findViewById(R.id.btnNext);
		btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBluetooth = (Button) v.findViewById(R.id.btnBluetooth);
		return v;

	}

}
