/*
 * Base class for the app's Robolectric tests. Before each test it writes a version file (1.0.4,
 * not forced), starts StubBackend over it with an empty uploads folder, and points hlc.server at
 * it. After each test it stops the backend and clears the property. Subclasses call launch, drive
 * the page through bridge, and use waitFor for asynchronous work.
 */
package com.ixvenor.hlc.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.action.hgy.R;
import com.ixvenor.hlc.server.backend.StubBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the stub backend, points the app at it and launches MainActivity as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.DeviceWebView.class)
public abstract class AppTest {

    /** As on a device, a page load enters the history, and a javascript: URL runs in the page and leaves both as they were. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * The last non-javascript URL loaded. getUrl returns it, and a test can set it to null to
         * mimic a page with no URL yet.
         */
        String pageUrl;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // javascript: calls leave history and page URL alone but still reach super.loadUrl.
            // getLastLoadedUrl therefore shows the latest call into the page, which is how tests
            // read what the app sent.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
                pushEntryToHistory(url);
            }
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return pageUrl;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StubBackend backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private File version;

    @Before
    public void startBackend() throws IOException {
        version = folder.newFile("version.properties");
        setVersion("1.0.4", "0");
        backend = new StubBackend(version, folder.newFolder("uploads"));
        System.setProperty("hlc.server", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Cleared so later tests do not reach a stopped backend.
        System.clearProperty("hlc.server");
    }

    protected void setVersion(String versionCode, String forceUpdate) throws IOException {
        // Rewrites the whole file each time. code and sourceUrl are fixed, and only the version
        // and force flag vary.
        Files.write(version.toPath(), ("code=2000\nversionCode=" + versionCode
                + "\nsourceUrl=http://127.0.0.1/hlc.apk\nforceUpdate=" + forceUpdate + "\n").getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, resume and visible, as after a normal
        // start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_webview);
        return activity;
    }

    protected ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The object that the page reaches as window.android. */
    protected MainActivity.JavaScriptClass bridge() {
        return (MainActivity.JavaScriptClass) web().getJavascriptInterface("android");
    }

    /** Runs the main looper until the condition holds, as a device would while the network answers. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks after each 20 ms of looper time and sleeps 20 ms of real time for network
        // threads. After at most 500 rounds, about 10 s, it fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
