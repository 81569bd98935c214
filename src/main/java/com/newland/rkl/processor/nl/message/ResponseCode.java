package com.newland.rkl.processor.nl.message;

/**
 * 平台应答状态码
 */
public enum ResponseCode {
    /**
     * 成功
     */
    SERVER_OK("00"),
    /**
     * The host has more keys: request another batch.
     */
    SERVER_ERR_01("01"),
    /**
     * The code reported for a STATUS that is not a number.
     */
    SERVER_ERR_99("99");

    private String value;

    ResponseCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
