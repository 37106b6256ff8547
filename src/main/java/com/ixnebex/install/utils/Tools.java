/*
 * Looks up this app's own package info and returns its versionCode, falling back to 0 when the
 * package manager cannot find the package.
 */
package com.ixnebex.install.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {

    /**
     * @return 已安装应用的 versionCode，取不到时为 0
     */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
