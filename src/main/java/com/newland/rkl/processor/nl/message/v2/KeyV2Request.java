/*
 * Extends the common key request with three string fields and lists them, together with the
 * inherited MAX_KN, KRD_RN, SIG and S_TOKEN, as one line of text.
 */
package com.newland.rkl.processor.nl.message.v2;

import com.newland.rkl.processor.nl.message.KeyRequest;

public class KeyV2Request extends KeyRequest{
    /**
     * Plain strings with no format check, so whatever a caller sets is stored and printed as is.
     */
    private String CURVE_TYPE;
    private String DH_KRD_PUB_KEY;
    private String DH_DERIVE_KEY_ALG;

    public String getCURVE_TYPE() {
        return CURVE_TYPE;
    }

    public void setCURVE_TYPE(String CURVE_TYPE) {
        this.CURVE_TYPE = CURVE_TYPE;
    }

    public String getDH_KRD_PUB_KEY() {
        return DH_KRD_PUB_KEY;
    }

    public void setDH_KRD_PUB_KEY(String DH_KRD_PUB_KEY) {
        this.DH_KRD_PUB_KEY = DH_KRD_PUB_KEY;
    }

    public String getDH_DERIVE_KEY_ALG() {
        return DH_DERIVE_KEY_ALG;
    }

    public void setDH_DERIVE_KEY_ALG(String DH_DERIVE_KEY_ALG) {
        this.DH_DERIVE_KEY_ALG = DH_DERIVE_KEY_ALG;
    }

    @Override
    public String toString() {
        // Output order is MAX_KN, KRD_RN, this class's three fields, then SIG and S_TOKEN; MAX_KN
        // uses %d because it is an int, so an unset request prints MAX_KN='0' and
        // CURVE_TYPE='null'.
        return String.format("KeyRequest{" + "MAX_KN='%d', " + "KRD_RN='%s', " + "CURVE_TYPE='%s', "
                + "DH_KRD_PUB_KEY='%s', " + "DH_DERIVE_KEY_ALG='%s', " + "SIG='%s', "
                + "S_TOKEN='%s'}", MAX_KN, KRD_RN, CURVE_TYPE, DH_KRD_PUB_KEY, DH_DERIVE_KEY_ALG, SIG,
                S_TOKEN);
    }
}
