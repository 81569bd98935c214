/*
 * Extends the initiation reply with two string fields, instead of the v1 variant's int and extra
 * string, and renders them with the inherited fields as one line.
 */
package com.newland.rkl.processor.nl.message.v2;

import com.newland.rkl.processor.nl.message.InitiationResponse;

public class InitiationV2Response extends InitiationResponse{

    /**
     * Private and unchecked, so both stay null until set.
     */
    private String CURVE_TYPE;
    private String DH_DERIVE_KEY_ALG;

    public String getCURVE_TYPE() {
        return CURVE_TYPE;
    }

    public void setCURVE_TYPE(String CURVE_TYPE) {
        this.CURVE_TYPE = CURVE_TYPE;
    }

    public String getDH_DERIVE_KEY_ALG() {
        return DH_DERIVE_KEY_ALG;
    }

    public void setDH_DERIVE_KEY_ALG(String DH_DERIVE_KEY_ALG) {
        this.DH_DERIVE_KEY_ALG = DH_DERIVE_KEY_ALG;
    }

    @Override
    public String toString() {
        // Every placeholder is %s, so null fields print as null rather than failing; the inherited
        // values come straight from the protected members of InitiationResponse.
        return String.format("InitationResponse{" + "STATUS='%s', " + "MSG='%s', " + "KDH_RN='%s', "
                + "S_CERT='%s', " + "CURVE_TYPE='%s', " + "DH_DERIVE_KEY_ALG='%s', "
                + "S_TOKEN='%s'}", STATUS, MSG, KDH_RN, S_CERT, CURVE_TYPE, DH_DERIVE_KEY_ALG,
                S_TOKEN);
    }
}
