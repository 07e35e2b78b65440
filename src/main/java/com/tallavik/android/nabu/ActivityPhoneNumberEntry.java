/*
 * Collects the user's phone number and registers it as a phone login id with the SDK. The country
 * list is loaded and the dial code matching the device's country is preselected on the country
 * button. A dialog lets the user choose another code. Continue joins the button text and the typed
 * digits, validates the result, registers it and then navigates. Later skips registration.
 * goToNextScreen chooses the main screen or setup depending on whether a current device with an id
 * exists.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Country;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPhoneNumberEntry extends Activity {

	EditText editPhone;
	Button btnContinue;
	Button btnCountryCode;
	TextView tvLater;

	/**
	 * Used only for preselection in onCreate; showCountryList builds its own list from the assets
	 * file.
	 */
	List<Country> countryList = new ArrayList<Country>();
	/**
	 * Position of the chosen country, 0 when nothing matched. It is the initially checked row of
	 * the dialog and is updated on OK.
	 */
	int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.a_phonenumber_entry);

		editPhone = (EditText) findViewById(R.id.etPhoneNumber);
		tvLater = (TextView) findViewById(R.id.tvLater);
		tvLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextScreen();
			}
		});
		btnCountryCode = (Button) findViewById(R.id.btnCountryCode);
		btnCountryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showCountryList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncPhoneEntry().execute();
			}
		});

		try {
			countryList = Utility.loadCountryList(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Preselect the dial code matching the device's country
		String countryIso = Utility.getCountryISO(ActivityPhoneNumberEntry.this);
		// If loading threw, the field keeps its empty list, and it may also be null. Either way
		// the loop is skipped, index stays 0 and the button keeps its layout text.
		if(countryList != null && countryList.size() != 0) {
			for (int i = 0; i < countryList.size(); i++) {
				// Codes are compared ignoring case, and the first match wins.
				if (countryList.get(i).code.equalsIgnoreCase(countryIso)) {
					index = i;
					btnCountryCode.setText(countryList.get(i).dialcode);
					break;
				}
			}
		}
		super.onCreate(savedInstanceState);
	}


	private void goToNextScreen() {
		try {
			final Intent intent = new Intent();
			// ActivityMain is opened only when both a current device and a non-empty
			// currentDeviceID exist; otherwise ActivitySetup is opened.
			if (AppSingleton.getInstance().getCurrentDevice(this) != null && !TextUtils.isEmpty(AppSingleton.getInstance().currentDeviceID)) {
				intent.setClass(ActivityPhoneNumberEntry.this, ActivityMain.class);
				startActivity(intent);
			} else {
				intent.setClass(ActivityPhoneNumberEntry.this, ActivitySetup.class);
				startActivity(intent);
			}
			// Finishing after either start removes this screen from the back navigation.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCountryList () throws JSONException
	{
		// This local list shadows the field. It is rebuilt from countrylist.json on every open so
		// that dialog positions match its entries.
		final List<Country> countryList = new ArrayList<Country>();
		String file = Utility.readTextFileFromAssets(this,"countrylist.json");
		JSONArray jArr = new JSONArray(file);
		CharSequence[] items = new CharSequence[jArr.length()];
		for(int i = 0;i < jArr.length(); i++)
		{
			JSONObject obj = jArr.getJSONObject(i);
			Country c = Country.parse(obj);
			countryList.add(c);
			// Row label is name plus dial code, e.g. "Norway" and "+47" give "Norway, +47".
			items[i] = c.name + ", " + c.dialcode;
		}

		// The null item listener means a tap only checks a row; the choice is read when OK is
		// pressed.
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(items, index, null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						index = selectedPosition;
						btnCountryCode.setText(countryList.get(selectedPosition).dialcode);
					}
				})
				.show();
	}

	private class AsyncPhoneEntry extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... voids) {

			// The dial code shown on the button is prefixed to the typed digits, e.g. "+47" and
			// "12345678" give "+4712345678".
			String phone = btnCountryCode.getText().toString() + editPhone.getText().toString();
			// An invalid number triggers only a toast, with no SDK call and no navigation.
			if(Utility.isPhoneValid(phone)) {
				try {
					SynapseSDK.GetInstance().AddLoginId(phone, LoginType.Phone);
					// Navigation happens only after AddLoginId returns normally, so any exception
					// keeps the user on this screen.
					goToNextScreen();
				} catch (final CopException exp) {
					// Only CopException messages reach the user; the other exceptions are just
					// printed.
					final String errorMessage = exp.GetMessage();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
						}
					});
					exp.printStackTrace();
				} catch (InvalidTokenException e) {
					e.printStackTrace();
				} catch (NotLoggedInException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.error_phone_number, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}
	}

}
