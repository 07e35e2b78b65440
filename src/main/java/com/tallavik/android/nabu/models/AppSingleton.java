/*
 * Process-wide holder of device and session state, reached through getInstance: the available and
 * paired device lists, a set of connected device strings, the current device id, a location and
 * SDK user data. The paired list is loaded through Utility when it is empty. The current device is
 * found by matching deviceId against currentDeviceID, which is itself read from Utility on first
 * use. Removing a device edits the paired list in place, moves the current id to the first
 * remaining device and rewrites the stored Device rows from that list.
 */
package com.tallavik.android.nabu.models;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.synapsesdk.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AppSingleton {
    private static AppSingleton app;

    /**
     * Returns the paired device whose deviceId equals currentDeviceID, or null when none matches;
     * entries with an empty deviceId are logged and skipped.
     */
    public Device getCurrentDevice(Context context) {

        // currentDeviceID starts as an empty string, so the first call loads the stored id from
        // Utility.
        if (TextUtils.isEmpty(currentDeviceID)) {

            currentDeviceID = Utility.getCurrentDeviceID( context );

        }

        List<Device> list = getPairedDeviceList( context );

        for ( Device device : list ) {

            if (TextUtils.isEmpty( device.deviceId )) {
                Logger.e( "Error", "Device ID is null from paired device list" );
            } else if (device.deviceId.equals( currentDeviceID )) {
                return device;
            }


        }

        return null;

    }

    /**
     * Sets the field on the shared instance and persists the id through Utility; a null id is
     * passed on as given.
     */
    public void setCurrentDeviceID(Context context, String currentDeviceID) {
        app.currentDeviceID = currentDeviceID;

        Utility.setCurrentDeviceID( context, currentDeviceID);
    }

    private List<Device> availableDeviceList = new ArrayList<Device>();
    private List<Device> PairedDeviceList = new ArrayList<Device>();

    /**
     * Lazy creation under a class lock, so concurrent first calls still produce a single instance.
     */
    public static AppSingleton getInstance() {
        synchronized (AppSingleton.class) {
            if (app == null)
                app = new AppSingleton();
        }
        return app;
    }

    public List<Device> getAvailableDeviceList() {
        return availableDeviceList;
    }

    public void setAvailableDeviceList(List<Device> availableDeviceList) {
        this.availableDeviceList = availableDeviceList;
    }

    /**
     * When the list is null or empty, Utility.loadPairedDevices runs first; the field is then
     * returned as that call left it, so the result can still be empty.
     */
    public List<Device> getPairedDeviceList(Context context) {
        if( PairedDeviceList == null || PairedDeviceList.size() == 0 ) {
            Utility.loadPairedDevices( context );
        }

        return PairedDeviceList;
    }

    public void setPairedDeviceList(List<Device> pairedDeviceList) {
        PairedDeviceList = pairedDeviceList;
    }

    private HashSet<String> connectedDeviceHashSet = new HashSet<String>();

	/**
	 * Recreates the set if it is null, so callers never receive null.
	 */
	public HashSet<String> getConnectedDevice() {
		if (connectedDeviceHashSet == null) {
			connectedDeviceHashSet = new HashSet<String>();
		}
		return connectedDeviceHashSet;
	}

	public String currentDeviceID = "";

	public Location currentLocation;

	public UserData sdkUserData;

    /**
     * Does nothing unless the paired list, loaded first if empty, is non-null.
     */
    public void removeDevice(Context context, Device device) {
        if (getPairedDeviceList( context ) != null) {
            Logger.e( "Removing Device from Paired List", device.toString() + " " );

            // Every entry whose macAddress equals the given one is removed; this comparison is
            // case-sensitive, unlike Device.equals.
            for (Iterator<Device> pariredIterator = PairedDeviceList.iterator(); pariredIterator.hasNext();) {
                if (pariredIterator.next().macAddress.equals( device.macAddress )) {
                    pariredIterator.remove();
                }
            }

            // The current device moves to the first remaining paired device, or to null when the
            // list is now empty.
            if (PairedDeviceList.size() > 0) {
                setCurrentDeviceID( context, PairedDeviceList.get( 0 ).deviceId );
            } else {
                setCurrentDeviceID( context, null );
            }

            // All Device rows are deleted before the remaining list is saved, so the stored table
            // ends up matching PairedDeviceList.
            DatabaseHelper.getInstance( context ).deleteAll( new Device() );
            DatabaseHelper.getInstance( context ).saveAll( PairedDeviceList );
        }

    }



    @Override
    public String toString() {
        return "AppSingleton [  availableDeviceList=" + availableDeviceList
                + ", PairedDeviceList=" + PairedDeviceList + "]";
    }
}
