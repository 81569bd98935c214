/*
 * Callback pair for one host call: either a decoded response, or an error code with text.
 */
package com.newland.rkl.communicator.nl;

import com.newland.rkl.processor.nl.message.NLHostResponse;

public interface NewlandCommunicatorListener {

    public void onReceive(NLHostResponse response);

    public void onError(int state, String reason);
}
