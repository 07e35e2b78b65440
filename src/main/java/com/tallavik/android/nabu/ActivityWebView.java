package com.tallavik.android.nabu;

import android.app.Activity;
import android.os.Bundle;

import com.tallavik.android.nabu.fragments.F_Help;

/** A document with its title (extras PAGE_TITLE and URL, from F_About), shown in F_Help's web view. */
public class ActivityWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);
		setTitle(getIntent().getStringExtra("PAGE_TITLE"));
		if (savedInstanceState == null) {
			F_Help page = new F_Help();
			page.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.baseLayout, page).commit();
		}
	}
}
