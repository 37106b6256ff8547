/*
 * Three tests each launch MainActivity through App and call its page bridge directly. They cover
 * the device, app and carrier values it reports along with its JSON queries, storage that outlives
 * the activity, and the side effects of page actions.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The bridge's device and app info, storage and actions for H5. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void deviceAndAppInfo() {
        // Build fields are set before launch; the asserts show the model reused as the device name
        // and the release used as both system name and version.
        ShadowBuild.setModel("PHN-110");
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setVersionRelease("15");
        MainActivity activity = App.launch().get();
        // Set after launch, so getNetworkType must look the operator up when it is called.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("China Mobile");
        MainActivity.MwJavascriptInterface bridge = App.bridge(activity);

        assertEquals("wd_and_h5_app", bridge.getEnvironment());
        assertEquals("{\"e\":{\"originalEvent\":{\"data\":\"1\"}}}", bridge.getInitData());
        assertEquals("壳包JS版本", bridge.getJsSdkVersion());
        assertEquals("1", bridge.getScreenOrientation());
        assertEquals("com.cyvelin.xinghedj", bridge.getPackname());
        assertEquals("PHN-110", bridge.getModel());
        assertEquals("PHN-110", bridge.getDeviceName());
        assertEquals("Acme", bridge.getManufacturer());
        assertEquals("15", bridge.getSysName());
        assertEquals("15", bridge.getSysVersion());
        assertEquals("China Mobile", bridge.getNetworkType());
        assertEquals("1001", bridge.getSubAgent());
        assertEquals("113", bridge.getAppId());
        // Joining six getters and expecting an empty result requires each to return an empty
        // string, since a null would add the text null.
        assertEquals("", bridge.getMEID() + bridge.getDeviceId() + bridge.getIMEI() + bridge.getMac()
                + bridge.getMobile() + bridge.getAndroid());

        // The app's own package gives 1; an unknown package and text that is not JSON both give -1
        // instead of throwing.
        assertEquals(1, bridge.isInstallApplication("{\"packageName\":\"com.cyvelin.xinghedj\"}"));
        assertEquals(-1, bridge.isInstallApplication("{\"packageName\":\"com.not.installed\"}"));
        assertEquals(-1, bridge.isInstallApplication("not json"));
        // finish is inherited from Activity, so its answer of 1 shows the lookup climbs to
        // superclasses; an unknown method or a class that cannot be found gives 0.
        assertEquals("1", bridge.isSupportMethod("{\"className\":\"com.ixnebex.packing.MainActivity\",\"methodName\":\"buildMainUrl\"}"));
        assertEquals("1", bridge.isSupportMethod("{\"className\":\"com.ixnebex.packing.MainActivity\",\"methodName\":\"finish\"}"));
        assertEquals("0", bridge.isSupportMethod("{\"className\":\"com.ixnebex.packing.MainActivity\",\"methodName\":\"fly\"}"));
        assertEquals("0", bridge.isSupportMethod("{\"className\":\"com.example.Missing\",\"methodName\":\"run\"}"));

        // After the qualifier switch the same bridge answers 0, so orientation is read from the
        // current configuration on each call.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("0", bridge.getScreenOrientation());
    }

    @Test
    public void storageKeepsValuesAcrossCallsAndLaunches() {
        MainActivity activity = App.launch().get();
        App.bridge(activity).saveData("level", "7");
        App.bridge(activity).saveContent("{\"key\":\"nick\",\"value\":\"星河\"}");
        // Called only to idle the main looper, so any writes the bridge posted there land before
        // the reads.
        App.lastUrl(activity);
        assertEquals("7", App.bridge(activity).getData("level"));
        assertEquals("星河", App.bridge(activity).getContent("{\"key\":\"nick\"}"));

        // A fresh launch sees both values, so they live in storage rather than in the first
        // activity.
        MainActivity later = App.launch().get();
        assertEquals("7", App.bridge(later).getData("level"));
        assertEquals("星河", App.bridge(later).getContent("{\"key\":\"nick\"}"));
        assertEquals("", App.bridge(later).getData("missing"));
        assertEquals("", App.bridge(later).getContent("not json"));
    }

    @Test
    public void actions() {
        MainActivity activity = App.launch().get();
        MainActivity.MwJavascriptInterface bridge = App.bridge(activity);
        bridge.showHint("{\"hint\":\"已复制\"}");
        bridge.copyString("{\"content\":\"INVITE-42\"}");
        // Orientation 0 requests landscape and 1 requests portrait, the same coding
        // getScreenOrientation uses.
        bridge.setScreenOrientation("{\"orientation\":0}");
        App.lastUrl(activity);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setScreenOrientation("{\"orientation\":1}");
        App.lastUrl(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // With no activity for https links nothing is started, so outWeb checks for a handler;
        // after installBrowser the same call starts an intent whose data is the link.
        bridge.outWeb("{\"url\":\"https://h5.app.example/help\"}");
        App.lastUrl(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity()); // no browser to take it
        App.installBrowser(activity);
        bridge.outWeb("{\"url\":\"https://h5.app.example/help\"}");
        App.lastUrl(activity);
        assertEquals("https://h5.app.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // The app's own package launches MainActivity with the int extra type set to 1.
        bridge.openApp(activity.getPackageName());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(1, launch.getIntExtra("type", 0));

        // Each JSON entry is logged under the cyvelin_params tag as two spaces, the key in
        // brackets, an equals sign and the value.
        bridge.printParams("{\"role\":\"hero\"}");
        assertTrue(ShadowLog.getLogsForTag("cyvelin_params").stream().anyMatch(l -> l.msg.equals("  [role] = hero")));

        bridge.exitGame();
        App.lastUrl(activity);
        assertTrue(activity.isFinishing());
        // closeWeb is checked on a second launch because the first activity is already finishing.
        MainActivity other = App.launch().get();
        App.bridge(other).closeWeb();
        App.lastUrl(other);
        assertTrue(other.isFinishing());
    }
}
