/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

/**
 * The NIST curves, with their JCA names.
 */
public enum ECCType {
    P_256("secp256r1"), P_384("secp384r1"), P_521("secp521r1");

    private final String curveName;

    ECCType(String curveName) {
        this.curveName = curveName;
    }

    public String getCurveName() {
        return curveName;
    }
}
