/*
 * Shows the account-created screen and, when the setup button is tapped, opens ActivitySetup,
 * passing along the TPT_CLIENT_FLAG extra received from the launching intent if it is non-empty,
 * then closes itself.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityAccountCreated extends Activity {
	String clientFlag;
	Button btnSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.a_account_created);
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null)
			clientFlag = b.getString("TPT_CLIENT_FLAG");
		
		btnSetup = (Button) findViewById(R.id.btnSetup);
		btnSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityAccountCreated.this, ActivitySetup.class);
				// A null or empty flag is not forwarded, so ActivitySetup then gets no such extra.
				if (clientFlag != null && !clientFlag.equalsIgnoreCase(""))
					i.putExtra("TPT_CLIENT_FLAG", clientFlag);
				
				startActivity(i);
				// Finishing removes this screen from the back stack, so Back from setup does not
				// return here.
				finish();
			}
		});
	}
}
