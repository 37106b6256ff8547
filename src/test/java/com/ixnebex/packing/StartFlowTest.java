/*
 * Tests the startup work that follows privacy consent: storing consent, resolving a channel,
 * reporting activation with a device id, and the version check with its update dialog. Each test
 * gets a new BackendStandIn in setUp, and tearDown closes it and clears the system properties the
 * tests use to feed the channel and oaid sources. Backend calls finish off the main thread, so
 * tests poll with App.idleUntil on recorded requests or preferences rather than asserting at once.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.ixnebex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Privacy agreement, channel, device id with activation report, update check. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Lowercase hex in 8-4-4-4-12 groups, matched against the reported oaid.
     */
    private static final String UUID_RE = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * One test replaces this after closing it, so tearDown closes whichever instance is current.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        // System properties are JVM-wide, so they are cleared to keep one test's channel or oaid
        // from reaching the next.
        System.clearProperty("hume.channel");
        System.clearProperty("turbo.channel");
        System.clearProperty("msa.standin.oaid");
    }

    private static MainActivity agreedLaunch() {
        MainActivity activity = App.launch().get();
        // The consent message the bridge accepts; the spelling must match what the activity
        // parses.
        App.bridge(activity).postMessage("{\"type\":\"receptAgreement\"}");
        return activity;
    }

    private void awaitVersionChecks(int count) {
        // Counts build up across launches within one test because the same backend records every
        // request.
        App.idleUntil("version check " + count, () -> backend.versionRequests.size() >= count);
    }

    @Test
    public void agreementKeptAndRunsFullFlowNowAndOnLaterLaunches() {
        MainActivity activity = agreedLaunch();
        assertTrue(SharedPreferencesUtil.getBoolean(activity, "privacy_agreed", false));
        awaitVersionChecks(1);

        // Consent is stored under privacy_agreed, so a plain relaunch runs the flow again and
        // makes a second version request.
        App.launch(); // no agreement posted this time
        awaitVersionChecks(2);
    }

    @Test
    public void refusedAgreementFinishesWithoutStartFlow() {
        MainActivity activity = App.launch().get();
        // Refusal finishes the activity, stores nothing, and reaches no backend endpoint.
        App.bridge(activity).postMessage("{\"type\":\"refuseAgreement\"}");
        assertTrue(activity.isFinishing());
        assertFalse(SharedPreferencesUtil.getBoolean(activity, "privacy_agreed", false));
        assertTrue(backend.versionRequests.isEmpty());
    }

    @Test
    public void humeChannelInJsonFormIsASubPackageThatSkipsAgreementAndJoinsMainUrl() {
        // The JSON form is parsed to its channel field. The version check runs with no consent
        // posted, so this channel skips the agreement.
        System.setProperty("hume.channel", "{\"channel\": \"hume_7\"}");
        MainActivity first = App.launch().get();
        awaitVersionChecks(1);
        assertEquals("hume_7", SharedPreferencesUtil.getString(first, "from_channel", ""));

        MainActivity second = App.launch().get();
        // The stored channel is appended on the next launch, with is_mubao=0 after it.
        assertTrue(App.lastUrl(second), App.lastUrl(second).endsWith("&from_channel=hume_7&is_mubao=0"));
    }

    @Test
    public void emptyHumeChannelFallsBackToTurboHelper() {
        // Only the turbo property is set here, so that value is used. When joined to the URL, the
        // space is encoded as '+', giving kwai+9.
        System.setProperty("turbo.channel", "kwai 9");
        MainActivity activity = agreedLaunch();
        assertEquals("kwai 9", SharedPreferencesUtil.getString(activity, "from_channel", ""));
        MainActivity second = App.launch().get();
        assertTrue(App.lastUrl(second).contains("&from_channel=kwai+9&is_mubao=0"));
    }

    @Test
    public void activationReportsOaidOnceAndRetriesAfterAFailedReport() throws Exception {
        // Nothing answers on the old port, so the report fails. firstDownload stays unset, which
        // makes the next launch retry.
        backend.close(); // backend down: the report fails and is not marked as sent
        MainActivity activity = agreedLaunch();
        Thread.sleep(300);
        assertNull(SharedPreferencesUtil.getString(activity, "firstDownload", null));

        backend = new BackendStandIn();
        App.launch();
        App.idleUntil("activation report", () -> !backend.activeReports.isEmpty());
        assertTrue(backend.activeReports.get(0).get("oaid").matches(UUID_RE));
        App.idleUntil("report marked", () -> SharedPreferencesUtil.getString(activity, "firstDownload", null) != null);

        // The first launch's version request went nowhere, so the new backend expects two. The
        // sleep gives a duplicate report time to arrive before the count is checked.
        App.launch();
        awaitVersionChecks(2);
        Thread.sleep(300);
        assertEquals(1, backend.activeReports.size());
    }

    @Test
    public void zeroOaidOfLimitedAdTrackingStillReportsWithoutIdAndChecksVersion() {
        System.setProperty("msa.standin.oaid", "00000000-0000-0000-0000-000000000000");
        agreedLaunch();
        App.idleUntil("activation report", () -> !backend.activeReports.isEmpty());
        // The report still goes out, with an empty oaid field, and the version check follows.
        assertEquals("", backend.activeReports.get(0).get("oaid"));
        awaitVersionChecks(1);
    }

    @Test
    public void newerVersionShowsUpdateDialogWithServerText() throws Exception {
        backend.offerVersion(5, "5.0", "新版本说明", "https://api.app.example/download/update.apk");
        MainActivity activity = agreedLaunch();
        App.idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's description text unchanged.
        assertEquals("新版本说明", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        // The request body carries the platform, the fixed organization and the app's own
        // versionCode 1.
        assertEquals("android", backend.versionRequests.get(0).getString("platform"));
        assertEquals("1001", backend.versionRequests.get(0).getString("organization"));
        assertEquals(1, backend.versionRequests.get(0).getInt("versionCode"));
        activity.finish();
    }

    @Test
    public void noUpdateDialogForOldVersionErrorsMissingDataOrAlreadyInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each case changes the backend or stored state before one more launch: the same version
        // as installed, failing answerVersionWith arguments, a null version payload, and server
        // version 5 already recorded as installed.
        Runnable[] cases = {
            () -> backend.offerVersion(1, "1.0", "same", "u"),
            () -> { backend.offerVersion(5, "5.0", "x", "u"); backend.answerVersionWith(500, 200); },
            () -> backend.answerVersionWith(200, 401),
            () -> { backend.answerVersionWith(200, 200); backend.offerVersion(null, null, null, null); },
            () -> {
                backend.offerVersion(5, "5.0", "x", "u");
                context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
                        .putInt("last_installed_server_version", 5).apply();
            },
        };
        agreedLaunch();
        awaitVersionChecks(1);
        for (int i = 0; i < cases.length; i++) {
            cases[i].run();
            App.launch();
            // agreedLaunch made the first request, so case i is the (i+2)th. The sleep and looper
            // idle let a late dialog post before asserting none.
            awaitVersionChecks(i + 2);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("case " + i, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
