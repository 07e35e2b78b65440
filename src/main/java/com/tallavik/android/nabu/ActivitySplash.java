/*
 * Splash screen that decides where the app starts. It quits when the device lacks Bluetooth Low
 * Energy; otherwise it sets up the SDK, loads paired devices and registers a broadcast receiver,
 * then checks notification-listener access. Once access is granted, possibly after a trip to
 * system settings that onResume picks up, launchApp routes to the welcome screen, or to the
 * profile load (after auto-login when not logged in). The profile load ends at the login screen or
 * at gotoMain, which asks the user to turn Bluetooth on before opening the main screen.
 */
package com.tallavik.android.nabu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.receivers.FirmwareCheckReceiver;
import com.tallavik.android.nabu.services.FirmwareCheckService;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.ServiceHelper;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.SynapseSDK;
import com.tallavik.synapsesdk.UserData;

import java.util.Date;

public class ActivitySplash extends Activity {
	/**
	 * Request code that ties the Bluetooth-enable request in gotoMain to its answer in
	 * onActivityResult.
	 */
	private static final int BLEREQUEST = 200;
	SynapseSDK sdk;
	/**
	 * Set when the user taps OK on the notification-access dialog, so onResume continues startup
	 * after settings closes; nothing resets it.
	 */
	boolean clickedOK = false;
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, or 12 hours, which fits in an int.
	 */
	int newFirmwareCheckInterval = 12 * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*milis*/;
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.a_splash);
		super.onCreate(savedInstanceState);

		// if the hardware doesnt support ble
		if (!hasBLE()) {
			// The dialog cannot be cancelled, so OK and finish() are the only way on; sdk and
			// nReceiver stay null on this path.
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage("Your phone do not support BLE protocol.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { finish(); }})
					.show();
		} else {
			// get synapse SDK
			sdk = SynapseSDK.GetInstance();
			// The authenticator is turned off before any login call; AsyncAutoLogin turns it off
			// again on its own thread.
			sdk.EnableAuthenticator(false);
			
			setLastUseDevice();
		
			// Kept in a field so onDestroy can unregister the same instance.
			nReceiver = new NotificationReceiver();
		    IntentFilter filter = new IntentFilter();
	        filter.addAction("com.tallavik.android.nabu.NOTIFICATION_LISTENER");
			registerReceiver(nReceiver, filter);
		    
		    // Either calls launchApp at once or shows the dialog, leaving the launch to onResume.
		    checkNotificationEnable();
		    
		    Utility.setAlarmManager(this);
		    ServiceHelper.getServiceHelper().startService(this, FirmwareCheckService.class);
		}
	}

	/**
	 * Schedules a repeating RTC_WAKEUP broadcast to FirmwareCheckReceiver, first at l and then
	 * every newFirmwareCheckInterval ms; request code 2 identifies this PendingIntent.
	 */
	private void setFirmwareCheckAlarmManager() {
		Intent i = new Intent(this,FirmwareCheckReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 2, i, 0);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		long l = new Date().getTime();
		
		if(l < new Date().getTime() ) {
			l += newFirmwareCheckInterval;
		}
		
		am.setRepeating(AlarmManager.RTC_WAKEUP, l, newFirmwareCheckInterval, sender);
	}
	
	protected void onDestroy() {
		try {
			// nReceiver was never registered when BLE is missing, so this call can throw; the
			// exception is printed and super.onDestroy still runs.
			unregisterReceiver(nReceiver);
		}catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	};
	
	@Override
	protected void onResume() {
		if(clickedOK) launchApp();
		super.onResume();
	}

	private void checkNotificationEnable() {
		// The system stores enabled listeners as one string of component names; it is null when
		// there are none, and contains() looks for the package name within it.
		String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
	    String packageName = getPackageName();
	    if (enabledNotificationListeners == null || !enabledNotificationListeners.contains(packageName)) {
	        new AlertDialog.Builder(this)
        	.setCancelable(false)
        	.setMessage(R.string.system_notification_alert)
        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        			clickedOK = true;
        		}
			}).show();
	    } else {
	    	Logger.e("Good to go");
	    	launchApp();
	    }
	}

	private void launchApp() {
		// A first run goes to the welcome screen and finishes here; otherwise the SDK login state
		// picks profile load or auto-login.
		if (Utility.isFirstRun(this)) {
			// first run, go to Welcome Activity
			Intent i = new Intent(this, ActivityWelcome.class);
			startActivity(i);
			finish();
		} else {
			// not first run, check if they are logged in
			if (sdk.IsLoggedin()) {
				// they are, load the profile and go to main page
					new AsyncProfile().execute();
			} else {
				// no logged in, perform auto login
					new AsyncAutoLogin().execute();
			}
		}
	}
	
	NotificationReceiver nReceiver; 
	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getStringExtra returns null when the broadcast lacks the extra.
			Logger.e(intent.getStringExtra("notification_event"));
		}
	}
	
	private class AsyncAutoLogin extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			sdk.EnableAuthenticator(false);
			// Runs on the worker thread; a failed auto-login also deletes the stored UUID from
			// shared preferences.
			boolean autologin = sdk.TryAutoLogin(ActivitySplash.this);
			Logger.e("Auto Login", autologin + "");
			if(!autologin) {
				//Remove UUID
				SharedPrefHelper.deleteData(ActivitySplash.this, "UUID");
			}
			
			return autologin;
		}

		@Override
		protected void onPostExecute(Boolean autologin) {
			super.onPostExecute(autologin);
			// if we are not logged in, go to login screen
			if (!autologin) { gotoLogin(); }
			else { 
				new AsyncProfile().execute();
			}
		}
	};

	private boolean hasBLE() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	private boolean isBluetoothEnable() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter.isEnabled();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e("on activity result", requestCode);
		// Only the Bluetooth-enable request is handled: RESULT_OK goes back into gotoMain, which
		// checks the adapter again, and any other result closes the splash.
		if (requestCode == BLEREQUEST) {
			if (resultCode == RESULT_OK) {
				gotoMain();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void gotoMain() {
		if (isBluetoothEnable()) {
			// Opens the main screen after 2000 ms and then finishes, so Back does not return to
			// the splash.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent i = new Intent(ActivitySplash.this, ActivityMain.class);
					startActivity(i);
					finish();
				}
			}, 2000l);
		} else {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer arrives in onActivityResult with BLEREQUEST.
			startActivityForResult(enableBtIntent, BLEREQUEST);
		}
	}

	private void gotoLogin() {
		Intent i = new Intent(this, ActivityLogin.class);
		startActivity(i);
		finish();
	}
	
	private void setLastUseDevice() {
		Utility.loadPairedDevices(this);
	}

	private class AsyncProfile extends AsyncTask<Void, Void, UserData> {

		String email = "";
		boolean loggedOut = false;

		@Override
		protected UserData doInBackground(Void... params) {
			UserData profile = null;
			try {
				// A CopException is shown as a toast through runOnUiThread, because this runs off
				// the main thread. Token and login errors set loggedOut. Any other exception is
				// only printed. In each of these cases profile stays null.
				profile = SynapseSDK.GetInstance().GetUserData();
			} catch (final CopException e1) {
				final String errorMessage = e1.GetMessage();
				ActivitySplash.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				});
				e1.printStackTrace();
			} catch (InvalidTokenException e) {
				loggedOut = true;
				e.printStackTrace();
			} catch (NotLoggedInException e) {
				loggedOut = true;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return profile;
		}

		@Override
		protected void onPostExecute(UserData result) {
			// A null profile leaves the earlier sdkUserData in place; gotoMain still runs unless
			// loggedOut was set.
			if (result != null) {
				AppSingleton.getInstance().sdkUserData = result;
			}
			if (loggedOut) { gotoLogin(); }
			else { gotoMain(); }
			super.onPostExecute(result);
		}
	}

	
	public String convert(final int n) {
		// Keeps the low 8 bits as two uppercase hex digits: 300 & 0xFF = 44, so the result is
		// "2C", and -1 gives "FF".
		return String.format("%02x", n & 0xFF).toUpperCase();
	}
}
