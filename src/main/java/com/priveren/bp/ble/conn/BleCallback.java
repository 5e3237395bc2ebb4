package com.priveren.bp.ble.conn;

import com.priveren.bp.ble.exception.BleException;

/**
 * Base of the GATT operation callbacks: onInitiatedResult tells whether the operation could be
 * started, onFailure reports a started one that failed.
 */
public abstract class BleCallback {
    public abstract void onFailure(BleException exception);

    public abstract void onInitiatedResult(boolean result);
}
