package com.newland.rkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newland.rkl.api.RKLAPI;
import com.newland.rkl.hosts.HostKey;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One run of RKLProcessor as a caller makes it: it hears each status change and waits for ENDED,
 * idling the main looper on which Retrofit calls back.
 */
public class TestRun implements RKLListener {
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    public volatile int code = -1;
    public volatile String message;

    /**
     * A config file with the ids the tests' device uses (its auth cert at index 4).
     */
    public static String config(String protocol, int port, String locationType) throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("VERSION", "1.0");
        config.addProperty("PROTOCAL_TYPE", protocol);
        config.addProperty("LOCATION_TYPE", locationType);
        config.addProperty("MAX_KEYNUM_PERTIME", 2);
        config.addProperty("SESSION_KEY_ID", 1);
        config.addProperty("KDH_AUTH_ID", 2);
        config.addProperty("KDH_ENC_ID", 3);
        config.addProperty("KRD_AUTH_ID", 4);
        config.addProperty("URL", "127.0.0.1");
        config.addProperty("PORT", port);
        File file = File.createTempFile("rkl", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.toString().getBytes());
        return file.getPath();
    }

    /**
     * The detailErrorCode of an error JSON.
     */
    public static int inner(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("detailErrorCode").getAsInt();
    }

    public static TestRun run(RKLAPI api, String configPath) throws Exception {
        RKLProcessor.getInstance().setAPI(api);
        TestRun run = new TestRun();
        RKLProcessor.getInstance().start(configPath, run);
        return run.awaitEnd();
    }

    /**
     * Starts a run and at once a second one, which is refused with BUSY; returns the first, ended.
     */
    public static TestRun runStartedTwice(RKLAPI api, String configPath) throws Exception {
        RKLProcessor.getInstance().setAPI(api);
        TestRun first = new TestRun();
        TestRun second = new TestRun();
        RKLProcessor.getInstance().start(configPath, first);
        RKLProcessor.getInstance().start(configPath, second);
        assertEquals(RKLErrorCode.BUSY, second.code);
        return first.awaitEnd();
    }

    /**
     * Waits past the FutureX TCP reply deadline of 60 s.
     */
    public TestRun awaitEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 90000;
        while (code < 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no ENDED within 90 s: " + statuses, code >= 0);
        return this;
    }

    /**
     * The run ended with code 0 and the processor reports the host's keys as installed.
     */
    public void assertLoaded(List<HostKey> hostKeys) throws Exception {
        assertEquals(message, RKLErrorCode.SUCCESS, code);
        assertEquals("[STARTED, CONNECTED, LOADING_IN_PROGRESS, ENDED]", statuses.toString());
        assertEquals(hostKeys.size(), RKLProcessor.getInstance().getInstalledKeyNum());
        List<KeyInfo> keys = RKLProcessor.getInstance().getInstalledKeyInfo();
        for (int i = 0; i < hostKeys.size(); i++) {
            assertEquals(hostKeys.get(i).index, keys.get(i).getIndex());
            assertEquals(hostKeys.get(i).type, keys.get(i).getType());
            assertEquals(hostKeys.get(i).usage, keys.get(i).getUsage());
            assertEquals(hostKeys.get(i).kcv, keys.get(i).getKcv());
        }
    }

    @Override
    public void onStatusChanged(RKLStatus status, int code, String msg) {
        statuses.add(status.name());
        if (status == RKLStatus.ENDED) {
            message = msg;
            this.code = code;
        }
    }
}
