package com.tallavik.android.nabu.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.servers.FileUploader;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;

import java.util.List;

/**
 * NabuUploadService runs in the background and uploads the pending files to
 * the server. There are 2 files which need to be uploaded, the FITNESS file
 * and the SLEEP file. It checks for paired devices and, for each device id,
 * uploads these 2 files one by one with the help of FileUploader.
 * 
 */
public class NabuUploadService extends Service {

	protected static final String TAG = NabuUploadService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Nabu", "Syncing with Server");

		// Paired devices are loaded and uploads started on the AsyncTask thread, not the main
		// thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Utility.loadPairedDevices(NabuUploadService.this);

				// Stops the service once an upload has finished
				FileUploader.FileUploadResponseListener resp = new FileUploader.FileUploadResponseListener() {
					@Override
					public void uploadSuccess() {
						Log.i("Upload_Starting", "Upload success");

						stopSelf();
					}

					@Override
					public void uploadFail() {
						Log.i("Upload_Starting", "Upload fail");
						stopSelf();
					}
				};
				List<Device> devices = AppSingleton.getInstance().getPairedDeviceList(NabuUploadService.this);
				// Each device with a non-empty id gets two uploads, fitness then sleep. Devices
				// without an id are only logged.
				for (Device d: devices) {
					FileUploader uploadFitness = new FileUploader();
					FileUploader uploadSleep = new FileUploader();
					Utility.writeLog(NabuUploadService.this, "Uploading Start for " + d.deviceId);
					try {// For each device we have to start a request for
							// Upload
						if (!TextUtils.isEmpty(d.deviceId)) {

						Logger.e("Uploading Fitness File");
						uploadFitness.uploadFile(NabuUploadService.this,
								d.deviceId, FileUploader.FITNESS, resp);

						Logger.e("Uploading Sleep File");
						uploadSleep.uploadFile(NabuUploadService.this, d.deviceId,
								FileUploader.SLEEP, resp);

						} else
							Logger.e(TAG,"Device id is empty. " + d.macAddress);
					} catch (Exception e) {
						Log.i("Upload_Starting", "Upload Fail");
						NabuUploadService.this.stopSelf();
						e.printStackTrace();
					}
				}
				// With no devices the listener is never called, so the service stops here.
				if (devices.size() == 0) {
					Log.i("Upload_Starting", "Device Size is zero so quitting");
					NabuUploadService.this.stopSelf();
				}
				return null;
			}

		}.execute();
		// START_STICKY may restart the service with a null intent. The intent is unused, so the
		// sync simply runs again.
		return START_STICKY;
	}
}
