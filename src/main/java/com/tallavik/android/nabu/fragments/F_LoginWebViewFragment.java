package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.processors.FacebookEmailProcessor;
import com.tallavik.android.nabu.processors.GoogleEmailProcessor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class F_LoginWebViewFragment extends DialogFragment {
	SNSEmailExtractListener listener;
	WebView webView;
	String snsUrl;
	String urlSuucessPattern; 
	String urlFailedPattern;
	public static final String URL = "URL";
	public static final String URL_PATTERN = "URL_PATTERN";
	public static final String FAIL_URL_PATTERN = "FAIL_URL_PATTERN";

	boolean loginSuccess = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.RazerTheme_No_TitleBar);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		this.listener.onDialogCancelled(loginSuccess);
		super.onCancel(dialog);
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		this.listener = (SNSEmailExtractListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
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
		setRetainInstance(true);
		if (getArguments() != null) {
		snsUrl = getArguments().getString(URL);
		urlSuucessPattern = getArguments().getString(URL_PATTERN);
		urlFailedPattern = getArguments().getString(FAIL_URL_PATTERN);
		webView.loadUrl(snsUrl);
		
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(url.contains(urlSuucessPattern)){
					NameValuePair pair = processToken(url);
					extractEmail(pair);
				}
				if(url.contains(urlFailedPattern)){
					listener.onTokenReceiveFailed("Login Failed");
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		}
	}
	
	
	
	protected NameValuePair processToken(String url) {
		
		Uri originalUri = Uri.parse(url);
		String encodedFragment = null, token = null;
		if(snsUrl.equalsIgnoreCase("https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Fresponse_type%3Dtoken%26scope%3Demail%26redirect_uri%3Dhttps%3A%2F%2Fsso.vendor.example%26client_id%3DYOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com%26hl%3Den%26from_login%3D1%26as%3D4da15e7900300529&btmpl=authsub&hl=en")){
			encodedFragment = originalUri.getEncodedFragment();
			token = getToken(encodedFragment, originalUri);
		}
		else if(snsUrl.equalsIgnoreCase("https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://www.facebook.com/connect/login_success.html&response_type=token&scope=email")){
			encodedFragment = originalUri.getEncodedFragment();
			token = getToken(encodedFragment, originalUri);
		}
		NameValuePair pair = new BasicNameValuePair(encodedFragment, token);
		return pair;
	}

	private String getToken(String encodedFragment, Uri originalUri) {
		String token = encodedFragment.split("=")[1];
		String token2 = token.split("&")[0];
		return token2;
	}

	protected void extractEmail(final NameValuePair nameValuePair) {
		if(snsUrl.equalsIgnoreCase("https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Fresponse_type%3Dtoken%26scope%3Demail%26redirect_uri%3Dhttps%3A%2F%2Fsso.vendor.example%26client_id%3DYOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com%26hl%3Den%26from_login%3D1%26as%3D4da15e7900300529&btmpl=authsub&hl=en")){
			GoogleEmailProcessor googleProcessor = new GoogleEmailProcessor(getActivity());
			googleProcessor.request(getActivity(),nameValuePair.getValue(), new EmailCallback() {
				
				@Override
				public void onRequestSuccess(String email) {
					loginSuccess = true;
					listener.onTokenReceiveSuccess(nameValuePair.getValue(), email);
				}
				
				@Override
				public void onRequestFailed(String errorMsg) {
					listener.onTokenReceiveFailed(errorMsg);
				}
			});
		}
		else if(snsUrl.equalsIgnoreCase("https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://www.facebook.com/connect/login_success.html&response_type=token&scope=email")){
			FacebookEmailProcessor facebookEmailProcessor = new FacebookEmailProcessor(getActivity());
					facebookEmailProcessor.request(getActivity(),nameValuePair.getValue(), new EmailCallback() {
						
						@Override
						public void onRequestSuccess(String email) {
							listener.onTokenReceiveSuccess(nameValuePair.getValue(), email);
						}
						
						@Override
						public void onRequestFailed(String errorMsg) {
							listener.onTokenReceiveFailed(errorMsg);
						}
					});
		}
		

	}
	
	public interface SNSEmailExtractListener{
		void onTokenReceiveSuccess(String token, String email);
		void onTokenReceiveFailed(String errorMsg);
		void onDialogCancelled(boolean loginSuccess);
	}

}
