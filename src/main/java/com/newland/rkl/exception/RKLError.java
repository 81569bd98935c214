/*
 * Plain error record holding a type tag, a numeric code and a message; the exception classes turn
 * it into JSON.
 */
package com.newland.rkl.exception;

public class RKLError {
    /**错误类型*/
    protected String errorType;

    /**错误码*/
    protected int detailErrorCode;

    /**错误描述*/
    protected String message;

    public RKLError(int detailErrorCode, String message) {
        this.detailErrorCode = detailErrorCode;
        this.message = message;
        // Subclasses overwrite this default after calling super, so their tag is the one that
        // remains.
        errorType = "RKL";
    }

    public int getDetailErrorCode() {
        return detailErrorCode;
    }

    public void setDetailErrorCode(int detailErrorCode) {
        this.detailErrorCode = detailErrorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
