/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal.crypto;

import com.newland.nsdk.core.api.external.crypto.ExtCrypto;

/**
 * The terminal's crypto module: the same calls as the external one.
 */
public interface Crypto extends ExtCrypto {
}
