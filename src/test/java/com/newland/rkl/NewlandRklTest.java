/*
 * Runs NLRKI and NLRKIV2 loading end to end through the internal, external and V2 APIs against a
 * KeyHost holding three keys. Each test checks what the processor installed and what the host
 * received. Each test gets a fresh KeyHost and SoftwareDevice. The host records the initiation and
 * verification requests it parsed and has flags that switch on failure paths. The location test
 * drives Robolectric shadows of the location and telephony services to fill LOCATION. The failure
 * tests check that the installed key count falls back to 0 and how the ENDED JSON classes each
 * error.
 */
package com.newland.rkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.device.SoftwareDevice;
import com.newland.nsdk.plugin.rkl.common.DeviceType;
import com.newland.nsdk.plugin.rkl.external.ExternalRKLAPI;
import com.newland.nsdk.plugin.rkl.internal.InternalRKLAPI;
import com.newland.nsdk.plugin.rkl.internal.InternalRKLAPIV2;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.hosts.HostKey;
import com.newland.rkl.hosts.KeyHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * NLRKI and NLRKIV2 loading against the stand-in key host, with the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class NewlandRklTest {
    /**
     * Three keys, so with MAX_KEYNUM_PERTIME 2 the host hands them out in two batches.
     */
    private static final List<HostKey> KEYS = Arrays.asList(
            new HostKey("PIN", "B0080P0TE00E0000A1A1A1A1A1A1A1A1", 10, 0, 1, "1A2B3C"),
            new HostKey("MAC", "B0080M3TE00E0000B2B2B2B2B2B2B2B2", 11, 0, 2, "4D5E6F"),
            new HostKey("DATA", "D0112D0AE00E0000C3C3C3C3C3C3C3C3", 12, 1, 3, "7A8B9C"));

    private final Application context = RuntimeEnvironment.getApplication();
    private KeyHost host;
    private SoftwareDevice device;

    @Before
    public void setUp() throws Exception {
        host = new KeyHost(KEYS);
        // The 4 matches KRD_AUTH_ID in TestRun.config, the device's auth cert index.
        device = new SoftwareDevice("NL0123456789AB", 4);
    }

    @After
    public void tearDown() {
        // Frees the host's port after every test, including ones that fail their asserts.
        host.close();
    }

    @Test
    public void nlrkiLoadsKeysThroughInternalApi() throws Exception {
        TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", host.port(), null))
                .assertLoaded(KEYS);
        // The internal API sends the device's full serial as SN.
        assertEquals("NL0123456789AB", host.initiation.get("SN").getAsString());
    }

    @Test
    public void nlrkiLoadsKeysThroughExternalApi() throws Exception {
        TestRun.run(new ExternalRKLAPI(context, device, DeviceType.DEV),
                TestRun.config("NLRKI", host.port(), null)).assertLoaded(KEYS);
        // The external API sends the serial without its last two characters: NL0123456789AB
        // arrives as NL0123456789.
        assertEquals("NL0123456789", host.initiation.get("SN").getAsString());
    }

    @Test
    public void nlrkiV2LoadsKeysInTwoBatches() throws Exception {
        // assertLoaded checks all three keys in host order, so a load split into batches must
        // still install them in that order.
        TestRun.run(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), null))
                .assertLoaded(KEYS);
    }

    @Test
    public void locationReachesHostInInitiation() throws Exception {
        // Both location permissions are granted so the GPS fix can be read.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(121.4737);
        location.setLatitude(31.2304);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled and holds a last-known fix, so the run has a single provider to read
        // from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", host.port(), "GPS"));
        // GPS gives L_TYPE 1 and longitude before latitude to five decimals: 121.4737 becomes
        // 121.47370.
        assertEquals(1, host.initiation.get("L_TYPE").getAsInt());
        assertEquals("121.47370,31.23040", host.initiation.get("LOCATION").getAsString());

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Operator 46001 reaches the host as 460 and 1.
        shadowOf(telephony).setNetworkOperator("46001");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 22136);
        shadowOf(telephony).setCellLocation(cell);

        TestRun.run(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), "CELL_LOCATION"));
        // The cell case gives L_TYPE 0, and LOCATION joins the operator parts with LAC 4660 and
        // CID 22136.
        assertEquals(0, host.initiation.get("L_TYPE").getAsInt());
        assertEquals("460,1,4660,22136", host.initiation.get("LOCATION").getAsString());

        // Without fine location the cell is not read.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestRun.run(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), "CELL_LOCATION"));
        // The operator parts are still sent, but LAC and CID fall to 0.
        assertEquals("460,1,0,0", host.initiation.get("LOCATION").getAsString());
    }

    @Test
    public void secondStartWhileRunningIsRefusedAndFirstRunFinishes() throws Exception {
        // Each protocol must turn away a concurrent start and still finish its first run; the V2
        // run reuses the same host after the NLRKI run has ended.
        TestRun.runStartedTwice(new InternalRKLAPI(context, device), TestRun.config("NLRKI", host.port(), null))
                .assertLoaded(KEYS);
        TestRun.runStartedTwice(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), null))
                .assertLoaded(KEYS);
    }

    @Test
    public void hostWhoseCertNamesAnotherHostIsRefused() throws Exception {
        // This host presents a cert under the name device, which the client refuses during TLS, so
        // no initiation reaches it and it stays null.
        KeyHost other = new KeyHost(KEYS, "device");
        TestRun run;
        try {
            run = TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", other.port(), null));
        } finally {
            other.close();
        }
        assertEquals(RKLErrorCode.ERROR, run.code);
        assertNull(other.initiation);
    }

    @Test
    public void hostSignatureThatDoesNotVerifyEndsTheRun() throws Exception {
        // sCert is swapped for the device's own certificate, so the host's signature does not
        // verify under it and V2 ends with SIGN_DATA_VERIFY_ERROR.
        host.sCert = new String(SoftwareDevice.readPki("device.crt"));
        TestRun run = TestRun.run(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        assertEquals(RKLException.SIGN_DATA_VERIFY_ERROR, TestRun.inner(run.message));
    }

    @Test
    public void verificationSignatureThatDoesNotVerifyRollsBackLoadedKeys() throws Exception {
        // The bad signature comes with the verification reply, after keys were written, so an
        // installed count of 0 shows they were rolled back, first for V2 and then for NLRKI.
        host.badVerificationSignature = true;
        TestRun run = TestRun.run(new InternalRKLAPIV2(context, device), TestRun.config("NLRKIV2", host.port(), null));
        assertEquals(RKLException.SIGN_DATA_VERIFY_ERROR, TestRun.inner(run.message));
        assertEquals(0, RKLProcessor.getInstance().getInstalledKeyNum());

        run = TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", host.port(), null));
        assertEquals(RKLException.SIGN_DATA_VERIFY_ERROR, TestRun.inner(run.message));
        assertEquals(0, RKLProcessor.getInstance().getInstalledKeyNum());
    }

    @Test
    public void commitThatFailsEndsWithDeviceError() throws Exception {
        SoftwareDevice failing = new SoftwareDevice("NL0123456789AB", 4) {
            @Override
            public void commitAtomic(boolean commit) throws NSDKException {
                if (commit) {
                    throw new NSDKException(-1, "Commit failed.");
                }
                super.commitAtomic(commit);
            }
        };
        TestRun run = TestRun.run(new InternalRKLAPI(context, failing), TestRun.config("NLRKI", host.port(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        // For both protocols a commit failure is classed DEVICE in the error JSON.
        assertEquals("DEVICE", JsonParser.parseString(run.message).getAsJsonObject().get("errorType").getAsString());

        run = TestRun.run(new InternalRKLAPIV2(context, failing), TestRun.config("NLRKIV2", host.port(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        assertEquals("DEVICE", JsonParser.parseString(run.message).getAsJsonObject().get("errorType").getAsString());
    }

    @Test
    public void refusedKeyIsReportedAndRollsBackTheBatch() throws Exception {
        // The second key, ODD, is one the device refuses, while the first one loads.
        KeyHost refusing = new KeyHost(Arrays.asList(KEYS.get(0),
                new HostKey("ODD", "B0080X9TE00E0000D4D4D4D4D4D4D4D4", 13, 0, 99, "ABCDEF")));
        try {
            TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", refusing.port(), null));
        } finally {
            refusing.close();
        }
        // The verification request reports result 0 for the loaded key and -1 for the refused one,
        // yet nothing stays installed, so the whole batch was rolled back.
        JsonArray results = refusing.verification.getAsJsonArray("RESULT");
        assertEquals(0, results.get(0).getAsJsonObject().get("result").getAsInt());
        assertEquals(-1, results.get(1).getAsJsonObject().get("result").getAsInt());
        assertEquals(0, RKLProcessor.getInstance().getInstalledKeyNum());
    }

    @Test
    public void hostStatusOtherThanOkEndsWithServerError() throws Exception {
        // expireTokens makes the host reject the token; the run ends with errorType SERVER,
        // detailErrorCode 3 and the host's text as message.
        host.expireTokens = true;
        TestRun run = TestRun.run(new InternalRKLAPI(context, device), TestRun.config("NLRKI", host.port(), null));
        assertEquals(RKLErrorCode.ERROR, run.code);
        assertEquals("SERVER", JsonParser.parseString(run.message).getAsJsonObject().get("errorType").getAsString());
        assertEquals(3, TestRun.inner(run.message));
        assertEquals("S_TOKEN is invalid or expired.",
                JsonParser.parseString(run.message).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void setApiWhileRunningIsRefused() throws Exception {
        // A one-element array lets the anonymous listener store the exception, since a captured
        // local must be effectively final.
        RKLException[] refused = new RKLException[1];
        TestRun run = new TestRun() {
            @Override
            public void onStatusChanged(RKLStatus status, int code, String msg) {
                if (status == RKLStatus.STARTED) {
                    try {
                        // setAPI is called from inside the STARTED callback, while the run holds
                        // the processor, and must throw BUSY instead of swapping the API mid-run.
                        RKLProcessor.getInstance().setAPI(new InternalRKLAPI(context, device));
                    } catch (RKLException e) {
                        refused[0] = e;
                    }
                }
                // super still records the status and the ENDED result that awaitEnd waits for.
                super.onStatusChanged(status, code, msg);
            }
        };
        // TestRun.run is bypassed so this listener can be used, so the API has to be set here
        // first.
        RKLProcessor.getInstance().setAPI(new InternalRKLAPI(context, device));
        RKLProcessor.getInstance().start(TestRun.config("NLRKI", host.port(), null), run);
        // The refused setAPI must not disturb the run, which still ends with SUCCESS.
        assertEquals(RKLErrorCode.SUCCESS, run.awaitEnd().code);
        assertNotNull(refused[0]);
        assertEquals(RKLErrorCode.ERROR, refused[0].getCode());
        assertEquals(RKLException.BUSY, TestRun.inner(refused[0].getMessage()));
    }
}
