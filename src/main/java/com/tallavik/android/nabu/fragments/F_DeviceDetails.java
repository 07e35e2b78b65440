/*
 * Shows the details of the current device held by AppSingleton: its name, serial number, shortened
 * firmware version, hardware version and connection state. It also lets the user rename the
 * device, unpair it or start a firmware update. Views are bound in onCreateView; onActivityCreated
 * then reads the current device, fills the fields through updateField, wires the click handlers
 * and starts a firmware check. The check's callbacks show or hide the warning icon and save the
 * device's isLatestVersion flag. Unpair and update requests go to the host activity through
 * F_DeviceDetails_Listener, which onAttach sets and onDetach clears.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.db.SharedPrefHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.servers.FileUploader;
import com.tallavik.android.nabu.servers.FirmwareChecker;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.SynapseSDK;

import java.util.List;
import java.util.regex.Pattern;

public class F_DeviceDetails extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the unpair, update and rename
     * handlers call it, so they rely on the fragment being attached.
     */
    F_DeviceDetails_Listener listener;
    TextView tvName;
    TextView tvSerialNumber;
    TextView tvVersion;
    RelativeLayout rlUnpair;
    RelativeLayout rlUpdateFirmware;
    ImageView imgWarning;
    TextView tvHWVersion;
    TextView tvStatus;

    SynapseSDK mSDK;
    /**
     * Current device captured in onActivityCreated; only the unpair handler uses this copy, while
     * the other handlers look the device up again from AppSingleton each time they run.
     */
    Device currentDevice = null;

    /**
     * Set by configureCheckUpdate; updateVersion treats a non-null value as the sign that a
     * firmware check was already started, and repeats it.
     */
    FirmwareChecker fc = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_device_details, container, false);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvSerialNumber = (TextView) rootView.findViewById(R.id.tvSerialNumber);
        tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        rlUnpair = (RelativeLayout) rootView.findViewById(R.id.rlUnpair);
        rlUpdateFirmware = (RelativeLayout) rootView.findViewById(R.id.rlUpdateFirmware);
        imgWarning = (ImageView) rootView.findViewById(R.id.imgWarning);
        tvHWVersion = (TextView) rootView.findViewById(R.id.tvHWVersion);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement F_DeviceDetails_Listener, otherwise this cast throws
        // ClassCastException.
        listener = (F_DeviceDetails_Listener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mSDK = SynapseSDK.GetInstance();
        // Without a current device there is nothing to show, so the host activity is closed; super
        // is still called before returning because android.app.Fragment requires onActivityCreated
        // to reach the superclass.
        if(AppSingleton.getInstance().getCurrentDevice(getActivity()) == null) {
            Logger.e("Current device is null, So quitting DeviceDetailActivity.");
            getActivity().finish();
            super.onActivityCreated(savedInstanceState);
            return;
        }

        currentDevice = AppSingleton.getInstance().getCurrentDevice(getActivity());
        updateField();

        //Buttons
        rlUnpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {
                    listener.onUnPair(currentDevice);
                }
            }
        });

        //Buttons
        rlUpdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A firmware update is only forwarded while the device's MAC address is in the
                // connected-device list; otherwise a short toast reports the device as
                // disconnected.
                if(AppSingleton.getInstance().getConnectedDevice().contains(AppSingleton.getInstance().getCurrentDevice(getActivity()).macAddress)) {
                    listener.onUpdateFirmware(AppSingleton.getInstance().getCurrentDevice(getActivity()));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.device_is_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Let the user rename the band
                final EditText input = new EditText(getActivity());
                input.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).name);
                // The new name is capped at 20 characters as it is typed.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.band_name)
                        .setView(input)
                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Renames the current device and updates the label, then copies
                                // the name onto the matching entry of the paired list, found with
                                // equals, and saves that list; the loop stops at the first match,
                                // and nothing is saved if no entry matches.
                                AppSingleton.getInstance().getCurrentDevice(getActivity()).name = input.getText().toString();
                                tvName.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).name);

                                List<Device> pairedDevices = AppSingleton.getInstance().getPairedDeviceList(getActivity());
                                for(Device d : pairedDevices) {
                                    if(d.equals(AppSingleton.getInstance().getCurrentDevice(getActivity()))) {
                                        d.name = AppSingleton.getInstance().getCurrentDevice(getActivity()).name;
                                        Utility.savePairedDevices(getActivity());
                                        break;
                                    }
                                }

                                // Records in shared preferences that a device name was changed,
                                // whether or not a paired entry matched.
                                SharedPrefHelper.saveData(getActivity(),"DEVICE_NAME_CHANGED", true);
                            }
                        })
                        .setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).show();
            }
        });

        if(AppSingleton.getInstance().getCurrentDevice(getActivity()) != null) {
            // Starts the first firmware check, which also sets fc.
            configureCheckUpdate();
        }

        super.onActivityCreated(savedInstanceState);
    }

    FileUploader.FileUploadResponseListener resp = new FileUploader.FileUploadResponseListener() {

        @Override
        public void uploadSuccess() {
            Logger.e("Upload success");
        }

        @Override
        public void uploadFail() {
            Logger.e("Upload fail");
        }
    };

    private void configureCheckUpdate() {
        // Builds a checker for the current device's firmware version and starts the check; the
        // result callbacks post their view changes with runOnUiThread and do nothing once
        // getActivity() returns null, that is, after the fragment has been detached.
        fc = new FirmwareChecker(getActivity(), new FirmwareChecker.FirmwareCheckCallback() {
            @Override
            public void onNewfirmwareAvailable(com.tallavik.android.nabu.xml.models.Module module) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // A newer module exists: show the warning, mark the device as not on
                            // the latest version and save the paired devices so the flag persists.
                            imgWarning.setVisibility(View.VISIBLE);
                        AppSingleton.getInstance().getCurrentDevice(getActivity()).isLatestVersion = false;
                        Utility.savePairedDevices(getActivity());
                    }
                });
            }

            @Override
            public void onCurrentLatestVersion(com.tallavik.android.nabu.xml.models.Module module) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // Already current: hide the warning, store isLatestVersion as true and
                            // save the paired devices.
                            imgWarning.setVisibility(View.GONE);
                        AppSingleton.getInstance().getCurrentDevice(getActivity()).isLatestVersion = true;
                        Utility.savePairedDevices(getActivity());
                    }
                });
            }

            @Override
            public void onCheckUpdateError(String errorMessage) {

            }
        }, AppSingleton.getInstance().getCurrentDevice(getActivity()).version);
        fc.checkFirmware(AppSingleton.getInstance().getCurrentDevice(getActivity()));
    }

    private void updateField() {
        // tvName is only set once onCreateView has run, so before the view exists this method does
        // nothing.
        if (tvName != null) {
            tvName.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).name);
            tvSerialNumber.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).serialNumber);

            // Show only the first three parts of the version number
            String version = AppSingleton.getInstance().getCurrentDevice(getActivity()).version;
            String[] split = Pattern.compile(".", Pattern.LITERAL).split(version);
            if (split != null && split.length > 3) {
                String result = "";
                for (int i = 0; i < 3; i++) {
                    result += split[i] + ".";
                }
                if (!TextUtils.isEmpty(result)) {
                    version = result.substring(0, result.length() - 1);
                }
            }
            tvVersion.setText(version);

            // A failure while setting the hardware version is printed and ignored, so the
            // connection status below is still set.
            try {
                tvHWVersion.setText(AppSingleton.getInstance().getCurrentDevice(getActivity()).hwVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Connected means the device's MAC address appears in AppSingleton's connected-device
            // list.
            setConnectionStatus(AppSingleton.getInstance().getConnectedDevice().contains(AppSingleton.getInstance().getCurrentDevice(getActivity()).macAddress));
        }
    }

    /**
     * Needs the view to exist, since tvStatus is only bound in onCreateView.
     */
    public void setConnectionStatus(boolean isConnected) {

        if(isConnected) {
            tvStatus.setText(R.string.connected);
        } else {
            tvStatus.setText(R.string.disconnected);
            }

        }

    /**
     * Refreshes the fields, and re-runs the firmware check only if one was already configured, so
     * it never starts a check before onActivityCreated has.
     */
    public void updateVersion() {
        updateField();

        if(fc != null) {
            configureCheckUpdate();
            Logger.e("Activity Detail", "Check update firmware again.");
        }

    }

    @Override
    public void onResume() {
        // Refreshes the fields each time the fragment returns to the foreground, so changes to the
        // name or connection made while it was hidden appear.
        updateField();
        super.onResume();
    }

    /**
     * Implemented by the host activity to carry out unpairing and firmware updates for the given
     * device.
     */
    public interface F_DeviceDetails_Listener {
        void onUnPair(Device d);
        void onUpdateFirmware(Device d);
    }
}
