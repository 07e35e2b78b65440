package com.tallavik.android.nabu.utilities;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps one AbsBle per band, keyed by its MAC address.
 * isActivityRunning is true while a BaseBLEActivity is in the foreground; BLEService then leaves
 * the band's broadcasts to it.
 */
public class AbsBleFactory {

    private static AbsBleFactory absBleFactory = null;

    /**
     * Keyed by MAC address; one entry per band.
     */
    public HashMap<String, AbsBle> deviceList = new HashMap<String, AbsBle>();

    public boolean isActivityRunning = false;

    private AbsBleFactory() {
    }

    public static synchronized AbsBleFactory getAbsBleFactory() {
        if (absBleFactory == null) {
            absBleFactory = new AbsBleFactory();
        }
        return absBleFactory;
    }

    /**
     * Builds a new AbsBle on each call; an earlier one for the same address is replaced in
     * deviceList, not reused.
     */
    public AbsBle createDevice(Context context, String macAddress) {
        AbsBle device = new AbsBle(context, macAddress);
        deviceList.put(macAddress, device);
        return device;
    }

    public void removeDevice(String macAddress) {
        deviceList.remove(macAddress);
    }
}
