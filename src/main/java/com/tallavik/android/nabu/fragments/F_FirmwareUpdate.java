/*
 * Drives the firmware update screen through its stages: downloading, searching for the device,
 * uploading with a progress bar, verifying, and a final up-to-date or finished message. The host
 * activity must implement F_FirmwareUpdateListener. It calls the public on... methods as the
 * download and upload advance, and the fragment calls back to start the device search, report
 * whether an upload is running, and signal OK or finish. Upload progress arrives as one int
 * through notifyUploadProgress, where 0 to 100 is a percentage and other values are status or
 * error codes turned into text by parseUploadProgress. The views are fields set in onCreateView,
 * so these callbacks must come after the view exists.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.utilities.Logger;

import no.nordicsemi.android.nrftoolbox.dfu.DfuUploader;

public class F_FirmwareUpdate extends Fragment{
	/**
	 * Delay in milliseconds, so 60000 is 60 seconds, between the upload reaching completed and
	 * updateFirmwareUpdate showing the final message.
	 */
	public static final int VERIFY_TIME_INTERVAL = 60000;
	TextView tvStatus, tvUptoDate;
	LinearLayout llInstruction, llDownloading;
	F_FirmwareUpdateListener activity;
	ProgressBar downloadProgressBar, uploadProgressBar;
	Button btnOK, btnInstall;
	/**
	 * Set only by onFirmwareUpdated and read by updateFirmwareUpdate to pick the final text; stays
	 * false unless a success is reported.
	 */
	boolean isFirmwareUpdated = false;
	
	/**
	 * Callbacks the host activity must provide; onAttach casts the activity to this type, so an
	 * activity without it fails at attach with a ClassCastException.
	 */
	public interface F_FirmwareUpdateListener{
		void startSearchingForDFU();
		void updateIsUploadInProgress(boolean isUploadInProgress);
		void onOkButtonClick();
		void onUploadFirmwareFinished();
	}
	
	@Override
	public void onAttach(Activity activity) {
		this.activity = (F_FirmwareUpdateListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// Cleared so later callbacks can test for null; onScanForDFUFailed and
		// updateFirmwareUpdate check it before touching the activity.
		this.activity = null;
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_firmware_update, container,false);
		tvUptoDate = (TextView) v.findViewById(R.id.tvUptoDate);
		llDownloading = (LinearLayout) v.findViewById(R.id.llDownloading);
		llInstruction = (LinearLayout) v.findViewById(R.id.llInstruction);
		downloadProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		uploadProgressBar = (ProgressBar) v.findViewById(R.id.uploadProgress);
		tvStatus = (TextView) v.findViewById(R.id.tv_status);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		btnInstall = (Button) v.findViewById(R.id.btnInstall);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onOkButtonClick();
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The screen starts in the downloading state, and this status text stays until a later
		// callback replaces it.
		llDownloading.setVisibility(View.VISIBLE);
		tvStatus.setText(getResources().getString(R.string.downloading_firmware));
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Shows the up-to-date text with the OK button and hides the downloading panel; also reused as
	 * the end screen after a failed scan or verification, with the text set by the caller first.
	 */
	public void onCurrentLatestVersion(){
		tvUptoDate.setVisibility(View.VISIBLE);
		llDownloading.setVisibility(View.INVISIBLE);
		btnOK.setVisibility(View.VISIBLE);
	}
	
	public void onFirmwareDownloadCompleted() {
		tvUptoDate.setVisibility(View.GONE);
		btnOK.setVisibility(View.GONE);
		tvStatus.setText(getResources().getString(R.string.scan_for_devices));
		// Any model string other than the one matched here, ignoring case, starts searching for
		// the device at once. The matched model instead shows instructions and waits for the
		// install button before searching.
		boolean isNewBootloader = !(AppSingleton.getInstance().getCurrentDevice(getActivity()).modelNumber.equalsIgnoreCase("Nabu1.0"));
		if (isNewBootloader) {
			llDownloading.setVisibility(View.VISIBLE);
			downloadProgressBar.setVisibility(View.VISIBLE);
			tvStatus.setVisibility(View.VISIBLE);
			activity.startSearchingForDFU();
		} else {
			llDownloading.setVisibility(View.GONE);
			downloadProgressBar.setVisibility(View.GONE);
			tvStatus.setVisibility(View.GONE);
			llInstruction.setVisibility(View.VISIBLE);
			btnInstall.setVisibility(View.VISIBLE);
			// The listener is set again on each call; both paths end in the same
			// startSearchingForDFU call, this one only after the user taps install.
			btnInstall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					llInstruction.setVisibility(View.GONE);
					btnInstall.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					llDownloading.setVisibility(View.VISIBLE);
					downloadProgressBar.setVisibility(View.VISIBLE);
					activity.startSearchingForDFU();
				}
			});
		}
		
	}
	
	public void onFirmwareDownloadFailed(String errorMessage){
		tvStatus.setText(errorMessage.toString());
		downloadProgressBar.setVisibility(View.GONE);
		btnOK.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Marks the upload as running on the activity and hides OK while it runs.
	 */
	public void onUploadFWInProgress() {
		Logger.e("On Upload FW in Progress");
		tvUptoDate.setVisibility(View.GONE);
		llDownloading.setVisibility(View.VISIBLE);
		activity.updateIsUploadInProgress(true);
		tvStatus.setText(getResources().getString(R.string.updating_firmware_));
		btnOK.setVisibility(View.GONE);
	}
	
	/**
	 * Values at or below -1 are status codes shown as text; 0 to 100 is a percentage shown on the
	 * upload bar. The completed check and the above-100 check below are separate ifs, so they run
	 * after this text is set and can replace it.
	 */
	public void notifyUploadProgress(int value){
		
		if (value <= -1) {
			tvStatus.setText(parseUploadProgress(value));
		} else if ((value >= 0) && (value <= 100)) {
			tvStatus.setText(getResources().getString(R.string.updating_firmware_) + " " + value + "%");
			uploadProgressBar.setVisibility(View.VISIBLE);
			downloadProgressBar.setVisibility(View.GONE);
			uploadProgressBar.setProgress(value);
		}
		// While verifying, the spinner returns. After VERIFY_TIME_INTERVAL the runnable posted on
		// tvStatus runs on the UI thread and calls updateFirmwareUpdate. If onFirmwareUpdated has
		// reported by then, its flag decides the message.
		if(value == DfuUploader.PROGRESS_COMPLETED) {
			uploadProgressBar.setVisibility(View.GONE);
			downloadProgressBar.setVisibility(View.VISIBLE);
			tvStatus.setText(getResources().getString(R.string.verifyFirmwareUpdate));
			activity.onUploadFirmwareFinished();
			tvStatus.postDelayed(new Runnable() {
				public void run() {
					updateFirmwareUpdate();
				}
			}, VERIFY_TIME_INTERVAL);
		}
		// Any value above 100 ends the upload as an error. For example, 259 clears the in-progress
		// flag, tells the activity the upload finished, shows the invalid-file text, hides both
		// bars and brings back OK.
		if (value > 100) {
			activity.updateIsUploadInProgress(false);
			activity.onUploadFirmwareFinished();
			llDownloading.setVisibility(View.VISIBLE);
			tvStatus.setText(parseUploadProgress(value));
			btnOK.setVisibility(View.VISIBLE);
			uploadProgressBar.setVisibility(View.GONE);
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Maps a code to display text, with each listed code having its own resource. Anything else
	 * falls to the default; for example, 300 gives the upload_failed text followed by 300 and a
	 * closing parenthesis.
	 */
	private String parseUploadProgress(int value){
		String status;
		switch(value){
		case DfuUploader.PROGRESS_CONNECTING: //CONNECTING
			status = getResources().getString(R.string.connecting);
			break;
			
		case DfuUploader.PROGRESS_STARTING: //STARTING
			status = getResources().getString(R.string.upload_starting);
			break;
			
		case DfuUploader.PROGRESS_VALIDATING: //VALIDATING
			status = getResources().getString(R.string.upload_validating);
			break;
			
		case DfuUploader.PROGRESS_DISCONNECTING: //DISCONNECTING
			status = getResources().getString(R.string.disconnecting);
			break;
			
		case DfuUploader.PROGRESS_COMPLETED: //COMPLETED
			status = getResources().getString(R.string.upload_complete);
			break;
			
		case -7: //ABORTED
			status = getResources().getString(R.string.upload_aborted);
			break;
			
		case DfuUploader.ERROR_DEVICE_DISCONNECTED: //ERROR_DEVICE_DISCONNECTED
			status = getResources().getString(R.string.device_disconnected);
			break;
			
		case 257:
			status = getResources().getString(R.string.file_not_found);
			break;
			
		case 258:
			status = getResources().getString(R.string.file_closed);
			break;
			
		case 259:
			status = getResources().getString(R.string.invalid_file);
			break;
			
		case 260:
			status = getResources().getString(R.string.io_exception);
			break;
			
		case DfuUploader.ERROR_SERVICE_DISCOVERY_NOT_STARTED:
			status = getResources().getString(R.string.service_discovery_not_started);
			break;
			
		case DfuUploader.ERROR_SERVICE_NOT_FOUND:
			status = getResources().getString(R.string.unsuported_device);
			break;
			
		case DfuUploader.ERROR_REMOTE_MASK: //ERROR_REMOTE_MASK
			status = getResources().getString(R.string.remote_mask);
			break;
			
		case 1024: //ERROR_CONNECTION_MASK
			status = getResources().getString(R.string.connection_mask_error);
			break;
			
		default:
			status = getResources().getString(R.string.upload_failed) + value + ")";
			break;
		}
		
		return status;
	}
	/**
	 * Does nothing once detached, since activity is null then; otherwise ends on the finished text
	 * and clears the in-progress flag.
	 */
	public void onScanForDFUFailed() {
		if (this.activity != null) {
			tvUptoDate.setText(getResources().getString(R.string.firmware_update_finished));
			onCurrentLatestVersion();
			activity.updateIsUploadInProgress(false);
		}
	}

	/**
	 * Records the result and redraws at once; the delayed runnable from notifyUploadProgress calls
	 * updateFirmwareUpdate again later with the same flag.
	 */
	public void onFirmwareUpdated(boolean isUpdateFirmwareSuccessful) {
	    isFirmwareUpdated = isUpdateFirmwareSuccessful;
	    updateFirmwareUpdate();
	}

	/**
	 * Both branches show the final screen and clear the in-progress flag, differing only in text:
	 * up to date on success, finished otherwise. Neither does anything once detached.
	 */
	private void updateFirmwareUpdate() {
	    if(isFirmwareUpdated) {
	        if (this.activity != null) {
                tvUptoDate.setText(getResources().getString(R.string.your_nabu_is_up_to_date_));
                onCurrentLatestVersion();
                activity.updateIsUploadInProgress(false);
            }
	    } else {
	        if (this.activity != null) {
                tvUptoDate.setText(getResources().getString(R.string.firmware_update_finished));
                onCurrentLatestVersion();
                activity.updateIsUploadInProgress(false);
            }
	    }
	}
}
