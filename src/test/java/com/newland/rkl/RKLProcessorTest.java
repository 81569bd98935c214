/*
 * Checks RKLProcessor paths that end before any host is contacted: refusals from setAPI, config
 * errors from start, and the installed-key queries. NAME_ASCENDING puts
 * installedKeysAreNoneBeforeAnyRun before startEndsWithConfigError, so the queries see the
 * processor before start has read anything.
 */
package com.newland.rkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.newland.rkl.api.RKLAPI;
import com.newland.rkl.exception.RKLException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs that need no key host: setAPI's refusals, start's config errors, and the queries before
 * any run. The queries run first (names in order): a read config stays for the JVM's life.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RKLProcessorTest {

    @Test
    public void installedKeysAreNoneBeforeAnyRun() throws Exception {
        // Before any run the count is 0 and the info list is empty, not null.
        assertEquals(0, RKLProcessor.getInstance().getInstalledKeyNum());
        assertTrue(RKLProcessor.getInstance().getInstalledKeyInfo().isEmpty());
    }

    @Test
    public void setApiRefusesNullAndUnsupportedApi() {
        RKLException nullApi = assertThrows(RKLException.class, () -> RKLProcessor.getInstance().setAPI(null));
        assertEquals(RKLErrorCode.ERROR, nullApi.getCode());
        assertEquals(RKLException.RKL_API_NULL, TestRun.inner(nullApi.getMessage()));

        // An anonymous RKLAPI of none of the supported kinds is refused with UNSUPPORTED_RKL_API.
        RKLException unsupported = assertThrows(RKLException.class,
                () -> RKLProcessor.getInstance().setAPI(new RKLAPI() { }));
        assertEquals(RKLErrorCode.ERROR, unsupported.getCode());
        assertEquals(RKLException.UNSUPPORTED_RKL_API, TestRun.inner(unsupported.getMessage()));
    }

    @Test
    public void startEndsWithConfigError() throws Exception {
        // An empty path gives CONFIG_PATH_EMPTY, a missing file CONFIG_READ_ERROR, and a readable
        // file naming protocol XYZ gives UNSUPPORTED_PROTOCOL.
        assertConfigError("", RKLException.CONFIG_PATH_EMPTY);
        assertConfigError("/no/such/rkl.json", RKLException.CONFIG_READ_ERROR);
        assertConfigError(TestRun.config("XYZ", 1, null), RKLException.UNSUPPORTED_PROTOCOL);
    }

    private static void assertConfigError(String path, int inner) throws Exception {
        TestRun run = new TestRun();
        RKLProcessor.getInstance().start(path, run);
        run.awaitEnd();
        // A config error skips STARTED, so ENDED is the only status reported.
        assertEquals("[ENDED]", run.statuses.toString());
        assertEquals(RKLErrorCode.CONFIG_ERROR, run.code);
        assertEquals(inner, TestRun.inner(run.message));
    }
}
