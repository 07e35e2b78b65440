/*
 * Runs a two-step personalization flow in the baseLayout container, starting with F_PersonalData1.
 * When Next comes from the first step, the current device is saved and the paired devices are
 * reloaded. AsyncLoadProfile then caches the user data if it is missing, uploads the band settings
 * as XML named after the device id, and swaps in F_PersonalData2 on the back stack. Next from the
 * second step opens ActivityMain and closes this screen. Back pops the stack, and the BLE
 * callbacks have empty bodies.
 */
package com.tallavik.android.nabu;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.fragments.F_PersonalData1;
import com.tallavik.android.nabu.fragments.F_PersonalData2;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.xml.XMLUtils;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;

public class ActivityPersonalize extends BaseBLEActivity
		implements F_PersonalData1.PersonalData1Listener, F_PersonalData2.PersonalData2Listener
{

	/**
	 * Shown in onPreExecute and hidden in onPostExecute of AsyncLoadProfile, so it is visible for
	 * the whole load-and-upload run.
	 */
	ProgressBar pgBar;

	/**
	 * Fragment tags passed to add and replace, naming the first and second step.
	 */
	private final String FIRST = "FIRST";
	private final String SECOND = "SECOND";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.a_fragment_holder);

		super.onCreate(savedInstanceState);

		pgBar = (ProgressBar)findViewById(R.id.pgBar);
		F_PersonalData1 firstFragment = new F_PersonalData1();
		// The extras of the launching intent become the first fragment's arguments.
		firstFragment.setArguments(getIntent().getExtras());
		getFragmentManager().beginTransaction()
				.add(R.id.baseLayout, firstFragment, FIRST).commit();
	}

	@Override
	public void onNextClick()
	{
		// The device is renamed, saved and the paired list reloaded on every Next, before the
		// branch on which step is showing.
		setBandName(AppSingleton.getInstance().getCurrentDevice(this).name);
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		db.save(AppSingleton.getInstance().getCurrentDevice(this));
		Utility.loadPairedDevices(this);
		// The first fragment is added without addToBackStack and the second with it, so a count of
		// 0 means Next came from step one and 1 means from step two.
		int count = getFragmentManager().getBackStackEntryCount();
		if(count == 0) {
			new AsyncLoadProfile().execute();
		} else
		{
			Intent i = new Intent(this, ActivityMain.class);
			i.putExtra("WRITE_FITNESS", true);
			finish();
			startActivity(i);
		}

	}

	@Override
	public void onBackClick()
	{
		// From step two this pops back to the first fragment. With an empty stack nothing is
		// popped.
		getFragmentManager().popBackStack();
	}

	/**
	 * These service, GATT, read/write and auth callbacks have empty bodies, so none of them
	 * changes this screen.
	 */
	@Override
	protected void onServiceConnectionSuccess()
	{

	}

	@Override
	public void onGattConnected(String macAddress)
	{

	}

	@Override
	public void onGattDisconnected(String macAddress)
	{

	}

	@Override
	public void onWriteDataCompleted(Intent data)
	{

	}

	@Override
	public void onServiceDiscovered(String macAddress)
	{

	}

	@Override
	public void onAuthCompleted(Intent data)
	{

	}

	@Override
	public void onReadDataCompleted(Intent data)
	{

	}

	@Override
	public void onAuthFailed(Intent data)
	{

	}

	class AsyncLoadProfile extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Holds the SDK failure message set on the background thread. It stays null on success and
		 * is toasted in onPostExecute.
		 */
		String error;

		@Override
		protected void onPreExecute()
		{
			pgBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... voids)
		{
			try {
				// User data is fetched only once and kept on the singleton, so later runs skip the
				// network call.
				if(AppSingleton.getInstance().sdkUserData == null) {
					AppSingleton.getInstance().sdkUserData = SynapseSDK.GetInstance().GetUserData();
				}
				String fileToSave = "Devices\\Nabu\\Settings";
				String devName = AppSingleton.getInstance().getCurrentDevice(ActivityPersonalize.this).deviceId;

				// When loadSettings returns null, nothing is uploaded and the task moves straight
				// on to the second fragment.
				BandSettings settings = Utility.loadSettings(ActivityPersonalize.this);
				if (settings != null)
				{
					String value;
					XMLUtils xmlUtils = new XMLUtils();
					value = xmlUtils.parseXML(settings);
					try
					{
						Logger.e("SetSettings", value);
						// The file name is the device id plus ".xml", so a device id "A1" is
						// stored as "A1.xml" under the given folder path.
						SynapseSDK.GetInstance().SetSetting(fileToSave,
							"" + devName + ".xml", value);
					} catch (CopException e)
					{
						final String errorMessage = e.GetMessage();
						Logger.e("SetSettings Exception", errorMessage);
						error = errorMessage;
						e.printStackTrace();
					} catch (NotLoggedInException e)
					{
						error = e.getMessage();
						e.printStackTrace();
					} catch (InvalidTokenException e)
					{
						error = e.getMessage();
						e.printStackTrace();
					}
				}

			}catch (final CopException exp)
			{
				final String errorMessage = exp.GetMessage();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(ActivityPersonalize.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				});
				exp.printStackTrace();
			}
			catch (InvalidTokenException e)
			{
				error = e.getMessage();
				e.printStackTrace();
			}
			catch (NotLoggedInException e)
			{
				error = e.getMessage();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void o)
		{
			if (error != null)
			{
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			}
			// The switch to step two happens even after an error, so a failed upload does not
			// block the flow.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			F_PersonalData2 newFragment = new F_PersonalData2();

			transaction.replace(R.id.baseLayout, newFragment, SECOND);
			transaction.addToBackStack(null);
			transaction.commit();
			pgBar.setVisibility(View.GONE);
			super.onPostExecute(o);
		}
	}

}
