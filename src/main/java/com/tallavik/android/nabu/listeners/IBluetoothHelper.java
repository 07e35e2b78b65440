/*
 * Bluetooth helper contract: check BLE support, check whether Bluetooth works, and switch it on or
 * off.
 */
package com.tallavik.android.nabu.listeners;

import android.content.Context;

public interface IBluetoothHelper {
    boolean isBLESupported(Context context);

    boolean isBluetoothWorking(Context context);

    void enableBluetooth(Context context, boolean enable);

}
