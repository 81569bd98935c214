/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.crypto;

/**
 * RSA padding: PKCS#1 v1.5 (signatures), v2.1 (OAEP encryption).
 */
public enum AsymEncodingMode {
    PKCS_V15, PKCS_V21
}
