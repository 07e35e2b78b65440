/*
 * Opens the URL passed in the arguments in a JavaScript-enabled WebView inside a full-style dialog
 * and watches each page start. onCreateView must run before onActivityCreated, which reads the
 * arguments, loads the page and installs the watcher; without arguments the view stays blank. The
 * three outcome hooks cast the hosting activity to F_WebViewFragmentListener, so the host must
 * implement it, and subclasses can override them to act on the URL.
 */
package com.tallavik.android.nabu.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallavik.android.nabu.R;

/**
 * A web page in a dialog (argument URL). When the page goes to a URL holding URL_PATTERN or FAIL_URL_PATTERN,
 * the host hears onSuccess or onFailed; when the user cancels the dialog, onDialogCancelled.
 * F_LoginWebViewFragment is the same dialog for the Facebook and Google sign-ins.
 */
public class F_WebViewFragment extends DialogFragment {
	WebView webView;
	String snsUrl;
	String urlSuucessPattern; 
	String urlFailedPattern;
	public static final String URL = "URL";
	public static final String URL_PATTERN = "URL_PATTERN";
	public static final String FAIL_URL_PATTERN = "FAIL_URL_PATTERN";

	public interface F_WebViewFragmentListener {
		void onSuccess();
		void onDialogCancelled();
		void onFailed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStyle has to come before the dialog is built, which is why it sits ahead of
		// super.onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.RazerTheme_No_TitleBar);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The host hears of the cancel before the default handling runs.
		onDialogCancelled();
		super.onCancel(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.f_webview_fragment, container,false);
		webView = (WebView) rootView.findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes of the activity.
		setRetainInstance(true);
		if (getArguments() != null) {
		snsUrl = getArguments().getString(URL);
		urlSuucessPattern = getArguments().getString(URL_PATTERN);
		urlFailedPattern = getArguments().getString(FAIL_URL_PATTERN);
		webView.loadUrl(snsUrl);
		
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A plain substring test anywhere in the URL; both patterns are checked, so a URL
				// holding both fires onSuccessUrl and then onFailedUrl.
				if(url.contains(urlSuucessPattern)){
					onSuccessUrl(url);
				}
				if(url.contains(urlFailedPattern)){
					onFailedUrl(url);
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		}
	}

	protected void onSuccessUrl(String url) {
		((F_WebViewFragmentListener) getActivity()).onSuccess();
	}

	protected void onFailedUrl(String url) {
		((F_WebViewFragmentListener) getActivity()).onFailed();
	}

	protected void onDialogCancelled() {
		((F_WebViewFragmentListener) getActivity()).onDialogCancelled();
	}
}
