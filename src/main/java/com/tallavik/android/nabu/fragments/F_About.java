/*
 * Shows the about screen with the app's version name and three tappable entries, each of which
 * opens a document in ActivityWebView. Views are bound in onCreateView, the version is filled in
 * onActivityCreated, and onClick builds the intent for whichever entry was tapped.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallavik.android.nabu.ActivityWebView;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.utilities.Logger;

public class F_About extends Fragment implements OnClickListener {

	/**
	 * The two asset pages load from the APK's assets folder, while the privacy policy is fetched
	 * over the network.
	 */
	private static final String EULA_URL = "file:///android_asset/razer_nabu_eula.html";
	private static final String OPEN_SOURCE_URL = "file:///android_asset/razer_nabu_open_source_software_notices.html";
	private static final String PRIVACY_POLICY_URL = "http://www.company.example/privacy-policy";

	TextView tvEULA, tvOpenSourceNotice, tvPrivacyPolicy, tvName, tvVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_about, container, false);

		tvName = (TextView) rootView.findViewById(R.id.tvName);
		// The version label is the view with id tvAbout.
		tvVersion = (TextView) rootView.findViewById(R.id.tvAbout);

		tvEULA = (TextView) rootView.findViewById(R.id.tvEULA);
		tvOpenSourceNotice = (TextView) rootView
				.findViewById(R.id.tvOpensourceNotice);
		tvPrivacyPolicy = (TextView) rootView
				.findViewById(R.id.tvPrivacyPolicy);

		tvEULA.setOnClickListener(this);
		tvOpenSourceNotice.setOnClickListener(this);
		tvPrivacyPolicy.setOnClickListener(this);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		try {
			String versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// A version name of 1.4 gives the label v1.4.
			tvVersion.setText("v" + versionName);
		} catch (Exception e) {
			// Any failure, such as the package lookup throwing, is only logged, and the label
			// keeps whatever text the layout gave it.
			Logger.e(e.getMessage());
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Opens the selected document in the web view with its title
		Intent intent = new Intent(getActivity(), ActivityWebView.class);
		// Views are matched by identity, so each title and URL pair goes with the field it was
		// bound to in onCreateView. The extras are passed under the keys PAGE_TITLE and URL.
		if (v == tvEULA) {
			intent.putExtra("PAGE_TITLE",
					getResources().getString(R.string.eula));
			intent.putExtra("URL", EULA_URL);
		} else if (v == tvOpenSourceNotice) {
			intent.putExtra("PAGE_TITLE",
					getResources().getString(R.string.open_source_notices));
			intent.putExtra("URL", OPEN_SOURCE_URL);
		} else if (v == tvPrivacyPolicy) {
			intent.putExtra("PAGE_TITLE",
					getResources().getString(R.string.privacy_policy));
			intent.putExtra("URL", PRIVACY_POLICY_URL);
		}

		startActivity(intent);
	}
}
