package com.newland.rkl.api;

/**
 * Plain holder for one session key's fields. Until set, the numeric fields are 0 and the check
 * value is null.
 */
public class ECDHESessionKey {
    /**
     * Session key id
     */
    private byte skId;
    /**
     * Session key type
     */
    private int skType;

    /**
     * Session key usage
     */
    private int skUsage;

    /**
     * Session key length
     */
    private int skLen;

    /**
     * Session key check value
     */
    private byte[] kcv;

    /**
     * Get session key id
     */
    public byte getSKID() {
        return skId;
    }

    /**
     * Set session key id
     *
     * @param skId
     */
    public void setSKID(byte skId) {
        this.skId = skId;
    }

    /**
     * Get session key type
     */
    public int getSKType() {
        return skType;
    }

    /**
     * Set session key type
     *
     * @param skType
     */
    public void setSKType(int skType) {
        this.skType = skType;
    }

    /**
     * 密钥用途
     */
    public int getSKUsage() {
        return skUsage;
    }

    /**
     * 设置密钥用途
     *
     * @param skUsage
     */
    public void setSKUsage(int skUsage) {
        this.skUsage = skUsage;
    }

    /**
     * 密钥长度
     */
    public int getSKLen() {
        return skLen;
    }

    /**
     * 设置密钥长度
     *
     * @param skLen
     */
    public void setSKLen(int skLen) {
        this.skLen = skLen;
    }

    /**
     * 密钥校验值
     */
    public byte[] getKCV() {
        // Returns the stored array itself, so changes made through it change this object.
        return kcv;
    }

    /**
     * 设置密钥校验值
     *
     * @param kcv
     */
    public void setKCV(byte[] kcv) {
        // Keeps the caller's array reference without copying it.
        this.kcv = kcv;
    }
}
