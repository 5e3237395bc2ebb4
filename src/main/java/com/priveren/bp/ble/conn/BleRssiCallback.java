/*
 * Callback whose success hook receives an integer RSSI value, extending BleCallback.
 */
package com.priveren.bp.ble.conn;

public abstract class BleRssiCallback extends BleCallback{
    public abstract void onSuccess(int rssi);
}
