/* Stand-in key hosts (test sources): see README, "Stand-ins". */
package com.newland.rkl.hosts;

/**
 * One key of a stand-in host's key list: value is the key block the NL hosts hand out as it is;
 * index, type and usage are the device's codes; kcv is hex.
 */
public class HostKey {
    public final String name;
    public final String value;
    public final int index;
    public final int type;
    public final int usage;
    public final String kcv;

    public HostKey(String name, String value, int index, int type, int usage, String kcv) {
        this.name = name;
        this.value = value;
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.kcv = kcv;
    }
}
