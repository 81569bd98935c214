/*
 * Holds the state that RKL processors share: the run status, the caller's listener, the connection
 * config and the device API. end() closes a run by resetting the status, notifying the listener
 * and switching off TaskExecutor, while setApi refuses any change to the API during a run.
 */
package com.newland.rkl.processor;

import android.util.Log;

import com.newland.rkl.RKLListener;
import com.newland.rkl.RKLStatus;
import com.newland.rkl.TaskExecutor;
import com.newland.rkl.api.RKLAPI;
import com.newland.rkl.config.RKLConfig;
import com.newland.rkl.exception.RKLException;

public class ProcessorBase {
    /**
     * Volatile so that a status written by a worker task is seen by threads that call setApi or
     * start. ENDED means idle and ready for a new run.
     */
    protected volatile RKLStatus status = RKLStatus.ENDED;
    protected RKLListener listener;
    protected RKLConfig config;
    protected RKLAPI api;

    protected void end(int errCode, String errMsg) {
        this.status = RKLStatus.ENDED;
        // The listener must already be set before end is called, since it is used here without a
        // null check.
        listener.onStatusChanged(RKLStatus.ENDED, errCode, errMsg);

        TaskExecutor.setEnabled(false);
    }

    public void setApi(RKLAPI api) throws RKLException {
        if (api != null) {
            // The API can only be swapped while idle, so a running chain keeps the API it started
            // with.
            if (status == RKLStatus.ENDED) {
                this.api = api;
            } else {
                throw new RKLException(RKLException.BUSY,
                        "RKL process is already started, not allowed to set RKL API.");
            }

        } else {
            throw new RKLException(RKLException.RKL_API_NULL, "RKL API is null.");
        }
    }

    public String getBaseUrl() {
        String baseUrl = String.format("https://%s:%d/", config.getURL(), config.getPORT());
        Log.d("ProcessorBase", String.format("RKL base url: %s", baseUrl));
        return baseUrl;
    }
}
