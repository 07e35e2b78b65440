/*
 * Runs a timed Bluetooth LE scan for bands that advertise Constants.NABU_UUID and are not already
 * paired. It also drives the setup screen's text, progress bar and buttons through the searching,
 * pairing and result states. The host activity must implement F_Bluetooth_Search_Listener: the
 * fragment hands pairing and the choice among several bands to it, and the activity reports back
 * through pairSuccess, pairFail, associateBand, cancelPairing or onAuthFailed. searchBand starts
 * the scan, a Handler stops it after SCAN_PERIOD, and scanFinish picks a path by how many bands
 * were found. isSearchNeeded is kept in saved state and starts the search from onActivityCreated
 * once the views exist.
 */
package com.tallavik.android.nabu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavik.android.nabu.ActivityMain;
import com.tallavik.android.nabu.R;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.NabuBluetoothHelper;
import com.tallavik.android.nabu.utilities.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class F_Bluetooth_Search extends Fragment {

    /**
     * Set only by prepareBLE when BLE is supported; searchBand treats null as no scanning
     * possible.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the first init call and reused by every later search.
     */
    private Scanner scanner;
    /**
     * Milliseconds, so each search listens for two seconds before scanFinish runs.
     */
    private static final long SCAN_PERIOD = 2000;
    /**
     * Host cast in onAttach and cleared in onDetach, so calls to it are guarded by null checks.
     */
    F_Bluetooth_Search_Listener activity;
    Button btnBack,btnCancel, btnTryAgain, btnPersonalize;
    LinearLayout buttonLayout;
    TextView tvStatus1, tvStatus2;
    ImageView imgBand;
    ProgressBar pgBar;
    /**
     * True from pairBand until pairFail, pairSuccess, cancelPairing or onAuthFailed; it decides
     * what the Cancel button does.
     */
    boolean isPairing= false;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that built
     * it.
     */
    final Handler mHandler = new Handler();
    /**
     * Synchronized because the scan callback adds entries while scanFinish reads them, and each
     * call then goes through one lock.
     */
    List<Device> deviceList = Collections.synchronizedList(new ArrayList<Device>());
    /**
     * Cleared once one or more bands are found or Cancel is pressed, so a recreated fragment does
     * not search again.
     */
    boolean isSearchNeeded = false;
    public final static String IS_SEARCH_NEEDED = "IS_SEARCH_NEEDED";

    /**
     * Sets the flag directly on the new instance; after recreation the value comes from
     * onSaveInstanceState instead.
     */
    public static F_Bluetooth_Search newInstance(boolean isSearchNeeded) {
        F_Bluetooth_Search f_bluetooth_search = new F_Bluetooth_Search();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_SEARCH_NEEDED, isSearchNeeded);
        f_bluetooth_search.setArguments(bundle);
        f_bluetooth_search.isSearchNeeded = isSearchNeeded;
        return f_bluetooth_search;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host activity does not implement the listener.
        this.activity = (F_Bluetooth_Search_Listener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Stops the radio scan so the callback no longer adds devices after the fragment leaves
        // its host.
        if (scanner != null && scanner.isScanning)
            scanner.stopScanning();
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_setup_bluetooth_search, container, false);
        
        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnCancel = (Button) v.findViewById(R.id.btnUpdateNow);
        btnTryAgain = (Button) v.findViewById(R.id.btnTryAgain);
        btnPersonalize = (Button) v.findViewById(R.id.btnPersonalize);

        buttonLayout = (LinearLayout) v.findViewById(R.id.buttonLayout);
        tvStatus1 = (TextView) v.findViewById(R.id.tvStatus1);
        tvStatus2 = (TextView) v.findViewById(R.id.tvStatus2);

        imgBand = (ImageView) v.findViewById(R.id.imgBand);
        pgBar = (ProgressBar) v.findViewById(R.id.pgBar);

        return v;
    }

    /**
     * Touches the views, so it must run after onCreateView. Try Again and onActivityCreated both
     * call it.
     */
    public void searchBand() {
    	
        btnPersonalize.setVisibility(View.GONE);
        btnCancel.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);
        tvStatus1.setVisibility(View.VISIBLE);
        tvStatus1.setText(R.string.searching_for_your_nabu_nmake_sure_it_is_nearby);
        pgBar.setVisibility(View.VISIBLE);
        tvStatus2.setVisibility(View.GONE);
        // May leave bluetoothAdapter null when BLE is not supported, which selects the else branch
        // below.
        prepareBLE();

        if (bluetoothAdapter != null)
            init();
        else
            scanFinish(deviceList);
    }

    private void prepareBLE()
    {
        NabuBluetoothHelper helper = NabuBluetoothHelper.getNabuBluetoothHelper();
        boolean isBleSupported = helper.isBLESupported(getActivity());
        if(!isBleSupported)
        {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Reached only when the helper reports BLE support.
            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // Only shows a warning; the adapter stays set, so searchBand still attempts the scan.
            boolean isBluetoothSupported = helper.isBluetoothWorking(getActivity());
            if(!isBluetoothSupported)
            {
                Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void init() {
        if (scanner == null)
            scanner = new Scanner(bluetoothAdapter, mLeScanCallback);
    	scanner.startScanning();

        // Each call posts its own timeout; after 2000 ms it stops the scan and evaluates the
        // collected list.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	scanner.stopScanning();
            	scanFinish(deviceList);
            }
        }, SCAN_PERIOD);
    }

    /**
     * Called for each advertisement received; only records whose parsed service UUIDs include
     * NABU_UUID are considered.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            List<UUID> uuids = Utility.parseUUIDs(scanRecord);
            if (uuids.contains(Constants.NABU_UUID)) {
                Logger.i("found device", bluetoothDevice.getName() + " " + rssi + " " + bluetoothDevice.getAddress());

                // Bands already in the paired list from AppSingleton are skipped, so only new
                // bands are offered.
                if (isMacAddrAlreadyPaired(bluetoothDevice.getAddress()) == false) {
                    Device device = new Device();
                    device.macAddress = bluetoothDevice.getAddress();
                    device.serialNumber = Utility.getTempSerialNumber(scanRecord);
                    device.version = "";
                    device.scanRecord = scanRecord;
                    // The duplicate check relies on Device's equals. Without it, repeated
                    // advertisements from one band would add several entries.
                    if (deviceList.contains(device) == false)
                        deviceList.add(device);
                }
            }
        }
    };

    /**
     * Linear search of the stored paired devices by exact, case-sensitive string match on the MAC
     * address.
     */
    private boolean isMacAddrAlreadyPaired(String macAddress) {
        List<Device> devices = AppSingleton.getInstance().getPairedDeviceList(getActivity());

        for (Device device : devices) {
            if (device.macAddress.equals(macAddress))
                return true;
        }
        return false;
    }

    /**
     * Branches on the count. With 0 devices it shows the retry buttons; with 1 it pairs that band
     * at once. With 3, for example, it hands the whole list to the host to choose from.
     */
    private void scanFinish(List<Device> deviceList) {

        Logger.e("Found Devices");
        if (deviceList.size() == 0) {
        	tvStatus1.setText(R.string.we_could_not_find_any_nabu_in_the_area_try_searching_again_);
            pgBar.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        } else if (deviceList.size() == 1) {
        	pairBand(deviceList.get(0));
            btnCancel.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            isSearchNeeded = false;
        } else {
            pgBar.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            isSearchNeeded = false;
            if (activity != null) {
	            activity.onMultipleDeviceFound(deviceList);
            } 
        }
    }

    /**
     * Switches the screen to the pairing state and asks the host to pair; the outcome arrives
     * later through pairSuccess, pairFail or onAuthFailed.
     */
    public void pairBand(Device device) {
    	isPairing = true;
    	tvStatus1.setText(R.string.pairing);
        tvStatus2.setVisibility(View.GONE);

        btnCancel.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
        imgBand.setImageResource(R.drawable.bandimage1_setup);

        if (activity != null) {
            activity.pairDevice(device);
        }
        pgBar.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the status text; the host calls it between pairing and success.
     */
    public void associateBand() {
        tvStatus1.setText(R.string.associating_your_nabu_);
    }

    /**
     * Restores the Back and Try Again buttons so the user can leave or search again.
     */
    public void pairFail() {
    	isPairing = false;
        tvStatus1.setText(R.string.band_association_fail_please_try_again_later);
        tvStatus2.setVisibility(View.GONE);
        pgBar.setVisibility(View.GONE);

        btnCancel.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the band's device ID first. If needSetup is true, it shows Personalize. Otherwise it
     * closes the setup activity and opens ActivityMain.
     */
    public void pairSuccess(Device device, boolean needSetup) {
    	isPairing = false;
        tvStatus2.setVisibility(View.VISIBLE);

        btnCancel.setVisibility(View.GONE);
        tvStatus1.setVisibility(View.INVISIBLE);
        pgBar.setVisibility(View.GONE);

        Utility.setCurrentDeviceID(getActivity(), device.deviceId);
        
        if(needSetup){
	        btnPersonalize.setVisibility(View.VISIBLE);
        }else{
            pgBar.setVisibility(View.GONE);
        	getActivity().finish();
        	startActivity(new Intent(getActivity(), ActivityMain.class));
        }
    }

    /**
     * Listeners are wired here because the views exist by now. A saved value overrides the flag
     * set by newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            isSearchNeeded = savedInstanceState.getBoolean(IS_SEARCH_NEEDED);

        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        btnPersonalize.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity != null)
                	activity.onPersonalizeClick();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops listening before leaving the screen or cancelling the pairing.
                scanner.stopScanning();
                isSearchNeeded = false;
                // While pairing, the host cancels the pairing. Otherwise Cancel just pops the back
                // stack.
                if(isPairing && activity != null)
                    activity.onCancelParing();
                else
                    getFragmentManager().popBackStack();
            }
        });

        btnTryAgain.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the search as wanted so it is restored if the fragment is recreated
                // mid-search.
                isSearchNeeded = true;
                searchBand();
            }
        });

        // Starts the search automatically when requested by newInstance, saved state or
        // setSearchNeeded.
        if (isSearchNeeded)
            searchBand();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated after recreation.
        outState.putBoolean(IS_SEARCH_NEEDED, isSearchNeeded);
    }

    /**
     * Lets the host request a search before onActivityCreated runs.
     */
    public void setSearchNeeded(boolean b) {
        isSearchNeeded = b;
    }

    
    /**
     * Shows the cancelled message and hides every action button.
     */
    public void cancelPairing() {
    	isPairing = false;
    	tvStatus1.setVisibility(View.VISIBLE);
        tvStatus1.setText(R.string.cancel_paring);
        btnCancel.setVisibility(View.GONE);
        tvStatus2.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);
    }
    
    /**
     * Pairs each adapter start or stop with the isScanning flag. onDetach reads the volatile flag
     * to decide whether a stop is needed.
     */
    private class Scanner {
        private final BluetoothAdapter bluetoothAdapter;
        private volatile boolean isScanning = false;
        public Scanner(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback callback) {
            this.bluetoothAdapter = bluetoothAdapter;
        }

        public void startScanning() {
            synchronized (this) {
                isScanning = true;
            	// Uses the fragment's mLeScanCallback, so stopLeScan is given the same callback
            	// instance that was started.
            	bluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }

        public void stopScanning() {
            synchronized (this) {
                isScanning = false;
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach casts the activity to it.
     */
    public interface F_Bluetooth_Search_Listener {
        public void pairDevice(Device device);
        public void onMultipleDeviceFound(List<Device> list);
        public void onPersonalizeClick();
        public void onCancelParing();
    }

    /**
     * Shows the service-disconnect failure and restores the button row so the user can retry or go
     * back.
     */
    public void onAuthFailed() {
        isPairing = false;
        tvStatus1.setVisibility(View.VISIBLE);
        tvStatus1.setText(R.string.paring_failed_because_of_service_disconnected);
        btnCancel.setVisibility(View.GONE);
        tvStatus2.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        pgBar.setVisibility(View.GONE);
    }
}
