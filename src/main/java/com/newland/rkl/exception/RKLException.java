/*
 * Checked exception for the key-injection flow. It carries a numeric code from the constants below
 * plus a message, and either of these can be rendered as JSON through RKLError. The codes fall
 * into groups: single digits for general errors, the 100s for configuration, the 200s for
 * communication and the 300s for session keys.
 */
package com.newland.rkl.exception;

import com.newland.rkl.utils.GsonUtils;

/**
 * 密钥自动代装业务逻辑异常类<br>
 */
public class RKLException extends Exception {
    /**稍后再试*/
    public static final int BUSY = 1;
    /**RKL接口未初始化*/
    public static final int RKL_API_NULL = 2;
    /**不支持的RKL接口服务*/
    public static final int UNSUPPORTED_RKL_API = 3;
    /**SSL配置未设置*/
    public static final int SSL_CONFIG_NULL = 4;
    /**不支持的密钥类型*/
    public static final int UNSUPPORTED_KEY_TYPE = 5;
    /**散列算法错误*/
    public static final int HASH_ALGORITHM_ERROR = 6;
    /**数字签名验证失败*/
    public static final int SIGN_DATA_VERIFY_ERROR = 7;
    /**密钥代装配置文件路径未设置*/
    public static final int CONFIG_PATH_EMPTY = 101;
    /**密钥代装配置文件读取失败*/
    public static final int CONFIG_READ_ERROR = 102;
    /**密钥代装配置信息未加载*/
    public static final int CONFIG_NULL = 103;
    /**密钥自动代装不支持指定协议*/
    public static final int UNSUPPORTED_PROTOCOL = 104;
    /**握手失败*/
    public static final int HANDSHAKE_ERROR = 201;
    /**密钥代装数据请求及响应交易失败*/
    public static final int COMM_FAILED = 202;
    /**请求发送异常*/
    public static final int COMM_SEND_ERROR = 203;
    /**响应接收异常*/
    public static final int COMM_RECEIVE_ERROR = 204;
    /**e证书未找到*/
    public static final int E_CERT_EMPTY = 205;
    /**s证书未找到*/
    public static final int S_CERT_EMPTY = 206;
    /**下装会话密钥类型不正确*/
    public static final int SESSION_KEY_TYPE_ERROR = 301;
    /**下装会话密钥校验值验证失败*/
    public static final int SESSION_KEY_KCV_ERROR = 302;
    /**
     * 错误代码
     */
    protected int code = 6;
    /**
     * 错误描述
     */
    protected String message;

    /**
     * Code falls back to the field default 6, the same value as HASH_ALGORITHM_ERROR, whenever a
     * constructor does not set it.
     */
    public RKLException() {

    }

    public RKLException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }

    /**
     * The message is kept in its own field as well as passed to Exception, because toJson reads
     * the field.
     */
    public RKLException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public RKLException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public RKLException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Only the cause is passed, so the message field stays null even though getMessage inherited
     * from Exception returns the cause's text.
     */
    public RKLException(Throwable cause) {
        super(cause);
    }

    /**
     * Static helper that builds the same JSON without creating an exception.
     */
    public static String toJson(int code, String message) {
        return GsonUtils.toString(new RKLError(code, message));
    }

    public int getCode() {
        return code;
    }

    public String toJson() {
        return GsonUtils.toString(new RKLError(code, message));
    }
}
