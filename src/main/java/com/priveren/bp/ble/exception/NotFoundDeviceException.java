/*
 * BleException with code 103 and a fixed device-not-found message.
 */
package com.priveren.bp.ble.exception;

public class NotFoundDeviceException extends BleException {
    public NotFoundDeviceException() {
        super(103, "Not Found Device Exception Occurred!");
    }
}
