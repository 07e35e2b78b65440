/*
 * Shows firmware details for the current device from AppSingleton: its serial number and version
 * once the activity is created, release notes once a newer module is reported, and its connection
 * state. The update button only gets a click handler in onNewFirmwareAvailable and is only enabled
 * while the device is connected. A click is forwarded to the host through
 * F_FirmwareDetailsListener.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;

public class F_FirmwareDetails extends Fragment {
    F_FirmwareDetailsListener activity;
    Button btnUpdate;
    TextView tvStatus;
    TextView tvVersion;
    TextView tvSerialNumber;
    TextView tvChanges;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement F_FirmwareDetailsListener, otherwise this cast throws
        // ClassCastException.
        this.activity = (F_FirmwareDetailsListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_firmware_details, container, false);
        btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        tvSerialNumber = (TextView) rootView.findViewById(R.id.tvSerialNo);
        tvChanges = (TextView) rootView.findViewById(R.id.tvChanges);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);
        Device currentDevice = AppSingleton.getInstance().getCurrentDevice(getActivity());
        tvSerialNumber.setText(currentDevice.serialNumber);
        tvVersion.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).version);
    }

    public interface F_FirmwareDetailsListener {
        void onUpdateButtonclick();
    }

    /**
     * Called with the newer module: it shows the module's release notes, and only from now on does
     * the update button reach the host; it needs the views from onCreateView.
     */
    public void onNewFirmwareAvailable(com.tallavik.android.nabu.xml.models.Module module) {
        tvChanges.setText(module.ReleaseNotes);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onUpdateButtonclick();
            }
        });
    }

    public void setConnectionStatus(boolean isConnected) {
        // Does nothing until the view exists; after that, it enables the update button only while
        // the device is connected.
        if (tvStatus != null) {
            btnUpdate.setEnabled(isConnected);
            if (isConnected) {
                tvStatus.setText(getResources().getString(R.string.connected));
            } else {
                tvStatus.setText(getResources().getString(R.string.disconnected));
            }
        }
    }

    @Override
    public void onResume() {
        // Refreshes the connection state on each resume, based on whether the current device's MAC
        // address is in the connected-device list.
        if (tvStatus != null && activity != null)
            setConnectionStatus(AppSingleton.getInstance().getConnectedDevice().contains(AppSingleton.getInstance().getCurrentDevice(getActivity()).macAddress));
        super.onResume();
    }
}
