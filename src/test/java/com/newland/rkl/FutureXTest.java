/*
 * Drives complete FUTUREX loading runs through TestRun against a FutureXHost on loopback that
 * serves two keys over TLS TCP and over HTTPS. Each test gets a fresh host and SoftwareDevice. The
 * host's flags and a second KeyHost set up the failure cases, and each outcome is checked as the
 * ENDED code plus the detailErrorCode taken from the error JSON.
 */
package com.newland.rkl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newland.nsdk.core.device.SoftwareDevice;
import com.newland.nsdk.plugin.rkl.common.DeviceType;
import com.newland.nsdk.plugin.rkl.external.ExternalFutureXRKLAPI;
import com.newland.nsdk.plugin.rkl.internal.InternalFutureXRKLAPI;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.communicator.futurex.https.FutureXHttpsCommunicator;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.hosts.FutureXHost;
import com.newland.rkl.hosts.HostKey;
import com.newland.rkl.hosts.KeyHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * FutureX loading against the stand-in FutureX host, over two-way TLS TCP and over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class FutureXTest {
    /**
     * assertLoaded compares the processor's installed list against these keys, and the host
     * answers PEDV with OK only for exactly these KCVs joined by commas.
     */
    private static final List<HostKey> KEYS = Arrays.asList(
            new HostKey("TMK", null, 20, 0, 0, "11AA22"),
            new HostKey("PIN", null, 21, 1, 1, "33BB44"));

    private final Application context = RuntimeEnvironment.getApplication();
    private FutureXHost host;
    private SoftwareDevice device;

    @Before
    public void setUp() throws Exception {
        host = new FutureXHost(KEYS);
        // The 4 matches KRD_AUTH_ID in TestRun.config, the device's auth cert index.
        device = new SoftwareDevice("NL0123456789AB", 4);
    }

    @After
    public void tearDown() throws Exception {
        // Closes both the TLS socket and the HTTPS server so their ports do not outlive the test.
        host.close();
    }

    @Test
    public void tcpLoadsKeysThroughInternalApi() throws Exception {
        TestRun.run(new InternalFutureXRKLAPI(context, device),
                TestRun.config("FUTUREX", host.tcpPort(), null)).assertLoaded(KEYS);
    }

    @Test
    public void tcpLoadsKeysThroughExternalApi() throws Exception {
        TestRun.run(new ExternalFutureXRKLAPI(context, device, DeviceType.DEV),
                TestRun.config("FUTUREX", host.tcpPort(), null)).assertLoaded(KEYS);
    }

    @Test
    public void httpsLoadsKeysThroughHttpsCommunicator() throws Exception {
        // The communicator is a singleton, so the id set here stays set for later users in the
        // JVM; the host records the last path segment, checked below.
        FutureXHttpsCommunicator.getInstance().setServiceId("terminal-7");
        // Overriding getHostCommunicator routes this run through the HTTPS communicator.
        ExternalFutureXRKLAPI api = new ExternalFutureXRKLAPI(context, device, DeviceType.DEV) {
            @Override
            public IFutureXHostCommunicator getHostCommunicator() {
                return FutureXHttpsCommunicator.getInstance();
            }
        };
        TestRun.run(api, TestRun.config("FUTUREX", host.httpsPort(), null)).assertLoaded(KEYS);
        assertEquals("terminal-7", host.serviceId);

        // A host that serves no FutureX paths answers 404.
        KeyHost other = new KeyHost(KEYS);
        TestRun run;
        // The KeyHost is closed even if the run throws.
        try {
            run = TestRun.run(api, TestRun.config("FUTUREX", other.port(), null));
        } finally {
            other.close();
        }
        assertEquals(RKLErrorCode.ERROR, run.code);
        // On that 404 the run ends with the generic ERROR code and COMM_FAILED as the detail.
        assertEquals(RKLException.COMM_FAILED, TestRun.inner(run.message));
    }

    @Test
    public void secondStartWhileRunningIsRefusedAndFirstRunFinishes() throws Exception {
        TestRun.runStartedTwice(new InternalFutureXRKLAPI(context, device),
                TestRun.config("FUTUREX", host.tcpPort(), null)).assertLoaded(KEYS);
    }

    @Test
    public void tcpHostThatNeverAnswersEndsAfterTheDeadline() throws Exception {
        // With silent set, the TCP host reads each line and never replies, so the run waits out
        // the 60 s reply deadline that awaitEnd allows 90 s for.
        host.silent = true;
        TestRun run = TestRun.run(new InternalFutureXRKLAPI(context, device),
                TestRun.config("FUTUREX", host.tcpPort(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        assertEquals(RKLException.COMM_RECEIVE_ERROR, TestRun.inner(run.message));
    }

    @Test
    public void hostRefusingVerificationEndsWithDeviceError() throws Exception {
        // PEDV is then answered FAIL even when the KCVs match, so the keys are delivered but
        // verification is refused.
        host.failVerification = true;
        TestRun run = TestRun.run(new InternalFutureXRKLAPI(context, device),
                TestRun.config("FUTUREX", host.tcpPort(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        JsonObject error = JsonParser.parseString(run.message).getAsJsonObject();
        assertEquals("DEVICE", error.get("errorType").getAsString());
        assertEquals("NSDK", error.get("sdk").getAsString());
    }

    @Test
    public void noHostListeningEndsWithHandshakeError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a free port with nothing listening,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        TestRun run = TestRun.run(new InternalFutureXRKLAPI(context, device), TestRun.config("FUTUREX", port, null));
        // A refused connection gives HANDSHAKE_ERROR both as the top-level code and as the detail.
        assertEquals(RKLErrorCode.HANDSHAKE_ERROR, run.code);
        assertEquals(RKLException.HANDSHAKE_ERROR, TestRun.inner(run.message));
    }
}
