/*
 * Stand-in for Alipay's PayTask (a billing service; the served Alipay AAR calls Alipay's servers, so
 * it is not used): no payment is made, and every order answers unpaid (resultStatus 4000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "no payment service here");
        return result;
    }
}
