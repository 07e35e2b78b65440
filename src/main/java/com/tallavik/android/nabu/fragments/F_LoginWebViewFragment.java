/*
 * Completes a web sign-in for one of two social providers and turns it into a token and an email
 * for the host activity. After a success address, processToken pulls the access token from the
 * address fragment. extractEmail then hands it to the Google or Facebook email processor chosen by
 * snsUrl, and the result goes to the activity through SNSEmailExtractListener. loginSuccess
 * records whether an email came back, so a later cancel can tell the activity the sign-in had
 * already succeeded.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.net.Uri;

import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.processors.FacebookEmailProcessor;
import com.tallavik.android.nabu.processors.GoogleEmailProcessor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class F_LoginWebViewFragment extends F_WebViewFragment {
	SNSEmailExtractListener listener;

	boolean loginSuccess = false;
	
	/**
	 * Passes loginSuccess so the activity can tell a cancel after a completed login from one
	 * before it.
	 */
	@Override
	protected void onDialogCancelled() {
		this.listener.onDialogCancelled(loginSuccess);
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
	protected void onSuccessUrl(String url) {
		NameValuePair pair = processToken(url);
		extractEmail(pair);
	}

	@Override
	protected void onFailedUrl(String url) {
		listener.onTokenReceiveFailed("Login Failed");
	}
	
	/**
	 * The fragment is parsed only when snsUrl equals one of the two fixed sign-in addresses;
	 * otherwise both name and value stay null. The pair's name is the whole encoded fragment and
	 * its value the token, and only the value is used later.
	 */
	protected NameValuePair processToken(String url) {
		
		Uri originalUri = Uri.parse(url);
		String encodedFragment = null, token = null;
		if(snsUrl.equalsIgnoreCase("https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Fresponse_type%3Dtoken%26scope%3Demail%26redirect_uri%3Dhttps%3A%2F%2Fauth.vendor.example%26client_id%3DYOUR_GOOGLE_CLIENT_ID%26hl%3Den%26from_login%3D1%26as%3D4da15e7900300529&btmpl=authsub&hl=en")){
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

	/**
	 * Takes the text after the first equals sign, up to the next ampersand. For example,
	 * access_token=abc&expires_in=3600 splits on = into access_token, abc&expires_in and 3600;
	 * piece one cut at & gives abc. originalUri is not read.
	 */
	private String getToken(String encodedFragment, Uri originalUri) {
		String token = encodedFragment.split("=")[1];
		return token.split("&")[0];
	}

	/**
	 * Matches snsUrl the same way as processToken, so an address matching neither sends nothing to
	 * the listener. On success, loginSuccess is set before the token and email are reported.
	 */
	protected void extractEmail(final NameValuePair nameValuePair) {
		if(snsUrl.equalsIgnoreCase("https://accounts.google.com/AccountChooser?service=lso&continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Fresponse_type%3Dtoken%26scope%3Demail%26redirect_uri%3Dhttps%3A%2F%2Fauth.vendor.example%26client_id%3DYOUR_GOOGLE_CLIENT_ID%26hl%3Den%26from_login%3D1%26as%3D4da15e7900300529&btmpl=authsub&hl=en")){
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
							loginSuccess = true;
							listener.onTokenReceiveSuccess(nameValuePair.getValue(), email);
						}
						
						@Override
						public void onRequestFailed(String errorMsg) {
							listener.onTokenReceiveFailed(errorMsg);
						}
					});
		}
		

	}
	
	/**
	 * The host activity must implement this, since onAttach casts it to this type.
	 */
	public interface SNSEmailExtractListener{
		void onTokenReceiveSuccess(String token, String email);
		void onTokenReceiveFailed(String errorMsg);
		void onDialogCancelled(boolean loginSuccess);
	}

}
