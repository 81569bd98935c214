/*
 * Receives one host reply: either its raw text, or an error code and message.
 */
package com.newland.rkl.communicator.futurex;

public interface FutureXCommunicatorListener {

    void onReceive(String jsonData);

    void onError(int code, String errMsg);
}
