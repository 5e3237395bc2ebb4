/*
 * Callback whose success hook receives a BluetoothGattCharacteristic, extending BleCallback.
 */
package com.priveren.bp.ble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleCharacterCallback extends BleCallback {
    public abstract void onSuccess(BluetoothGattCharacteristic characteristic);
}
