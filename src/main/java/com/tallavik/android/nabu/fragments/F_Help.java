/*
 * Shows a help page in a WebView with zoom controls, loading the address the caller passes in the
 * arguments under the URL key.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.utilities.Logger;

public class F_Help extends Fragment{
	
	/**
	 * Argument key under which the caller stores the page address.
	 */
	public static final String URL = "URL";
	WebView webView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_webview_fragment, container,false);
		this.webView = (WebView) rootView.findViewById(R.id.webView1);
		this.webView.getSettings().setBuiltInZoomControls(true);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Without arguments the WebView stays blank; the address is logged after loading starts.
		if(getArguments() != null ){
			String url = getArguments().getString(URL);
			webView.loadUrl(url);
			Logger.e(url); 
		}
		super.onActivityCreated(savedInstanceState);
	}
}
