/*
 * Holds the four fields of the host's reply to a verification request, exposed only through
 * getters; toString prints them in declared order, and a field never set shows as null.
 */
package com.newland.rkl.processor.nl.message;

/**
 * Verification response shared by V1 and V2.
 */
public class VerificationResponse extends NLHostResponse {

    private String STATUS;
    private String MSG;
    private String KDH_RN;
    private String SIG;

    public String getSTATUS() {
        return STATUS;
    }

    public String getMSG() {
        return MSG;
    }

    public String getKDH_RN() {
        return KDH_RN;
    }

    public String getSIG() {
        return SIG;
    }

    @Override
    public String toString() {
        return String.format("VerificationResponse{" + "STATUS='%s', " + "MSG='%s', " + "KDH_RN='%s', "
                + "SIG='%s'}", STATUS, MSG, KDH_RN, SIG);
    }
}
