/*
 * Device-side RKLException that also records which SDK failed and serializes itself as a
 * DeviceError.
 */
package com.newland.rkl.exception;

import com.newland.rkl.utils.GsonUtils;

/**
 * 密钥自动代装设备异常<br>
 */
public class DeviceException extends RKLException {

    protected String sdk;

    public DeviceException() {

    }

    public DeviceException(String sdk, int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
        this.sdk = sdk;
    }

    /**
     * Constructors without a code keep the inherited default code 6.
     */
    public DeviceException(String sdk, String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.sdk = sdk;
    }

    public DeviceException(String sdk, int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
        this.sdk = sdk;
    }

    public DeviceException(String sdk, String message) {
        super(message);
        this.message = message;
        this.sdk = sdk;
    }

    /**
     * With only a cause, the message field stays null, so the JSON carries a null message.
     */
    public DeviceException(String sdk, Throwable cause) {
        super(cause);
        this.sdk = sdk;
    }

    /**
     * Overrides the parent so the JSON includes the sdk field and the DEVICE type.
     */
    @Override
    public String toJson() {
        return GsonUtils.toString(new DeviceError(sdk, code, message));
    }
}
