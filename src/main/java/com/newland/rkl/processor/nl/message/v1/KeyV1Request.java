/*
 * Adds two int fields and a string to the common key request and renders all seven fields as one
 * line of text.
 */
package com.newland.rkl.processor.nl.message.v1;

import com.newland.rkl.processor.nl.message.KeyRequest;

public class KeyV1Request extends KeyRequest {
    /**
     * Private, so only this class's accessors and toString reach these; the two ints default to 0.
     */
    private int SK_TYPE;
    private String SK;
    private int PAD;

    public int getSK_TYPE() {
        return SK_TYPE;
    }

    public void setSK_TYPE(int SK_TYPE) {
        this.SK_TYPE = SK_TYPE;
    }

    public String getSK() {
        return SK;
    }

    public void setSK(String SK) {
        this.SK = SK;
    }

    public int getPAD() {
        return PAD;
    }

    public void setPAD(int PAD) {
        this.PAD = PAD;
    }

    @Override
    public String toString() {
        // %d works here only because MAX_KN, SK_TYPE and PAD are ints; SK is printed without
        // quotes, unlike the other strings.
        return String.format("KeyRequest{" + "MAX_KN='%d', " + "KRD_RN='%s', " + "SK_TYPE='%d', "
                + "SK=%s, " + "PAD=%d, " + "SIG='%s', " + "S_TOKEN='%s'}", MAX_KN, KRD_RN, SK_TYPE,
                SK, PAD, SIG, S_TOKEN);
    }
}
