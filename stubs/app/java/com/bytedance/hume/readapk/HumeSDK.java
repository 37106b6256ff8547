/*
 * Stand-in for the HumeSDK ad-attribution SDK (reads a sub-package's channel from the APK).
 * The channel is the one a run or test gives in the system property "hume.channel"; empty by default
 * (the main package).
 */
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {

    public static String getChannel(Context context) {
        return System.getProperty("hume.channel", "");
    }

    public static String getVersion() {
        return "stand-in";
    }
}
