/*
 * Carries the common fields of a key request as a mutable bean; the versioned subclasses add their
 * own fields and print these protected ones in their toString.
 */
package com.newland.rkl.processor.nl.message;

import java.io.Serializable;

public class KeyRequest implements Serializable {

    /**
     * Primitive int, so it reads 0 when never set, while the string fields stay null.
     */
    protected int MAX_KN;
    protected String KRD_RN;
    protected String SIG;
    protected String S_TOKEN;

    public int getMAX_KN() {
        return MAX_KN;
    }

    public void setMAX_KN(int MAX_KN) {
        this.MAX_KN = MAX_KN;
    }

    public String getKRD_RN() {
        return KRD_RN;
    }

    public void setKRD_RN(String KRD_RN) {
        this.KRD_RN = KRD_RN;
    }

    public String getSIG() {
        return SIG;
    }

    public void setSIG(String SIG) {
        this.SIG = SIG;
    }

    public String getS_TOKEN() {
        return S_TOKEN;
    }

    public void setS_TOKEN(String s_TOKEN) {
        S_TOKEN = s_TOKEN;
    }
}
