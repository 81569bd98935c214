/*
 * Common contract for host channels: init sets host, port and SSL settings, then pedi, pedk and
 * pedv each send one request text and answer through a listener.
 */
package com.newland.rkl.communicator.futurex;

import com.newland.rkl.exception.RKLException;
import com.newland.rkl.utils.ssl.SSLConfig;

public interface IFutureXHostCommunicator {

    void init(String url, int port, SSLConfig config) throws RKLException;

    void pedi(String initRequest, FutureXCommunicatorListener listener);

    void pedk(String keyRequest, FutureXCommunicatorListener listener);

    void pedv(String verifyRequest, FutureXCommunicatorListener listener);

    void release();
}
