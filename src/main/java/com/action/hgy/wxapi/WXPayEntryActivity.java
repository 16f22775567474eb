/*
 * Receives WeChat Pay's answer. onCreate hands the launching intent to the WeChat SDK with this
 * activity as its handler, then finishes at once so nothing stays on screen. Only pay-type
 * responses are recorded, in MainApp.PayResult. Requests are ignored.
 */
package com.action.hgy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.ixvenor.hlc.MainApp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调（微信 SDK 要求此类名），结果由 MainActivity.onResume 交给页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Only errCode 0 counts as paid. Every other code is recorded as failure.
            MainApp.PayResult = resp.errCode == 0 ? "支付成功" : "支付失败";
        }
    }
}
