/*
 * Asks the user whether to grant authorization. Authorize, Cancel and Back each start
 * NabuAuthenticatorService with the received TPT_CLIENT_FLAG and an AUTHORIZE boolean, then
 * finish. Only the Authorize button sends true.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallavik.android.nabu.services.NabuAuthenticatorService;

public class ActivityAuthorize extends Activity {

	Button btnAuthorize, btnCancel;
	TextView tvAuthorize;
	String clientFlag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.a_authorize);

		Bundle b = getIntent().getExtras();
		btnAuthorize = (Button) findViewById(R.id.btnAuthorize);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		tvAuthorize = (TextView)findViewById(R.id.tvAuthorize);

		// If the extra is absent, clientFlag stays null and null is still put on the service
		// intents.
		if (b != null && b.containsKey("TPT_CLIENT_FLAG"))
			clientFlag = b.getString("TPT_CLIENT_FLAG");
		
		btnAuthorize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iService = new Intent();
				iService.setClass(ActivityAuthorize.this, NabuAuthenticatorService.class);
				iService.putExtra("TPT_CLIENT_FLAG", clientFlag);
				// The service receives the decision as this extra rather than through an activity
				// result.
				iService.putExtra("AUTHORIZE", true);
				startService(iService);
				finish();
				
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iService = new Intent();
				iService.setClass(ActivityAuthorize.this, NabuAuthenticatorService.class);
				iService.putExtra("TPT_CLIENT_FLAG", clientFlag);
				iService.putExtra("AUTHORIZE", false);
				startService(iService);
				finish();
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Back is treated the same as Cancel, so the service is told the answer was no before this
	 * screen closes.
	 */
	@Override
    public void onBackPressed() {

        Intent iService = new Intent();
        iService.setClass(this, NabuAuthenticatorService.class);
        iService.putExtra("TPT_CLIENT_FLAG", clientFlag);
        iService.putExtra("AUTHORIZE", false);
        startService(iService);

        finish();
        super.onBackPressed();
    }
}
