/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

/**
 * CLEAR: store a key given in clear; RANDOM_OUT: make a random key and hand it out encrypted;
 * TR31: store a key from a TR-31 block under a KEK.
 */
public enum KeyGenerateMethod {
    CLEAR, RANDOM_OUT, TR31
}
