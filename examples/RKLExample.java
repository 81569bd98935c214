/*
 * Runs one Robolectric test that loads the same three keys over three protocols in turn, against
 * local hosts and a software device. For each protocol it writes a temporary JSON config holding
 * that protocol and its host port, gives the shared RKLProcessor the matching API, and starts it
 * with a listener that prints each status and keeps the last one. The main looper is then idled
 * until ENDED arrives or 60 seconds pass, and the installed key count and key info are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.newland.nsdk.core.device.SoftwareDevice;
import com.newland.nsdk.plugin.rkl.internal.InternalFutureXRKLAPI;
import com.newland.nsdk.plugin.rkl.internal.InternalRKLAPI;
import com.newland.nsdk.plugin.rkl.internal.InternalRKLAPIV2;
import com.newland.rkl.RKLProcessor;
import com.newland.rkl.RKLStatus;
import com.newland.rkl.api.RKLAPI;
import com.newland.rkl.hosts.FutureXHost;
import com.newland.rkl.hosts.HostKey;
import com.newland.rkl.hosts.KeyHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Loads keys with the library as a terminal app does, over NLRKI, NLRKIV2 and FUTUREX, against
 * the stand-in hosts and device on this machine; Robolectric is the Android host.
 * Run: mvn -q test -Dtest=RKLExample
 */
@RunWith(RobolectricTestRunner.class)
public class RKLExample {

    @Test
    public void loadKeys() throws Exception {
        List<HostKey> keys = Arrays.asList(
                new HostKey("PIN", "B0080P0TE00E0000A1A1A1A1A1A1A1A1", 10, 0, 1, "1A2B3C"),
                new HostKey("MAC", "B0080M3TE00E0000B2B2B2B2B2B2B2B2", 11, 0, 2, "4D5E6F"),
                new HostKey("DATA", "D0112D0AE00E0000C3C3C3C3C3C3C3C3", 12, 1, 3, "7A8B9C"));
        Context context = RuntimeEnvironment.getApplication();
        try (KeyHost keyHost = new KeyHost(keys); FutureXHost futureXHost = new FutureXHost(keys)) {
            // The terminal: serial number, and its auth cert at index 4 (the config's KRD_AUTH_ID).
            SoftwareDevice device = new SoftwareDevice("NL0123456789AB", 4);
            load(new InternalRKLAPI(context, device), config("NLRKI", keyHost.port()));
            load(new InternalRKLAPIV2(context, device), config("NLRKIV2", keyHost.port()));
            load(new InternalFutureXRKLAPI(context, device), config("FUTUREX", futureXHost.tcpPort()));
        }
    }

    private static void load(RKLAPI api, String configPath) throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // record the latest status.
        RKLStatus[] last = new RKLStatus[1];
        RKLProcessor processor = RKLProcessor.getInstance();
        processor.setAPI(api);
        processor.start(configPath, (status, code, msg) -> {
            System.out.printf("%s %d %s%n", status, code, msg);
            last[0] = status;
        });
        long deadline = System.currentTimeMillis() + 60000;
        while (last[0] != RKLStatus.ENDED && System.currentTimeMillis() < deadline) {
            // Under Robolectric, work posted to the main looper runs only when the looper is
            // idled, so without this the listener might never see ENDED; reaching the deadline
            // ends the wait without failing the test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.printf("installed keys: %d %s%n%n", processor.getInstalledKeyNum(), processor.getInstalledKeyInfo());
    }

    private static String config(String protocol, int port) throws Exception {
        File file = File.createTempFile("rkl-example", ".json");
        file.deleteOnExit();
        // Only the protocol and port vary between runs; for example, config("FUTUREX", 9000)
        // writes "PROTOCAL_TYPE": "FUTUREX" and ends the JSON with "PORT": 9000.
        Files.write(file.toPath(), String.format("{\"VERSION\": \"1.0\", \"PROTOCAL_TYPE\": \"%s\", "
                + "\"MAX_KEYNUM_PERTIME\": 2, \"SESSION_KEY_ID\": 1, \"KDH_AUTH_ID\": 2, \"KDH_ENC_ID\": 3, "
                + "\"KRD_AUTH_ID\": 4, \"URL\": \"127.0.0.1\", \"PORT\": %d}", protocol, port).getBytes());
        return file.getPath();
    }
}
