package com.newland.rkl;

/**
 *
 * 密钥灌装监听接口
 */
public interface RKLListener {

    /**
     * 
     * @param status
     *          当前状态 {@link RKLStatus}
     * @param code
     *          见 {@link RKLErrorCode}
     * @param msg
     *          附加信息
     * 
     */
    void onStatusChanged(RKLStatus status, int code, String msg);
}
