/*
 * Lists the communication protocols, each carrying its own name as a string code.
 */
package com.newland.rkl.config;

/**
 * 通信协议<br>
 */
public enum ProtocolType {

    NLRKI("NLRKI"), NLRKIV2("NLRKIV2"), FUTUREX("FUTUREX");

    private String code;

    ProtocolType(String value) {
        code = value;
    }

    public String getCode() {
        return this.code;
    }
}
