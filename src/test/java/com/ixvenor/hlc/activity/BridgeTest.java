/*
 * Drives each window.android method the page calls and checks the effect: the started intent, the
 * toast, the call loaded into the page, or the stored preference. WeChat's pay result reaches the
 * page through WXPayEntryActivity and MainApp on resume. Alipay's result arrives asynchronously
 * and is unpaid unless PaidPayTask is active. Back-key and permission tests call the activity's
 * callbacks directly.
 */
package com.ixvenor.hlc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alipay.sdk.app.PayTask;
import com.action.hgy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTest {

    /** Alipay answering paid: for this test alone. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            result.put("result", "{}");
            return result;
        }
    }

    /**
     * Null until some toast has appeared in the current test.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void shareOpensShareSheetOnlyWithNetwork() {
        launch();
        bridge().getShare("标题", "内容", "http://127.0.0.1/a.png", "https://www.portal.example/Shops/Index");
        // The activity starts a chooser, so the share intent sits in its EXTRA_INTENT. Its text is
        // the content, a newline, then the link.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("内容\nhttps://www.portal.example/Shops/Index", send.getStringExtra(Intent.EXTRA_TEXT));
        // With no active network, sharing is refused with a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge().getShare("标题", "内容", "", "");
        assertEquals("请检查当前网络", toast());
    }

    @Test
    public void navigationHandsThePlaceToAMapApp() {
        launch();
        bridge().navigationStart("30.5", "114.4", "光谷");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The started intent is fed to a real MapActivity to check the geo URI it offers, which
        // carries the URL-encoded place name.
        Activity mapActivity = Robolectric.buildActivity(MapActivity.class, map).create().get();
        Intent geo = shadowOf(mapActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:30.5,114.4?q=30.5,114.4(%E5%85%89%E8%B0%B7)", geo.getDataString());
    }

    @Test
    public void playVideoOpensPlayerOrToastsEmptyUrl() {
        launch();
        // An empty url is refused with a toast before any activity starts.
        bridge().playVideo("");
        assertEquals("url为空", toast());
        bridge().playVideo("http://127.0.0.1/v.mp4");
        Intent play = shadowOf(activity).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        // VideoActivity uses the VideoView itself as its content, so the view is the content
        // frame's first child.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void clearCacheToasts() {
        launch();
        bridge().clearCache();
        assertEquals("清理完成", toast());
    }

    @Test
    public void wxPayChecksItsJson() {
        launch();
        bridge().wxPay("{\"partnerId\":\"1\",\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"prepayId\":\"p\",\"sign\":\"s\",\"timeStamp\":\"1\"}");
        // Complete parameters start the payment with no toast. A JSON missing fields toasts
        // instead.
        assertNull(toast());
        bridge().wxPay("{\"partnerId\":\"1\"}");
        assertEquals("支付参数错误", toast());
    }

    @Test
    public void weChatPayResultReachesThePageOnResume() {
        launch();
        // Paused first so that the resume below delivers the result, as when returning from
        // WeChat.
        controller.pause();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://pay";
        // The intent carries the PayResp bundle and the extras of a WeChat reply, so
        // WXPayEntryActivity's onResp records success.
        Intent result = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, 1, "com.tencent.mm"));
        // The entry activity has already finished by the end of onCreate.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, result).create().get().isFinishing());
        controller.resume();
        // Resuming hands MainApp.PayResult to the page as a getPayRes call.
        assertEquals("javascript:getPayRes('支付成功')", web().getLastLoadedUrl());
    }

    @Test
    public void aliPayAnswersUnpaid() throws Exception {
        launch();
        // The stock PayTask does not answer 9000 here, so the page is told of failure. waitFor is
        // needed because the answer arrives asynchronously.
        bridge().aliPay("order");
        waitFor(() -> "javascript:getPayRes('支付失败')".equals(web().getLastLoadedUrl()));
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void aliPayPaidReachesThePage() throws Exception {
        launch();
        bridge().aliPay("order");
        waitFor(() -> "javascript:getPayRes('支付成功')".equals(web().getLastLoadedUrl()));
    }

    @Test
    public void unionPayOpensItsUrl() {
        launch();
        // Surrounding spaces are trimmed before the URL is opened.
        bridge().getunionpay(" https://pay.example/u ");
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://pay.example/u", pay.getDataString());
    }

    @Test
    public void pushCanBeStoppedAndResumed() {
        launch();
        bridge().stopPush();
        // The defaults are the opposite of the expected values, so each assertion fails if the key
        // was never written.
        assertTrue(activity.getSharedPreferences("jpush", Context.MODE_PRIVATE).getBoolean("stopped", false));
        bridge().resumePush();
        assertFalse(activity.getSharedPreferences("jpush", Context.MODE_PRIVATE).getBoolean("stopped", true));
    }

    @Test
    public void backKeyOnRootPageNeedsTwoPresses() {
        launch();
        // On the root page the first press only toasts and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再次点击退出应用", toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyBeforeThePageHasAUrlNeedsTwoPresses() {
        launch();
        ((DeviceWebView) web()).pageUrl = null;
        activity.onBackPressed();
        assertEquals("再次点击退出应用", toast());
    }

    @Test
    public void backKeyOnDeeperPageGoesBack() {
        launch();
        // A second history entry makes back call goBack once instead of exiting.
        webView.loadUrl("https://www.portal.example/Shops/Detail");
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionAnswersRerunTheActionOrToast() {
        launch();
        bridge().getLocalVideo();
        // Without storage permission the action asks for it with request code 6. The answer to
        // that code toasts a denial, or reruns the action once granted.
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您没有授权该权限，请在设置中打开授权", toast());
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The rerun opens a picker for video.
        assertEquals("video/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }
}
