/*
 * Sends the stored handshakes in one batch and counts the replies. onStartCommand reads the saved
 * list, deletes it from preferences and sends a HandShakeProcessor request per entry; each
 * callback goes to onUploaded, which gathers failures and, on the last reply, writes them back
 * together with anything cached meanwhile, then stops the service. A start that arrives while a
 * batch is still running is ignored.
 */
package com.tallavik.android.nabu.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.listeners.HandShakeRequestCallback;
import com.tallavik.android.nabu.models.HandShakeModel;
import com.tallavik.android.nabu.processors.HandShakeProcessor;
import com.tallavik.android.nabu.utilities.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Uploads the handshakes HandshakeService kept while offline (pref Hand_SHAKE_LIST), keeps the
 * ones that fail for the next time the network returns, then stops.
 */
public class UploadPendingHandshakeService extends Service {
	private final ObjectMapper mapper = new ObjectMapper();
	private final List<HandShakeModel> failed = new ArrayList<HandShakeModel>();
	/**
	 * Requests of the current batch still awaiting a reply; above zero means a batch is running.
	 */
	private int pending = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (pending > 0) {
			return START_NOT_STICKY;
		}
		List<HandShakeModel> handShakes = readList();
		// Clearing the preference before sending separates this batch from entries
		// HandshakeService adds during the upload; onUploaded later merges them.
		SharedPrefHelper.deleteData(getApplicationContext(), HandshakeService.Hand_SHAKE_LIST);
		pending = handShakes.size();
		// With nothing stored, the service stops at once and the loop below sends nothing.
		if (pending == 0) {
			stopSelf();
		}
		for (final HandShakeModel hs : handShakes) {
			new HandShakeProcessor(getApplicationContext()).request(getApplicationContext(),
					hs.band_id_1, hs.band_id_2, new HandShakeRequestCallback() {

						@Override
						public void onRequestSuccess(Boolean value) {
							Logger.e("Pending handshake uploaded", value.toString());
							// null marks a success, so only failures are kept.
							onUploaded(null);
						}

						@Override
						public void onRequestFailed(String errorMessage) {
							Logger.e("Pending handshake failed", errorMessage);
							onUploaded(hs);
						}
					});
		}
		return START_NOT_STICKY;
	}

	private void onUploaded(HandShakeModel failedHandShake) {
		if (failedHandShake != null) {
			failed.add(failedHandShake);
		}
		// With three handshakes, pending goes 3, 2, 1, 0; only the last reply gets past this test
		// to save and stop.
		if (--pending > 0) {
			return;
		}
		if (!failed.isEmpty()) {
			// keep also what HandshakeService cached meanwhile
			List<HandShakeModel> handShakes = readList();
			// Failures go after the entries cached during the upload, and the merged list replaces
			// the preference.
			handShakes.addAll(failed);
			failed.clear();
			try {
				// If serialization fails the error is only printed and the list is not stored.
				SharedPrefHelper.saveData(getApplicationContext(), HandshakeService.Hand_SHAKE_LIST,
						mapper.writeValueAsString(handShakes));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopSelf();
	}

	private List<HandShakeModel> readList() {
		// Missing, empty or unparsable data all give an empty list.
		String json = SharedPrefHelper.getStringData(getApplicationContext(), HandshakeService.Hand_SHAKE_LIST);
		if (!TextUtils.isEmpty(json)) {
			try {
				return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, HandShakeModel.class));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<HandShakeModel>();
	}
}
