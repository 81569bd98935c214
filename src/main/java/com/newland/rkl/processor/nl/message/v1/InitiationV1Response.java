/*
 * Extends the initiation reply with an int and a string field and renders all seven fields as one
 * line of text.
 */
package com.newland.rkl.processor.nl.message.v1;

import com.newland.rkl.processor.nl.message.InitiationResponse;

public class InitiationV1Response extends InitiationResponse {



    /**
     * Int, so an unset value prints as 0 through %d.
     */
    protected int SK_TYPE;

    protected String E_CERT;


    public int getSK_TYPE() {
        return SK_TYPE;
    }

    public void setSK_TYPE(int SK_TYPE) {
        this.SK_TYPE = SK_TYPE;
    }

    public String getE_CERT() {
        return E_CERT;
    }

    public void setE_CERT(String e_CERT) {
        E_CERT = e_CERT;
    }

    @Override
    public String toString() {
        // Inherited protected fields and this class's own are printed in a fixed order; a null
        // string shows as null inside its quotes, for example MSG='null'.
        return String.format("InitationResponse{"
                        + "STATUS='%s', " + "MSG='%s', " + "KDH_RN='%s', " + "SK_TYPE=%d, "
                        + "S_CERT='%s', " + "E_CERT='%s', " + "S_TOKEN='%s'}",
                STATUS, MSG, KDH_RN, SK_TYPE, S_CERT, E_CERT, S_TOKEN);
    }
}
