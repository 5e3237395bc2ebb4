package com.priveren.bp.ble.exception;

/**
 * A Bluetooth failure with its code; the subclasses fix the code of each kind.
 */
public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
