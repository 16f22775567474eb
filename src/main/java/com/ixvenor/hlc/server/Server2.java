/*
 * Delegates to Server, so uploads share its base URL, converter and main-thread callbacks.
 */
package com.ixvenor.hlc.server;

/**
 * 文件上传，与 Server 同一后台
 */
public class Server2 {

    public static InterfaceApi getInterfaceApi() {
        return Server.getInterfaceApi();
    }
}
