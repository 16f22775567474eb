/*
 * Application whose only member is a static slot shared by the pay callback and MainActivity.
 */
package com.ixvenor.hlc;

import android.app.Application;

public class MainApp extends Application {

    /**
     * 支付结果，由支付回调写入，MainActivity.onResume 时交给页面
     */
    public static String PayResult;
}
