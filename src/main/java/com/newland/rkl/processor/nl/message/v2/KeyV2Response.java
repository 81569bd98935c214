/*
 * Extends KeyResponse with three string fields and renders the inherited reply fields together
 * with them as one line.
 */
package com.newland.rkl.processor.nl.message.v2;

import com.newland.rkl.processor.nl.message.KeyResponse;

public class KeyV2Response extends KeyResponse{

    /**
     * Plain strings, unchecked and null until set, like the two fields below.
     */
    private String DH_KDH_PUB_KEY;

    private String DH_SHARED_INFO;

    private String SK_KCV;


    public String getDH_KDH_PUB_KEY() {
        return DH_KDH_PUB_KEY;
    }

    public void setDH_KDH_PUB_KEY(String DH_KDH_PUB_KEY) {
        this.DH_KDH_PUB_KEY = DH_KDH_PUB_KEY;
    }

    public String getDH_SHARED_INFO() {
        return DH_SHARED_INFO;
    }

    public void setDH_SHARED_INFO(String DH_SHARED_INFO) {
        this.DH_SHARED_INFO = DH_SHARED_INFO;
    }

    public String getSK_KCV() {
        return SK_KCV;
    }

    public void setSK_KCV(String SK_KCV) {
        this.SK_KCV = SK_KCV;
    }

    @Override
    public String toString() {
        // STATUS, KN, KDH_RN, PKG_NAME, PKG_ID, KEY_LIST, SIG and S_TOKEN are read directly from
        // KeyResponse, so it has to expose them to subclasses in other packages, as protected or
        // public; KN goes through %d, so a non-null non-integral value would make String.format
        // throw IllegalFormatConversionException, while PKG_ID and KEY_LIST are printed through
        // their own toString.
        return String.format("RequestResponse{"
                        + "STATUS='%s', "
                        + "KN=%d, "
                        + "KDH_RN='%s', "
                        + "PKG_NAME='%s', "
                        + "PKG_ID=%s, "
                        + "KEY_LIST=%s, "
                        + "SIG='%s', "
                        + "S_TOKEN='%s', "
                        + "DH_KDH_PUB_KEY='%s', "
                        + "DH_SHARED_INFO='%s', "
                        + "SK_KCV='%s'}", STATUS, KN, KDH_RN,
                PKG_NAME, PKG_ID, KEY_LIST, SIG, S_TOKEN, DH_KDH_PUB_KEY, DH_SHARED_INFO, SK_KCV);
    }
}
