/*
 * Holds the key-injection settings as a plain bean that Gson fills from a JSON file; each field is
 * read and written only through its paired getter and setter.
 */
package com.newland.rkl.config;

/**
 *自动灌注密钥配置参数<br>
 */
public class RKLConfig {
    /**配置参数版本号*/
    private String VERSION;

    /**生产方<br/>*/
    private String PRODUCTION_TYPE;

    /**通信协议<br/>*/
    private String PROTOCAL_TYPE;

    /**通信编码格式<br/>*/
    private String ENCODE_FORMAT;

    /**地理位置类型<br/>*/
    private String LOCATION_TYPE;

    /**单次灌注密钥最大密钥数量<br/>*/
    private int MAX_KEYNUM_PERTIME;

    /**会话密钥ID*/
    private int SESSION_KEY_ID;

    /**KDH认证公钥ID*/
    private int KDH_AUTH_ID;

    /**KDH加密公钥ID*/
    private int KDH_ENC_ID;

    /**KRD认证公钥ID*/
    private int KRD_AUTH_ID;

    /**密钥代装平台地址<br/>*/
    private String URL;

    /**密钥代装平台端口<br/>*/
    private int PORT;

    /**
     * By default Gson matches JSON keys to these field names exactly, so the file must use the
     * upper-case names as spelled, PROTOCAL_TYPE included.
     */
    public String getVERSION() {
        return VERSION;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }

    /**
     * Kept as a raw string; no check against the ProtocolType codes happens here.
     */
    public String getPROTOCAL_TYPE() {
        return PROTOCAL_TYPE;
    }

    public void setPROTOCAL_TYPE(String PROTOCAL_TYPE) {
        this.PROTOCAL_TYPE = PROTOCAL_TYPE;
    }

    public String getLOCATION_TYPE() {
        return LOCATION_TYPE;
    }

    public String getENCODE_FORMAT() {
        return ENCODE_FORMAT;
    }

    public void setENCODE_FORMAT(String value) {
        ENCODE_FORMAT = value;
    }

    public void setLOCATION_TYPE(String LOCATION_TYPE) {
        this.LOCATION_TYPE = LOCATION_TYPE;
    }

    /**
     * Int fields whose key is absent from the JSON stay at 0 and String fields stay null, so
     * callers see 0 or null rather than an error.
     */
    public int getMAX_KEYNUM_PERTIME() {
        return MAX_KEYNUM_PERTIME;
    }

    public void setMAX_KEYNUM_PERTIME(int MAX_KEYNUM_PERTIME) {
        this.MAX_KEYNUM_PERTIME = MAX_KEYNUM_PERTIME;
    }

    /**
     * The key and public-key IDs are bare ints with no range check.
     */
    public int getSESSION_KEY_ID() {
        return SESSION_KEY_ID;
    }

    public void setSESSION_KEY_ID(int SESSION_KEY_ID) {
        this.SESSION_KEY_ID = SESSION_KEY_ID;
    }

    public int getKDH_AUTH_ID() {
        return KDH_AUTH_ID;
    }

    public void setKDH_AUTH_ID(int KDH_AUTH_ID) {
        this.KDH_AUTH_ID = KDH_AUTH_ID;
    }

    public int getKDH_ENC_ID() {
        return KDH_ENC_ID;
    }

    public void setKDH_ENC_ID(int KDH_ENC_ID) {
        this.KDH_ENC_ID = KDH_ENC_ID;
    }

    /**
     * URL and PORT are stored separately; nothing here joins them or checks the port range.
     */
    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public int getPORT() {
        return PORT;
    }

    public void setPORT(int PORT) {
        this.PORT = PORT;
    }

    public String getPRODUCTION_TYPE() {
        return PRODUCTION_TYPE;
    }

    public void setPRODUCTION_TYPE(String PRODUCTION_TYPE) {
        this.PRODUCTION_TYPE = PRODUCTION_TYPE;
    }

    public int getKRD_AUTH_ID() {
        return KRD_AUTH_ID;
    }

    public void setKRD_AUTH_ID(int value) {
        KRD_AUTH_ID = value;
    }
}
