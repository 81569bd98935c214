/*
 * Carries an initiation reply as a mutable bean of five unchecked string fields, each null until
 * its setter runs; the versioned subclasses add their own fields and read these protected ones
 * directly in toString.
 */
package com.newland.rkl.processor.nl.message;

import java.io.Serializable;

public class InitiationResponse extends NLHostResponse implements Serializable {

    protected String STATUS;
    protected String MSG;
    protected String KDH_RN;
    protected String S_CERT;
    protected String S_TOKEN;

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
    }

    public String getMSG() {
        return MSG;
    }

    public void setMSG(String MSG) {
        this.MSG = MSG;
    }

    public String getKDH_RN() {
        return KDH_RN;
    }

    public void setKDH_RN(String KDH_RN) {
        this.KDH_RN = KDH_RN;
    }

    public String getS_CERT() {
        return S_CERT;
    }

    /**
     * Parameter and field differ only in case, so this plain assignment writes the field.
     */
    public void setS_CERT(String s_CERT) {
        S_CERT = s_CERT;
    }

    public String getS_TOKEN() {
        return S_TOKEN;
    }

    public void setS_TOKEN(String s_TOKEN) {
        S_TOKEN = s_TOKEN;
    }

}
