/*
 * Shows a web page in a WebView with built-in zoom controls. The address comes from the fragment
 * arguments under the URL key and is loaded in onActivityCreated, after onCreateView has found the
 * WebView; with no arguments nothing is loaded.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tallavik.android.nabu.R;

public class F_RazerStore extends Fragment {

	WebView webView;
	/**
	 * Argument key under which callers pass the address to load.
	 */
	public final static String URL = "URL";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_webview_fragment, container, false);

		webView = (WebView) rootView.findViewById(R.id.webView1);

		webView.getSettings().setBuiltInZoomControls(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null) {
			String url = getArguments().getString(URL);
			webView.loadUrl(url);
		}
		super.onActivityCreated(savedInstanceState);
	}
}
