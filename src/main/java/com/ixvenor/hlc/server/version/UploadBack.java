/*
 * Gson target for the upload answer, filled by field name.
 */
package com.ixvenor.hlc.server.version;

public class UploadBack {

    /**
     * 上传后文件的地址
     */
    private String data;

    public String getData() {
        return data;
    }
}
