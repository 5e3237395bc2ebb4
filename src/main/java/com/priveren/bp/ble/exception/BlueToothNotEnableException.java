/*
 * BleException with code 104 and a fixed Bluetooth-not-enabled message.
 */
package com.priveren.bp.ble.exception;

public class BlueToothNotEnableException extends BleException {
    public BlueToothNotEnableException() {
        super(104, "BlueTooth Not Enable Exception Occurred!");
    }
}
