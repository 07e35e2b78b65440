/*
 * Shows one connected social app, received as the Parcelable "SNS" extra, and lets the user
 * disconnect it. For the "fitness" app, disconnecting revokes the refresh token saved under
 * fitnessClientId and clears the saved value whether or not the revoke succeeds. For any other
 * app, it sends that app with status 0 to NabuAddSettingProcessor for the SDK's current user while
 * a progress bar is shown. Button visibility follows sns.status through manageButton.
 */
package com.tallavik.android.nabu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.NabuAddSettingCallback;
import com.tallavik.android.nabu.listeners.RevokeTokenRequestCallback;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.processors.NabuAddSettingProcessor;
import com.tallavik.android.nabu.processors.RevokeTokenProcessor;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.ArrayList;
import java.util.List;

public class ActivityConnectedAccount extends BaseActivity {

	ImageView imgIcon;
	TextView tvTitle, tvPermission;
	Button btnDisconnect, btnConnect;
	ProgressBar pgBar;
	SnsApplication sns;
	/**
	 * Preference key under which the fitness refresh token is stored and cleared.
	 */
	String fitnessClientId = "test";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sns = getIntent().getParcelableExtra("SNS");
		setContentView(R.layout.a_connected_account);
		tvPermission = (TextView) findViewById(R.id.tvPermission);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		btnDisconnect = (Button) findViewById(R.id.btnDisConnect);
		btnConnect = (Button) findViewById(R.id.btnConnect);
		tvPermission = (TextView) findViewById(R.id.tvPermission);
		pgBar = (ProgressBar) findViewById(R.id.pgBar);
		
		// Without an SNS extra, no listeners are attached and the buttons keep their layout
		// visibility.
		if (sns != null)
		{
			// An appId other than these three keeps the layout's default icon.
			if (sns.appId.equals("facebook"))
				imgIcon.setImageResource(R.drawable.facebook_logo);
			else if (sns.appId.equals("twitter"))
				imgIcon.setImageResource(R.drawable.twitter);
			else if (sns.appId.equals("fitness"))
				imgIcon.setImageResource(R.drawable.fitnessfornabu_96);
	
			tvTitle.setText(sns.appId);
			
			tvPermission.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ActivityConnectedAccount.this,ActivityPermission.class);
					startActivity(i);
				}
			});
			
			btnDisconnect = (Button) findViewById(R.id.btnDisConnect);
			btnDisconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					if (sns.appId.equals("fitness")) {
						// An absent token is passed through as whatever SharedPrefHelper returns
						// for a missing key.
						String refreshToken = SharedPrefHelper.getStringData(ActivityConnectedAccount.this,fitnessClientId);
						RevokeTokenProcessor processor = new RevokeTokenProcessor(ActivityConnectedAccount.this);
						processor.request(ActivityConnectedAccount.this, refreshToken, new RevokeTokenRequestCallback() {
							@Override
							public void onRequestSuccess(Boolean value) {
								Logger.e("Revoke token success", Boolean.toString(value));
					                finish();
					            	SharedPrefHelper.saveData(ActivityConnectedAccount.this, fitnessClientId,"");
							}
							
							@Override
							public void onRequestFailed(String errorMessage) {
								Logger.e("Revoke token failed", errorMessage);
								// The saved token is cleared on failure too, so the app no longer
								// holds it locally either way.
								SharedPrefHelper.saveData(ActivityConnectedAccount.this, fitnessClientId,"");
								finish();
							}});
					}
					else {
						List<SnsApplication> snsList = new ArrayList<SnsApplication>();
						NabuAddSettingProcessor process = new NabuAddSettingProcessor(ActivityConnectedAccount.this);
						// Status 0 marks the app as disconnected. It is set before the request so
						// the list sent carries the new value, and it changes the shared sns
						// object in place.
						sns.status = 0;
						snsList.add(sns);
						//show progress bar
						pgBar.setVisibility(View.VISIBLE);
						// The setting is saved for the user currently signed in through
						// SynapseSDK.
						process.request(ActivityConnectedAccount.this, SynapseSDK.GetInstance().GetCurrentUser().GetId(), snsList, new NabuAddSettingCallback() {
							
							@Override
							public void onRequestSuccess(Boolean value) {
								//Hide progress bar
								pgBar.setVisibility(View.GONE);
								//Change the button
								manageButton();
	                            finish();

							}
							
							@Override
							public void onRequestFailed(String errorMessage) {
								//Hide progress bar
								pgBar.setVisibility(View.GONE);
								//Show error message
								Toast.makeText(ActivityConnectedAccount.this, getString(R.string.request_failed), Toast.LENGTH_LONG).show();
								Logger.e("request fail");
							}
						});
					}
				}
			});
			// Sets the initial button state from the status the app arrived with.
			manageButton();
		}
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Requires sns to be non-null. It is only called inside the non-null branch and after a
	 * successful request.
	 */
	private void manageButton()
	{
		// Status 0 hides both buttons. Any other value shows only Disconnect, so Connect is never
		// shown here.
		if (sns.status == 0)
		{
			btnDisconnect.setVisibility(View.GONE);
			btnConnect.setVisibility(View.GONE);
			
		}
		else
		{
			btnDisconnect.setVisibility(View.VISIBLE);
			btnConnect.setVisibility(View.GONE);
		}
	}
}
