/*
 * Drives MainActivity's voice keep-alive and permission handling through page messages, answering
 * permission prompts the way the framework delivers them. With the microphone granted, keep-alive
 * starts VoiceKeepAliveService, switches the audio mode and shows a notification-settings guide
 * once; without it, the activity asks first and falls back to a wake lock on denial. Recording and
 * album-camera permissions report back to the page through javascript: callbacks. The
 * WebChromeClient grants the page only audio capture and passes picked files on.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Voice keep-alive, and permissions for the H5 page. */
@RunWith(RobolectricTestRunner.class)
public class KeepAlivePermissionTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Sends a message of the given type as the page would, then idles the main looper so its
     * effects can be asserted.
     */
    private static void post(MainActivity activity, String type) {
        App.bridge(activity).postMessage("{\"type\":\"" + type + "\"}");
        App.lastUrl(activity);
    }

    /**
     * Returns -1 when no permission request has been made.
     */
    private static int requested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? -1 : request.requestCode;
    }

    /** The system's answer to the last permission request, delivered the way the framework does. */
    private static void answer(MainActivity activity, int requestCode, int... results) {
        // Names come from the last request, so each result lines up by position with the
        // permission it answers.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // This who-string is the prefix Activity uses for permission results, so the answer
        // reaches onRequestPermissionsResult as it would on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, data);
        App.lastUrl(activity);
    }

    /** The device's WebView provider part of the file chooser: the picked file's URI. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * A RESULT_OK intent with a data URI yields just that URI; any other result yields null.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * Builds the javascript: URL the activity should load; callback("cb", 1) gives
     * javascript:window.cb('{"code":1}');
     */
    private static String callback(String name, int code) {
        return "javascript:window." + name + "('{\"code\":" + code + "}');";
    }

    @Test
    public void keepAliveWithMicrophoneStartsForegroundServiceAndMicHoldOnceGuided() {
        MainActivity activity = App.launch().get();
        // With RECORD_AUDIO already granted, no prompt appears and the service path is taken
        // directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        post(activity, "iosKeepAlive");

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VoiceKeepAliveService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService without running it, so the service is built and started
        // by hand to check its foreground notification.
        Service service = Robolectric.buildService(VoiceKeepAliveService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Keep-alive puts audio into communication mode; the cancel below restores normal mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertNotNull(guide.findViewById(R.id.iv_illustration));
        // The guide's button opens the notification settings screen for this package.
        guide.findViewById(R.id.btn_open_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // After the second request the latest dialog is still the first guide, now closed, so no
        // new guide appears.
        post(activity, "iosKeepAlive");
        assertEquals("guide shows once", guide, ShadowDialog.getLatestDialog());
        assertFalse(guide.isShowing());

        // Cancel stops the service through stopService.
        post(activity, "cancelIosKeepAlive");
        assertEquals(VoiceKeepAliveService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void keepAliveAsksForMicrophoneThenServiceOrWakeLock() {
        MainActivity activity = App.launch().get();
        post(activity, "iosKeepAlive");
        // Without RECORD_AUDIO the first step is a request with code 3; denial holds a wake lock
        // instead of starting the service and shows a toast.
        assertEquals(3, requested(activity));
        answer(activity, 3, DENIED);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("未授权麦克风，语音功能不可用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Cancel also releases the wake lock.
        post(activity, "cancelIosKeepAlive");
        assertFalse(lock.isHeld());

        post(activity, "iosKeepAlive");
        // The request is made again on the next keep-alive, and granting it this time starts the
        // service.
        answer(activity, 3, GRANTED);
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void recordingPermissionAnswersH5AtOnceOrAfterRequest() {
        MainActivity activity = App.launch().get();
        post(activity, "getRecordingPermission");
        // Code 5; the page learns the outcome through a javascript: URL that calls
        // app_record_permission_callback with 0 for denied and 1 for granted.
        assertEquals(5, requested(activity));
        answer(activity, 5, DENIED);
        assertEquals(callback("app_record_permission_callback", 0), App.lastUrl(activity));

        post(activity, "getRecordingPermission");
        answer(activity, 5, GRANTED);
        assertEquals(callback("app_record_permission_callback", 1), App.lastUrl(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Loading a blank page first changes the last URL, so the matching callback below must
        // come from this new call, answered at once without a request.
        App.webView(activity).loadUrl("about:blank");
        post(activity, "getRecordingPermission");
        assertEquals(callback("app_record_permission_callback", 1), App.lastUrl(activity));
    }

    @Test
    public void albumAndCameraPermissionAnswersH5() {
        MainActivity activity = App.launch().get();
        post(activity, "getAlbumAndCameraPermission");
        assertEquals(6, requested(activity));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Code 6 covers both permissions at once; one denial out of two gives 0, so both must be
        // granted for 1.
        answer(activity, 6, GRANTED, DENIED);
        assertEquals(callback("app_albumAndCamera_permission_callback", 0), App.lastUrl(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        post(activity, "getAlbumAndCameraPermission");
        assertEquals(callback("app_albumAndCamera_permission_callback", 1), App.lastUrl(activity));
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void webViewGetsAudioCaptureOnlyAndChosenFiles() {
        MainActivity activity = App.launch().get();
        WebChromeClient chrome = App.web(activity).getWebChromeClient();
        // One-element arrays let the local class and the lambda store results that the test reads
        // afterwards.
        String[][] granted = new String[1][];
        class Request extends PermissionRequest {
            final String[] resources;
            Request(String... resources) { this.resources = resources; }
            @Override public Uri getOrigin() { return Uri.parse("https://h5.app.example"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] r) { granted[0] = r; }
            @Override public void deny() { granted[0] = new String[0]; }
        }
        // Of video and audio capture only audio is granted, and a request for video alone ends
        // with nothing granted.
        chrome.onPermissionRequest(new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);
        chrome.onPermissionRequest(new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(0, granted[0].length);

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> pageCallback = uris -> chosen[0] = uris;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Returning true tells the WebView the chooser is handled and the page callback will be
        // called later.
        assertTrue(chrome.onShowFileChooser(App.webView(activity), pageCallback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        }));
        Uri file = Uri.parse("content://media/external/images/1");
        // The picked URI comes back as an activity result, and the activity passes exactly that
        // URI to the page callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);
    }
}
