package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tallavik.android.nabu.fragments.F_Feature;

/**
 * The first-run welcome (ActivitySplash asked Utility.isFirstRun, which ended first-run mode): a page of
 * what Nabu does (F_Feature), then sign in or create an account.
 */
public class ActivityWelcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_welcome);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.baseLayout, F_Feature.newInstance(R.layout.f_feature)).commit();
		}
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go(ActivityLogin.class);
			}
		});
		findViewById(R.id.btnCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go(ActivitySignUp.class);
			}
		});
	}

	private void go(Class<?> screen) {
		startActivity(new Intent(this, screen));
		finish();
	}
}
