/*
 * Error record tagged SERVER for failures reported by the server.
 */
package com.newland.rkl.exception;

/**
 * 服务器错误信息<br>
 */
public class ServerError extends RKLError {
    public ServerError(int detailErrorCode, String message) {
        super(detailErrorCode, message);
        super.errorType = "SERVER";
    }
}
