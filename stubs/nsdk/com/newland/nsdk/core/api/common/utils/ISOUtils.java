/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.utils;

import java.util.HexFormat;

public class ISOUtils {

    /**
     * Upper-case hex of the bytes; null gives "".
     */
    public static String hexString(byte[] bytes) {
        return bytes == null ? "" : HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
