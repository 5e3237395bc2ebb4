package com.priveren.bp.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, and whether the app has connected to it.
 */
public class ScanResult {
    private final BluetoothDevice mDevice;
    private boolean mConnected;

    public ScanResult(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean getConnected() {
        return mConnected;
    }
}
