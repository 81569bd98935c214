/*
 * Two deployment modes, DEV and PRO, looked up either by ordinal or by exact name; both lookups
 * return null when nothing matches.
 */
package com.newland.nsdk.plugin.rkl.common;

public enum DeviceType {

    DEV,
    PRO;

    public static DeviceType get(int index) {
        for (DeviceType item : values()) {
            if (item.ordinal() == index) {
                return item;
            }
        }
        return null;
    }

    /**
     * The match is case-sensitive, so "pro" returns null.
     */
    public static DeviceType get(String name) {
        for (DeviceType item : values()) {
            if (item.name().equals(name)) {
                return item;
            }
        }
        return null;
    }

}
