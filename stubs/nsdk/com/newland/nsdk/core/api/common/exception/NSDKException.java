/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.exception;

/**
 * A device error with its code.
 */
public class NSDKException extends Exception {
    private final int code;

    public NSDKException(int code, String message) {
        super(message);
        this.code = code;
    }

    public NSDKException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
