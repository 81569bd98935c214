/*
 * Contract shared by the v1 and v2 host communicators: init prepares the HTTP client from a base
 * URL and certificate, and the three request methods report their outcome through a listener
 * rather than by return value.
 */
package com.newland.rkl.communicator.nl;

import com.newland.rkl.exception.RKLException;
import com.newland.rkl.processor.nl.message.InitiationRequest;
import com.newland.rkl.processor.nl.message.KeyRequest;
import com.newland.rkl.processor.nl.message.VerificationRequest;

public interface INewlandHostCommunicator {

    public void init(String baseUrl, String cert) throws RKLException ;

    public void initRKL(InitiationRequest request, NewlandCommunicatorListener communicatorListener);

    public void requestKey(KeyRequest request, NewlandCommunicatorListener communicatorListener);

    public void verifyResult(VerificationRequest request, NewlandCommunicatorListener communicatorListener);

}
