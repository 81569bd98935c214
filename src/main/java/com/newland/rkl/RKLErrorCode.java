package com.newland.rkl;

/**
 * RKL返回错误码
 * @see RKLListener#onStatusChanged(RKLStatus, int, String)
 */
public class RKLErrorCode {
    /**
     * 操作成功
     */
    public final static int SUCCESS = 0;
    /**
     * 忙
     */
    public final static int BUSY = 1;
    /**
     * RKL参数配置错误
     */
    public final static int CONFIG_ERROR = 2;
    /**
     * 与密钥云握手失败
     */
    public final static int HANDSHAKE_ERROR = 3;
    /**
     * 发送数据到终端失败
     */
    public final static int COMM_SEND_ERROR = 4;
    /**
     * 终端返回数据错误
     */
    public final static int COMM_RECEIVE_ERROR = 5;
    /**
     * 错误，其它错误
     */
    public final static int ERROR = 6;
}
