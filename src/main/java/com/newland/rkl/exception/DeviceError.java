/*
 * Error record for device failures that adds the SDK name and tags itself DEVICE for JSON output.
 */
package com.newland.rkl.exception;

/**
 * 设备错误信息<br>
 */
public class DeviceError extends RKLError {
    /**SDK错误*/
    private String sdk;

    public DeviceError(String sdk, int detailErrorCode, String message) {
        super(detailErrorCode, message);
        this.sdk = sdk;
        // Replaces the RKL tag that the parent constructor set.
        super.errorType = "DEVICE";
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }
}
