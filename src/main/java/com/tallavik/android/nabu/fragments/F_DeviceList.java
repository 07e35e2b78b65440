/*
 * Lists devices in one of two modes chosen by the FROM_SETUP argument. During setup it shows the
 * devices available to pair, labelled by MAC address; otherwise it shows the paired devices with
 * their names and connection state. onActivityCreated loads the list, attaches the adapter and
 * wires the item and pair-row clicks. onResume reloads the list and refreshes the adapter, which
 * reads the deviceList field directly. Clicking a device makes it the current device in
 * AppSingleton before the host activity is told through F_DeviceList_Listener.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavik.android.nabu.ActivitySetup;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class F_DeviceList extends Fragment {
    /**
     * Argument key under which newInstance stores the setup-mode flag.
     */
    static String FROM_SETUP = "FROMSETUP";
    /**
     * True selects the available-device list and the setup display, false the paired list; it is
     * overwritten from the arguments in onCreate.
     */
    boolean fromSetup = true;
    F_DeviceList_Listener activity;
    ListAdapter adapter;
    LinearLayout llPair;
    ListView lvList;
    /**
     * Replaced rather than edited on each reload; the adapter reads this field on every call, so a
     * new list shows after notifyDataSetChanged.
     */
    List<Device> deviceList = new ArrayList<>();
    /**
     * Inflater kept from onCreateView for building list cells.
     */
    LayoutInflater inflater;

    public static F_DeviceList newInstance(boolean fromSetup) {
        F_DeviceList fd = new F_DeviceList();
        Bundle args = new Bundle();
        args.putBoolean(FROM_SETUP, fromSetup);
        fd.setArguments(args);
        return fd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Expects the arguments bundle set by newInstance.
        fromSetup = args.getBoolean(FROM_SETUP);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener is only logged, which leaves activity null;
        // the item click handler checks for that case.
        try {
            this.activity = (F_DeviceList_Listener) activity;
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_devicelist, container, false);
        llPair = (LinearLayout) rootView.findViewById(R.id.llPair);
        lvList = (ListView) rootView.findViewById(R.id.lvList);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("Device list onResume");
        // Reloads from AppSingleton on every resume, so changes made while the fragment was in the
        // background appear.
        if(fromSetup) {
            deviceList = AppSingleton.getInstance().getAvailableDeviceList();
        } else {
            deviceList = AppSingleton.getInstance().getPairedDeviceList(getActivity());
        }
        // adapter is created in onActivityCreated, which the framework runs before onResume.
        adapter.notifyDataSetChanged();

        // An empty paired list is reported to the host; an empty setup list is not.
        if (!fromSetup) {
            if (deviceList.size() == 0) {
                Logger.e("Paired Device list is empty");
                activity.onDeviceListEmpty();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(fromSetup) {
            deviceList = AppSingleton.getInstance().getAvailableDeviceList();
        } else {
            deviceList = AppSingleton.getInstance().getPairedDeviceList(getActivity());
        }

        adapter = new ListAdapter();
        lvList.setAdapter(adapter);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                if (activity != null) {
                    // The tapped device becomes the current device by its id before the host is
                    // notified, so getCurrentDevice already returns it when the host reacts.
                    AppSingleton.getInstance().setCurrentDeviceID(getActivity(), deviceList.get(index).deviceId);
                    activity.onDeviceClick(deviceList.get(index));
                }
            }
        });

        // The pair row is hidden in setup mode; its click listener is still set but cannot be
        // reached while the row is hidden.
        if(fromSetup) {
            llPair.setVisibility(View.GONE);
        }

        llPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ActivitySetup.class);
                startActivity(i);
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Redraws the rows from deviceList without reloading it, so only changes to the devices
     * already in it, or to AppSingleton state, appear.
     */
    public void updateListUI() {
        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vw;

            // Inflates a cell only when there is no recycled view, and caches its child views in a
            // ViewHolder tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_available_device, parent, false);
                vw = new ViewHolder();
                vw.imgWarning = (ImageView) convertView.findViewById(R.id.imgWarning);
                vw.tvName = (TextView) convertView.findViewById(R.id.tvName);
                vw.tvSerialNumber = (TextView) convertView.findViewById(R.id.tvSerialNumber);
                vw.imgBand = (ImageView) convertView.findViewById(R.id.imgBand);
                vw.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                convertView.setTag(vw);
            } else {
                vw = (ViewHolder) convertView.getTag();
            }

            // Setup mode hides the connection status. Paired mode shows "connected" when the
            // device's MAC address is in the connected-device list; a failure in that lookup is
            // logged and leaves the previous text.
            if(fromSetup) {
                vw.tvStatus.setVisibility(View.GONE);
            } else {
                try {
                    if (AppSingleton.getInstance().getConnectedDevice().contains(deviceList.get(position).macAddress)) {
                        vw.tvStatus.setText(R.string.connected);
                    } else {
                        vw.tvStatus.setText(R.string.disconnected);
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }

            // Available devices are labelled by MAC address, paired devices by their name.
            vw.tvName.setText(fromSetup ? deviceList.get(position).macAddress : deviceList.get(position).name);
            vw.tvSerialNumber.setText(deviceList.get(position).serialNumber);



            // The warning icon marks devices whose isLatestVersion flag is false.
            if (!deviceList.get(position).isLatestVersion) {
                vw.imgWarning.setVisibility(View.VISIBLE);
            } else {
                vw.imgWarning.setVisibility(View.GONE);
            }

            // The band image turns green for the device whose MAC address matches the current
            // device and is cleared for the rest; with no current device, a recycled cell keeps
            // its previous background.
            if (AppSingleton.getInstance().getCurrentDevice(getActivity()) != null) {
                if (deviceList.get(position).macAddress.equals(AppSingleton.getInstance().getCurrentDevice(getActivity()).macAddress)) {
                    vw.imgBand.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    vw.imgBand.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }

            return convertView;
        }
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvSerialNumber;
        ImageView imgWarning;
        ImageView imgBand;
        public TextView tvStatus;
    }

    /**
     * Implemented by the host activity to open a tapped device and to handle an empty paired list.
     */
    public interface F_DeviceList_Listener {
        void onDeviceClick(Device device);
        void onDeviceListEmpty();
    }
}
