/*
 * Places the call directly with ACTION_CALL instead of opening the dialer, so without CALL_PHONE
 * permission startActivity throws.
 */
package com.ixvenor.hlc.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * 拨打电话（调用前已申请 CALL_PHONE 权限）
     */
    public static void startDIAL(Context context, String tel) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
    }
}
