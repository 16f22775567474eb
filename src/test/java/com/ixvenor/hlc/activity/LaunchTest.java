/*
 * Drives the launched activity's web view client by calling its callbacks directly, with no real
 * page loads, and checks what they leave behind: loading dialogs, the error view, the last loaded
 * URL, started intents and the values saved under the "jpush" preferences. Each test first calls
 * launch() from AppTest and then depends on the order of its callbacks. For example, the error
 * view appears only after a main-frame error, and the next page start hides it again.
 */
package com.ixvenor.hlc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.action.hgy.R;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTest {

    @Test
    public void launchLoadsPortalWithBridgeAndRegistersPush() {
        launch();
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals("https://www.portal.example/Home/Index", web().getLastLoadedUrl());
        assertTrue(bridge() != null);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        SharedPreferences push = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // After launch the push alias must equal the registration id, and the tags must be exactly
        // the set {"1"}.
        assertEquals(push.getString("registrationId", null), push.getString("alias", null));
        assertEquals(Collections.singleton("1"), push.getStringSet("tags", null));
        // The default is true, so this passes only when "stopped" was stored as false.
        assertFalse(push.getBoolean("stopped", true));
    }

    /**
     * The dynamic proxy answers getUrl with the portal URI and every other method with the boxed
     * mainFrame flag. The client under test may therefore call only getUrl and boolean methods
     * such as isForMainFrame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(LaunchTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse("https://www.portal.example/Home/Index") : mainFrame);
    }

    @Test
    public void pageLoadShowsLoadingThenSendsPushIdAndShowsErrorImage() {
        launch();
        String id = activity.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registrationId", null);
        web().getWebViewClient().onPageStarted(webView, "https://www.portal.example/Home/Index", null);
        // Two starts in a row check that after the finish below no shown dialog is left open, not
        // just the latest one.
        web().getWebViewClient().onPageStarted(webView, "https://www.portal.example/Home/Index", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web().getWebViewClient().onPageFinished(webView, "https://www.portal.example/Home/Index");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // On finish the client loads a javascript: URL passing the registration id read before the
        // page events.
        assertEquals("javascript:getJushID('" + id + "')", web().getLastLoadedUrl());
        View error = activity.findViewById(R.id.error);
        // A sub-frame error with a null error object must leave the error view hidden, so the
        // client may not read the error in that case.
        web().getWebViewClient().onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, error.getVisibility());
        web().getWebViewClient().onReceivedError(webView, request(true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, error.getVisibility());
        // A new page start clears the error view shown by the main-frame failure above.
        web().getWebViewClient().onPageStarted(webView, "https://www.portal.example/Home/Index", null);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void telLinkAsksPermissionThenConfirmsAndCalls() {
        launch();
        // The first tel: link is consumed (true) while CALL_PHONE is missing, and the client only
        // requests the permission, with request code 5.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clearing the queue here means the intent read after the click can only be the one the
        // confirm button started.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        web().getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is the number with the "tel:" scheme stripped.
        assertEquals("10086", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted to the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void otherLinksLoadInTheWebView() {
        launch();
        // A non-tel link returns false, and the client loads it itself, which is why it shows up
        // as the last loaded URL.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.portal.example/Shops/Index"));
        assertEquals("https://www.portal.example/Shops/Index", web().getLastLoadedUrl());
    }
}
