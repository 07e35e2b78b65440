/*
 * Setup step that shows a power-on screen and forwards its two taps to the host activity: the next
 * button goes to onNextClick and the no-light text goes to onNoLightClick. onCreateView binds both
 * views, and onActivityCreated attaches the click handlers afterwards.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tallavik.android.nabu.R;

public class F_Setup_PowerOn extends Fragment {
	F_Setup_PowerOnListener activity;
	public interface F_Setup_PowerOnListener{
		void onNextClick();
		void onNoLightClick();
	}
	
	Button btnNext;
	TextView tvNoLight;
	
	@Override
	public void onDetach() {
		activity=null;
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement F_Setup_PowerOnListener;
		// the reference is cleared again in onDetach.
		this.activity = (F_Setup_PowerOnListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.f_setup_power_up, container, false);
		tvNoLight = (TextView)v.findViewById(R.id.tvNoLight);
		btnNext = (Button)v.findViewById(R.id.btnNext);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		tvNoLight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.onNoLightClick();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.onNextClick();
			}
		});
	}
}
