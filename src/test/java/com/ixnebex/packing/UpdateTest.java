/*
 * Tests the update download started from the update dialog. The app fetches the APK into the files
 * directory under an ixnebex_ name, checks the archive's certificates and versionCode against the
 * installed app, records the server version in update_prefs, and opens the system installer
 * through a FileProvider content URI. Failures show a toast and leave no APK behind. setUp serves
 * a real APK, named by the test.apk property, at the download path. update() waits for the saved
 * file and registers its PackageInfo, with certificates read by the JDK jar verifier, so the app's
 * check has data to compare.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.PowerManager;

import com.ixnebex.install.view.CommonProgressDialog;
import com.ixnebex.standin.BackendStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** "更新" in the update dialog downloads the APK and hands it to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The path setUp serves; the missing-file case swaps in another path to get a 404.
     */
    private static final String APK_URL = "https://api.app.example/download/update.apk";
    private BackendStandIn backend;
    /**
     * awaitSavedApk compares the saved file's length with this to know the download has finished.
     */
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        apk = Files.readAllBytes(new File(System.getProperty("test.apk")).toPath());
        backend.serve("/download/update.apk", apk);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Launches after the agreement, answers "更新", and once the APK is saved plays the device's
     * package parser: the archive's certificates (read with the JDK) and `installedSignatures` for the app.
     */
    private MainActivity update(int serverVersion, String url, Signature[] installedSignatures) throws Exception {
        MainActivity activity = startDownload(serverVersion, url);
        // null skips the package setup, for downloads expected to fail before any file is saved.
        if (installedSignatures != null) {
            File saved = awaitSavedApk(activity);
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(saved.getPath(), 0);
            // The archive info's signatures are replaced with the certificates the JDK reads from
            // the saved file.
            archive.signatures = certificates(saved);
            shadowOf(pm).setPackageArchiveInfo(saved.getPath(), archive);
            // SAME is matched by identity, which gives the installed app the archive's own
            // certificates; any other array is used as given.
            shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                    installedSignatures == SAME ? archive.signatures : installedSignatures;
        }
        // A toast means failure, and a started activity means the installer; either way the
        // progress dialog must be gone.
        App.idleUntil("download result", () -> ShadowToast.getLatestToast() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Launches after the agreement and answers "更新": the progress dialog shows. */
    private MainActivity startDownload(int serverVersion, String url) {
        backend.offerVersion(serverVersion, "v" + serverVersion, "更新说明", url);
        // Reset so the wait below sees only this launch's update dialog.
        ShadowAlertDialog.reset();
        MainActivity activity = App.launch().get();
        // Tests that call this twice keep consent from the first call, so the message is posted
        // only once.
        if (!SharedPreferencesUtil.getBoolean(activity, "privacy_agreed", false)) {
            App.bridge(activity).postMessage("{\"type\":\"receptAgreement\"}");
        }
        App.idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click only: the download's result waits
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * An empty array used only as an identity marker in update(); its contents never matter.
     */
    private static final Signature[] SAME = new Signature[0];

    private File awaitSavedApk(Context context) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 s, for exactly one matching file whose length
        // equals the served APK, so a file still being written is not taken.
        for (int i = 0; i < 400; i++) {
            File[] files = context.getFilesDir().listFiles((d, n) -> n.startsWith("ixnebex_") && n.endsWith(".apk"));
            if (files != null && files.length == 1 && files[0].length() == apk.length) {
                return files[0];
            }
            Thread.sleep(25);
        }
        throw new AssertionError("APK not saved");
    }

    private static Signature[] certificates(File file) throws Exception {
        List<Signature> signatures = new ArrayList<>();
        // Opened with verification on, so entries carry their signers' certificates.
        try (JarFile jar = new JarFile(file, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes(); // certificates are known once the entry was read through
            }
            // Each certificate's encoded bytes become one Signature, in the order the jar reports
            // them.
            for (java.security.cert.Certificate c : entry.getCertificates()) {
                signatures.add(new Signature(c.getEncoded()));
            }
        }
        return signatures.toArray(new Signature[0]);
    }

    private static File[] savedApks(Context context) {
        // Matches any .apk, not just the ixnebex_ prefix, so failure checks catch any leftover
        // file.
        return context.getFilesDir().listFiles((d, n) -> n.endsWith(".apk"));
    }

    @Test
    public void downloadsVerifiesRecordsAndStartsSystemInstaller() throws Exception {
        MainActivity activity = update(7, APK_URL, SAME); // the APK inside is versionCode 5

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The installer gets a content URI from this authority, with read permission granted, not
        // a file path.
        assertEquals("com.cyvelin.xinghedj.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().matches("/files/ixnebex_\\d+\\.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The recorded number is the server's version 7, not the APK's 5.
        assertEquals(7, activity.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
                .getInt("last_installed_server_version", 0));

        ShadowAlertDialog.reset();
        // The installed versionCode is still 1, so the record alone does not stop the offer.
        App.launch(); // the user left the installer: still versionCode 1, so 7 is offered again
        App.idleUntil("update offered again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ShadowAlertDialog.reset();
        // With versionCode raised to the APK's 5, the recorded 7 stops the offer; the third
        // request shows the check still ran.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 5;
        App.launch(); // installed: the same server version is not offered again
        App.idleUntil("third version check", () -> backend.versionRequests.size() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancellingTheDownloadReleasesTheWakeLock() {
        startDownload(5, APK_URL);
        // The lock is held while the download runs; cancelling the progress dialog releases it,
        // which the test polls for.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        App.idleUntil("wake lock released", () -> !lock.isHeld());
    }

    @Test
    public void refusesOtherCertificateNotHigherVersionAndFailedDownload() throws Exception {
        // Installed certificates that differ from the archive's cause a toast, the saved file is
        // deleted, and no installer starts.
        MainActivity activity = update(5, APK_URL, new Signature[] {new Signature(new byte[] {1, 2, 3})});
        assertEquals("更新失败：安装包签名校验未通过", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedApks(activity).length);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowToast.reset();

        PackageManager pm = activity.getPackageManager();
        // Installed versionCode 9 is above the APK's 5, so the update is refused even though the
        // server offers 10; the toast quotes both numbers.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 9;
        activity = update(10, APK_URL, SAME);
        assertEquals("更新失败：服务端包版本(5)未高于当前版本(9)，请通知运营更新下载包",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedApks(activity).length);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ShadowToast.reset();

        // The path does not exist, so no file is saved and no package setup is needed; the toast
        // quotes the HTTP 404 and nothing is recorded.
        activity = update(10, "https://api.app.example/download/missing.apk", null);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("更新下载失败：Server returned HTTP 404"));
        assertEquals(0, activity.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
                .getInt("last_installed_server_version", 0));
    }
}
