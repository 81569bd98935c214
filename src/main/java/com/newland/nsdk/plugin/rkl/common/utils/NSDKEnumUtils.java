/*
 * Maps integer codes to KeyType and KeyUsage constants by comparing each constant's getCode(), not
 * its ordinal. The first match wins, and an unknown code yields null.
 */
package com.newland.nsdk.plugin.rkl.common.utils;

import com.newland.nsdk.core.api.common.keymanager.KeyType;
import com.newland.nsdk.core.api.common.keymanager.KeyUsage;

public class NSDKEnumUtils {

    public static KeyUsage getKeyUsage(int index) {
        for (KeyUsage item : KeyUsage.values()) {
            if (item.getCode() == index) {
                return item;
            }
        }
        return null;
    }

    public static KeyType getKeyType(int index) {
        for (KeyType item : KeyType.values()) {
            if (item.getCode() == index) {
                return item;
            }
        }
        return null;
    }
}
