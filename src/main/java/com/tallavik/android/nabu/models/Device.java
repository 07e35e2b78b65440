/*
 * Plain record of one device's MAC address, serial number, ids, versions, model data and raw scan
 * record, with every string field starting empty.
 */
package com.tallavik.android.nabu.models;

import com.tallavik.android.nabu.utilities.Utility;

public class Device implements Comparable<String> {
	public String macAddress = "";
	public String serialNumber = "";
	public String deviceId = "";
	public String name = "";
	public String version = "";
	public String hwVersion = "";
	public String modelNumber = "";
	public String sku = "";
	/**
	 * Starts as an empty array rather than null.
	 */
	public byte[] scanRecord = new byte[0];
	// is the version of this device is latest or not.
	public boolean isLatestVersion = true;

	@Override
	public int compareTo(String another) {
		return 0;
	}

	@Override
	public String toString() {
		return "Device [" + "macAddress=" + macAddress + ", serialNumber="
				+ serialNumber + ", deviceId=" + deviceId + ", name=" + name
				+ ", version=" + version + ", Model No.=" + modelNumber
				+ ", scanRecord=" + Utility.getString(scanRecord) + "]"
				+ ", isConnected=" + ", isSettingChanged=" ;
	}

	/**
	 * Two devices are equal when their MAC addresses match ignoring case; any non-Device argument
	 * gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Device) {
			return macAddress.equalsIgnoreCase(((Device) o).macAddress);
		}
		return false;
	}
}
