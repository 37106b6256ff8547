/*
 * main runs the single JUnit test under Robolectric and exits with 0 on success or 1 on failure.
 * The test serves an optional APK and a version 5 offer, builds MainActivity, and prints the
 * WebView's last URL and the bridge object. It then sends the agreement message, polls until an
 * alert dialog and an activation report both exist, and prints the backend's records and the
 * dialog.
 */
package com.ixnebex.packing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.ixnebex.standin.BackendStandIn;
import com.ixnebex.standin.WeChatApiStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its host does: MainActivity through create, start and resume under Robolectric,
 * with the backend and WeChat API stand-ins on this machine, the app's log on stdout. Prints what
 * the screen holds, then agrees to the privacy terms as the H5 page would and prints what the start
 * flow did. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("START FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Set before the activity is built so that startup logging reaches stdout too.
        ShadowLog.stream = System.out;
        // try-with-resources closes both objects even when an exception ends the test early.
        try (BackendStandIn backend = new BackendStandIn();
             WeChatApiStandIn weChat = new WeChatApiStandIn("wx0000000000000000", "00000000000000000000000000000000")) {
            // When the property is absent or names no file, nothing is served at the download
            // path, though the offer below still points to it.
            String apk = System.getProperty("test.apk", "");
            if (new File(apk).isFile()) {
                backend.serve("/download/update.apk", Files.readAllBytes(new File(apk).toPath()));
            }
            backend.offerVersion(5, "5.0", "发现新版本 5.0，是否更新？", "https://api.app.example/download/update.apk");

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.wv_main);
            // Idling runs the tasks that startup posted to the main looper, so the URL read next
            // reflects them.
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity.MwJavascriptInterface bridge =
                    (MainActivity.MwJavascriptInterface) shadowOf(webView).getJavascriptInterface("cyvelin");
            System.out.println();
            System.out.println("SCREEN wv_main loads: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("SCREEN bridge 'cyvelin': " + bridge);
            System.out.println();

            bridge.postMessage("{\"type\":\"receptAgreement\"}");
            // Up to 400 rounds 25 ms apart, about 10 s, each idling the main looper so work posted
            // back to it runs; the loop ends early once a dialog exists and at least one
            // activation report is recorded.
            for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
                    || backend.activeReports.isEmpty()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // Still null if the loop timed out, which prints as none.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println();
            System.out.println("BACKEND /open/active got: " + backend.activeReports);
            System.out.println("BACKEND getApkVersion got: " + backend.versionRequests);
            System.out.println("SCREEN dialog: " + (dialog == null ? "none"
                    : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
        }
    }
}
