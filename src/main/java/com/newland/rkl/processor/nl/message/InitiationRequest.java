/*
 * Holds the five initiation fields, written only through setters and exposed only by toString, so
 * serialization or toString is the sole way to read them.
 */
package com.newland.rkl.processor.nl.message;

import java.io.Serializable;

/**
 * Initiation request shared by V1 and V2. L_TYPE reads 0 until set.
 */
public class InitiationRequest implements Serializable {

    private String VER;
    private String SN;
    private String S_CERT;
    /**
     * Carries a LocationType code, or 0 with an empty LOCATION when no location source is
     * configured.
     */
    private int L_TYPE;
    private String LOCATION;

    public void setVER(String VER) {
        this.VER = VER;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public void setS_CERT(String s_CERT) {
        S_CERT = s_CERT;
    }

    public void setL_TYPE(int l_TYPE) {
        L_TYPE = l_TYPE;
    }

    public void setLOCATION(String LOCATION) {
        this.LOCATION = LOCATION;
    }

    @Override
    public String toString() {
        // A null string field prints as null inside the quotes.
        return String.format("InitiationRequest{" + "VER='%s', " + "SN='%s', " + "S_CERT='%s', "
                + "L_TYPE=%d, " + "LOCATION='%s'}", VER, SN, S_CERT, L_TYPE, LOCATION);
    }
}
