package com.newland.rkl;

/**
 * RKL状态
 */
public enum RKLStatus {
    /**
     * 密钥灌装开始
     */
    STARTED,
    /**
     * 密钥灌装过程中连接密钥云服务
     */
    CONNECTED,
    /**
     * 密钥灌装
     */
    LOADING_IN_PROGRESS,
    /**
     * 密钥灌装结束
     */
    ENDED
}
