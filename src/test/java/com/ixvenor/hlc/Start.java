/*
 * Prints what it sees rather than asserting anything. It reports the backend URL, the application
 * and activity classes, the URL the WebView loaded, and the class bound as window.android. It then
 * reports any version dialog or toast that appears within about five seconds.
 */
package com.ixvenor.hlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.action.hgy.R;
import com.ixvenor.hlc.activity.MainActivity;
import com.ixvenor.hlc.server.backend.StubBackend;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Android is the host and Robolectric stands in for it. Starts the stub backend on
 * 127.0.0.1 with stubs/version.properties, points the app's server setting at it, launches the app
 * (MainApp, then MainActivity) and prints what the first screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubBackend backend = new StubBackend(new File("stubs/version.properties"), new File("target/uploads"));
        // Set before launch so the app's first request already goes to the stub.
        System.setProperty("hlc.server", backend.url());
        System.out.println("backend: " + backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("app: " + activity.getApplication().getClass().getName() + ", " + activity.getClass().getName());
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_webview));
        System.out.println("WebView loads: " + web.getLastLoadedUrl());
        System.out.println("bridge 'android': " + web.getJavascriptInterface("android").getClass().getName());
        // Runs up to 250 rounds of 20 ms looper time plus 20 ms real sleep, about 5 s of wall
        // time, and stops early once a dialog or toast appears. The sleep lets network threads
        // answer.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and already dismissed is not reported.
        if (dialog != null && dialog.isShowing()) {
            // The cancel text is printed only when that button is visible.
            TextView cancel = dialog.findViewById(R.id.txt_cancel);
            System.out.println("dialog: activity_versiondialog [" + ((TextView) dialog.findViewById(R.id.txt_confirm)).getText() + "]"
                    + (cancel.isShown() ? " [" + cancel.getText() + "]" : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        backend.stop();
    }
}
