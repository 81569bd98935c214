package com.newland.rkl.processor.nl.message;

import java.io.Serializable;
import java.util.List;

/**
 * Verification request shared by V1 and V2: one RESULT per key tried in the batch.
 */
public class VerificationRequest implements Serializable {

    private String KRD_RN;
    private List<RESULT> RESULT;
    private String SIG;
    private String S_TOKEN;

    /**
     * Each result's fields in declared order, then the next result, with no separators. A null or
     * empty list gives "".
     */
    public static String keyListToString(List<RESULT> list) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (RESULT result : list) {
                builder.append(result.name).append(result.result).append(result.errmsg);
            }
        }
        return builder.toString();
    }

    public void setKRD_RN(String KRD_RN) {
        this.KRD_RN = KRD_RN;
    }

    public void setRESULT(List<RESULT> RESULT) {
        this.RESULT = RESULT;
    }

    public void setSIG(String SIG) {
        this.SIG = SIG;
    }

    public void setS_TOKEN(String s_TOKEN) {
        S_TOKEN = s_TOKEN;
    }

    @Override
    public String toString() {
        return String.format("VerificationRequest{" + "KRD_RN='%s', " + "RESULT='%s', " + "SIG='%s', "
                + "S_TOKEN='%s'}", KRD_RN, keyListToString(RESULT), SIG, S_TOKEN);
    }

    /**
     * Load result of one key: 0 when loaded, -1 when not.
     */
    public class RESULT implements Serializable {
        private String name;
        private int result;
        private String errmsg;

        public void setName(String name) {
            this.name = name;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public void setErrmsg(String errmsg) {
            this.errmsg = errmsg;
        }
    }
}
