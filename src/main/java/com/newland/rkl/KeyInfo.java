/*
 * Plain holder for one installed key's index, type, usage and check value, with no validation in
 * the setters.
 */
package com.newland.rkl;

/**
 * 已安装的密钥信息
 *
 */
public class KeyInfo {
    int index;
    int type;
    int usage;
    String kcv;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getKcv() {
        return kcv;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    @Override
    public String toString() {
        // Index and usage are quoted but type is not: index 1, type 2, usage 3, kcv AB12 gives
        // {"index":"1","type":2,"usage":"3","kcv":"AB12"}, and a null kcv prints as "null".
        return String.format("{\"index\":\"%d\",\"type\":%d,\"usage\":\"%d\",\"kcv\":\"%s\"}", index, type, usage, kcv);
    }
}
