package com.newland.rkl.api;

/**
 * Interface for RKL provided operations by different devices
 */
public interface RKLAPI {

}
