package com.newland.rkl.processor.nl.message;

import java.util.List;

/**
 * Key response shared by V1 and V2. The fields are protected so KeyV2Response's toString can read
 * them.
 */
public class KeyResponse extends NLHostResponse {

    protected String STATUS;
    protected String MSG;
    protected int KN;
    protected String KDH_RN;
    protected String PKG_NAME;
    protected String PKG_ID;
    protected List<KEY_LIST> KEY_LIST;
    protected String SIG;
    protected String S_TOKEN;

    /**
     * Each entry's fields in declared order, then the next entry, with no separators. A null or
     * empty list gives "".
     */
    public static String keyListToString(List<KEY_LIST> list) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (KEY_LIST key : list) {
                builder.append(key.name).append(key.value).append(key.index).append(key.type)
                        .append(key.usage).append(key.kcv);
            }
        }
        return builder.toString();
    }

    public String getSTATUS() {
        return STATUS;
    }

    public String getMSG() {
        return MSG;
    }

    public int getKN() {
        return KN;
    }

    public String getKDH_RN() {
        return KDH_RN;
    }

    public String getPKG_NAME() {
        return PKG_NAME;
    }

    public String getPKG_ID() {
        return PKG_ID;
    }

    public List<KEY_LIST> getKEY_LIST() {
        return KEY_LIST;
    }

    public String getSIG() {
        return SIG;
    }

    public String getS_TOKEN() {
        return S_TOKEN;
    }

    @Override
    public String toString() {
        return String.format("RequestResponse{" + "STATUS='%s', " + "KN=%d, " + "KDH_RN='%s', "
                        + "PKG_NAME='%s', " + "PKG_ID=%s, " + "KEY_LIST=%s, " + "SIG='%s', " + "S_TOKEN='%s'}",
                STATUS, KN, KDH_RN, PKG_NAME, PKG_ID, KEY_LIST, SIG, S_TOKEN);
    }

    /**
     * One key of the batch: value is the key block, index, type and usage are device codes.
     */
    public static class KEY_LIST {
        private String name;
        private String value;
        private int index;
        private int type;
        private int usage;
        private String kcv;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public int getIndex() {
            return index;
        }

        public int getType() {
            return type;
        }

        public int getUsage() {
            return usage;
        }

        public String getKcv() {
            return kcv;
        }

        @Override
        public String toString() {
            return String.format("KEY_LIST{" + "name='%s', " + "index=%d, " + "type=%d, " + "usage=%d, "
                    + "kcv='%s'}", name, index, type, usage, kcv);
        }
    }
}
