/*
 * Gson target for the version-configuration answer, filled by field name.
 */
package com.ixvenor.hlc.server.version;

public class ConfInfosRes {

    /**
     * Every field here is a String, so numeric values such as code or forceUpdate arrive as text.
     */
    private String code;
    private Data data;

    public String getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String versionCode;
        private String sourceUrl;
        private String forceUpdate;

        public String getVersionCode() {
            return versionCode;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public String getForceUpdate() {
            return forceUpdate;
        }
    }
}
