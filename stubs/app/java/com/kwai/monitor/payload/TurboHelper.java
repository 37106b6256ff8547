/*
 * Stand-in for the TurboHelper ad-attribution SDK (reads a sub-package's channel from the APK).
 * The channel is the one a run or test gives in the system property "turbo.channel"; empty by default.
 */
package com.kwai.monitor.payload;

import android.content.Context;

public class TurboHelper {

    public static String getChannel(Context context) {
        return System.getProperty("turbo.channel", "");
    }
}
