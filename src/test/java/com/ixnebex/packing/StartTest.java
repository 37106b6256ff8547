/*
 * Checks the first launch before consent: the main URL gets device parameters and is_mubao=0, the
 * bridge and mWxApi are created, and neither the activation mark nor privacy_agreed is stored.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first launch, before the privacy agreement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchLoadsMainUrlWithDeviceParamsAndRegistersBridgeAndWeChat() {
        MainActivity activity = App.launch().get();
        String mainUrl = activity.getString(R.string.main_url);

        // Both id parameters are present but empty on this launch.
        assertEquals(mainUrl + "&device-device_type=14&device-device_id=&device_id=&is_mubao=0",
                App.lastUrl(activity));
        assertNotNull(App.bridge(activity));
        assertNotNull(MainActivity.mWxApi);
        assertNull("no activation report before the agreement",
                SharedPreferencesUtil.getString(activity, "firstDownload", null));
        assertTrue(!SharedPreferencesUtil.getBoolean(activity, "privacy_agreed", false));
    }
}
