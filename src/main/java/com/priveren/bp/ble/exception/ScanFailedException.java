/*
 * BleException with code 105 and a fixed scan-failed message.
 */
package com.priveren.bp.ble.exception;

public class ScanFailedException extends BleException{
    public ScanFailedException() {
        super(105, "Scan Failed Exception Occurred!");
    }
}
