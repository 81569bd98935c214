/*
 * Adds only a static toJson that emits a ServerError, tagged SERVER, instead of an RKLError.
 */
package com.newland.rkl.exception;

import com.newland.rkl.utils.GsonUtils;

/**
 * 密钥自动代装服务异常<br>
 */
public class ServerException extends RKLException {

    public static String toJson(int code, String message) {
        return GsonUtils.toString(new ServerError(code, message));
    }
}
