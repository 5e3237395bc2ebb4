/*
 * Callback whose success hook receives a BluetoothGattDescriptor, extending BleCallback.
 */
package com.priveren.bp.ble.conn;

import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleDescriptorCallback extends BleCallback{
    public abstract void onSuccess(BluetoothGattDescriptor descriptor);
}
