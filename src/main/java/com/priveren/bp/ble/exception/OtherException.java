/*
 * BleException with code 102 and a message supplied by the caller.
 */
package com.priveren.bp.ble.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(102, description);
    }

}
