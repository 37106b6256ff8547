/*
 * Robolectric tests of the main WebView page in MainActivity: the back key and a swipe from the
 * left edge tell H5 to go back, then either navigate the WebView back or move the task to the
 * back; a main-frame network error switches to a bundled error page whose retry reloads the main
 * URL; and a loading dialog spans each page load. Each test launches a fresh activity with
 * App.launch and reads results through App helpers. The swipe and error helpers build touch
 * streams and load errors so the activity's handlers can be driven directly.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Back, load error and retry, loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * The exact javascript: URL loaded to notify H5 of a back action; the key and swipe tests both
     * compare the last loaded URL with it.
     */
    private static final String GO_BACK = "javascript:window.app_goback('{\"code\":1}');";

    /**
     * Sends one gesture that shares a single down time: the first point is ACTION_DOWN and each
     * later point is an ACTION_MOVE. No ACTION_UP is sent, so the activity must decide from the
     * moves alone.
     */
    private static void swipe(WebView view, float[]... points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Event i is stamped 10 ms after event i-1, so three points give events at t, t+10 and
            // t+20.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0));
        }
    }

    /**
     * An error with a fixed code and description, passed straight to the client's onReceivedError.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void backKeyTellsH5ThenGoesBackOrMovesTaskBack() {
        MainActivity activity = App.launch().get();
        // canGoBack starts false, so the key is still consumed (true), H5 is notified, and the
        // task goes to the back instead of navigating.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(GO_BACK, App.lastUrl(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Once history exists, the same key calls goBack exactly once.
        App.web(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, App.web(activity).getGoBackInvocations());
    }

    @Test
    public void swipeFromLeftEdgeGoesBackOnlyWhenMostlyHorizontal() {
        MainActivity activity = App.launch().get();
        WebView view = App.webView(activity);
        String start = App.lastUrl(activity);
        // Starts at x=100, outside the edge zone, so it is ignored.
        swipe(view, new float[] {100, 300}, new float[] {400, 310}); // not from the edge
        // Starts at the edge, but the first move is 5 right and 200 down. It is taken as vertical,
        // and the later 385-pixel horizontal move does not revive it.
        swipe(view, new float[] {10, 300}, new float[] {15, 500}, new float[] {400, 520}); // vertical first
        assertEquals(start, App.lastUrl(activity));

        // From x=10, the move is 190 right and 20 down, mostly horizontal, so it counts as back.
        swipe(view, new float[] {10, 300}, new float[] {200, 320});
        assertEquals(GO_BACK, App.lastUrl(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void networkErrorOfMainFrameShowsErrorPageWhoseRetryReloadsMainUrl() throws Exception {
        MainActivity activity = App.launch().get();
        String mainUrl = App.lastUrl(activity);
        WebViewClient client = App.web(activity).getWebViewClient();
        WebView view = App.webView(activity);
        // A subresource error (isForMainFrame false) leaves the page alone, even for a host lookup
        // failure.
        client.onReceivedError(view, App.request("https://h5.app.example/x.js", false), error(WebViewClient.ERROR_HOST_LOOKUP, "dns"));
        // A main-frame ERROR_FILE_NOT_FOUND does not switch pages either.
        client.onReceivedError(view, App.request(mainUrl, true), error(WebViewClient.ERROR_FILE_NOT_FOUND, "gone"));
        assertEquals(mainUrl, App.lastUrl(activity));

        client.onReceivedError(view, App.request(mainUrl, true), error(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT"));
        // The code parameter is the URL-encoded "<errorCode> <description>", joined by one space.
        assertEquals("file:///android_asset/network_error.html?code="
                + URLEncoder.encode(WebViewClient.ERROR_TIMEOUT + " net::ERR_TIMED_OUT", "UTF-8"), App.lastUrl(activity));
        try (InputStream page = activity.getAssets().open("network_error.html")) {
            // The error page's script calls cyvelin.retry(), the bridge method invoked below.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("cyvelin.retry()"));
        }
        App.bridge(activity).retry();
        assertEquals(mainUrl, App.lastUrl(activity));
        // Retry shows the loading dialog, and it stays up until onPageFinished for the reload.
        assertTrue("loading shown while the page reloads", ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(view, mainUrl);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadingDialogShowsFromPageStartToFinish() {
        MainActivity activity = App.launch().get();
        WebViewClient client = App.web(activity).getWebViewClient();
        // Any onPageStarted/onPageFinished pair opens and closes the same dialog; ShadowDialog
        // returns the latest one.
        client.onPageStarted(App.webView(activity), "https://h5.app.example/game/start", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(App.webView(activity), "https://h5.app.example/game/start");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
