/*
 * Shows the no-light setup layout and passes its two button taps to the hosting activity. The
 * activity must implement F_Setup_NoLight_Listener: onAttach casts it and throws
 * ClassCastException otherwise, and onDetach drops the reference.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallavik.android.nabu.R;

/** Setup help for a band that shows no light: charge it and power it on, then search (Next) or go back. */
public class F_Setup_NoLight extends Fragment {
	F_Setup_NoLight_Listener activity;
	public interface F_Setup_NoLight_Listener{
		void onNextClick();
		void onBackClick();
	}

	Button btnNext, btnBack;

	@Override
	public void onDetach() {
		// Dropping the reference keeps the fragment from holding an activity it no longer belongs
		// to.
		activity=null;
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (F_Setup_NoLight_Listener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		View v=inflater.inflate(R.layout.f_setup_no_light, container, false);
		btnNext = (Button)v.findViewById(R.id.btnNext);
		btnBack = (Button)v.findViewById(R.id.btnBack);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons only report the tap; the activity decides where setup goes next.
				activity.onNextClick();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackClick();
			}
		});
		return v;
	}
}
