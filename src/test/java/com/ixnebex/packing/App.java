package com.ixnebex.packing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the app started as Robolectric starts it, and the H5 page's side of the WebView. */
final class App {
    private App() {
    }

    static ActivityController<MainActivity> launch() {
        ShadowLog.stream = System.out;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.wv_main);
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** The `cyvelin` object that MainActivity registers for the H5 page. */
    static MainActivity.MwJavascriptInterface bridge(MainActivity activity) {
        return (MainActivity.MwJavascriptInterface) web(activity).getJavascriptInterface("cyvelin");
    }

    static String lastUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return web(activity).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void idleUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Installs a browser that takes https links, so that resolveActivity finds one. */
    static void installBrowser(MainActivity activity) {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
