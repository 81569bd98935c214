/*
 * Device error type that passes the fixed source label "NSDK" to DeviceException from every
 * constructor, so callers supply only the optional code, message and cause.
 */
package com.newland.nsdk.plugin.rkl.common;

import com.newland.rkl.exception.DeviceException;

public class NSDKDeviceException extends DeviceException {

    private static final String SDK = "NSDK";

    public NSDKDeviceException(int code, String message, Throwable throwable) {
        super(SDK, code, message, throwable);
    }

    public NSDKDeviceException(String message, Throwable throwable) {
        super(SDK, message, throwable);
    }

    public NSDKDeviceException(int code, String message) {
        super(SDK, code, message);
    }

    public NSDKDeviceException(String message) {
        super(SDK, message);
    }

    public NSDKDeviceException(Throwable throwable) {
        super(SDK, throwable);
    }
}
