/*
 * Static helpers that report locale and build properties, plus a three-stage environment check.
 * isZhuoyitongEnv tries the process cgroup file, then the package that installed the app, then
 * several Build strings. It returns true at the first hit, so later stages are skipped. Each stage
 * catches and logs its own exceptions, so a failing stage counts as a miss instead of aborting the
 * whole check.
 */
package com.ixnebex.packing;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class DeviceUtil {

    /**
     * Returns the same value as getSystemModel, and getTem_Release matches getSystemVersion; both
     * pairs read Build fields directly.
     */
    public static String getTem_Model(){
        return Build.MODEL;
    }

    public static String getTem_Release(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统当前语言
     *
     * */

    public  static String getSystemLanguage() {
        // Only the language code is returned, so a default locale of zh-CN and one of zh-TW both
        // give "zh".
        return Locale.getDefault().getLanguage();

    }
    /**
     * 获取系统语言列表
     */
    public  static Locale[] getSystemLanguageList() {
        // These are the locales the runtime supports, not the user's ordered list of preferred
        // languages.
        return Locale.getAvailableLocales();
    }
    /**
     * 获取系统版本
     */
    public  static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * 获取手机型号
     */
    public  static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 获取手机厂商
     */
    public  static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 判断是否为卓易通环境
     */
    public static boolean isZhuoyitongEnv(Context context) {
        // Stages run in this order and the first true wins.
        if (isZhuoyitongCgroup()) return true;
        if (isInstalledByZhuoyiStore(context)) return true;
        return buildHasZhuoyiMark();
    }

    private static boolean isZhuoyitongCgroup() {
        try {
            File f = new File("/proc/self/cgroup");
            // A missing cgroup file is a plain miss and is not logged.
            if (!f.exists()) return false;
            BufferedReader br = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                // Joins all lines into one string so each keyword is searched across the whole
                // file in a single contains call.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } finally {
                br.close();
            }
            // The keywords are all lowercase, so lowering the content makes the match
            // case-insensitive.
            String content = sb.toString().toLowerCase();
            String[] keywords = {"isulad", "lxc", "zhuoyi", "anco", "com.huawei.zhuoyitong", "/lxc/", "/isulad/"};
            for (String kw : keywords) {
                if (content.contains(kw)) {
                    Log.i("cyvelin_params", "卓易通环境（cgroup 命中: " + kw + "）");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("cyvelin_params", "cgroup 检测异常: " + e.getMessage());
        }
        return false;
    }

    private static boolean isInstalledByZhuoyiStore(Context context) {
        try {
            String installer;
            // From API 30 the installer comes from getInstallSourceInfo, and earlier versions use
            // getInstallerPackageName. A null installer, such as a sideloaded app, fails the
            // equals check and returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());
            }
            if ("com.zhuoyi.appstore.lite".equals(installer)) {
                Log.i("cyvelin_params", "卓易通环境（安装来源命中）");
                return true;
            }
        } catch (Exception e) {
            Log.w("cyvelin_params", "安装来源检测异常: " + e.getMessage());
        }
        return false;
    }

    private static boolean buildHasZhuoyiMark() {
        try {
            // Null fields are skipped, and the first field that matches stops the loop.
            String[] fields = {Build.DISPLAY, Build.FINGERPRINT, Build.PRODUCT, Build.DEVICE, Build.MODEL};
            for (String v : fields) {
                if (v == null) continue;
                // Example: a FINGERPRINT such as "x/android/y" becomes "x//y" after the replace,
                // so it matches only if "droi" also appears somewhere else.
                String lower = v.toLowerCase();
                // "android" 本身含 "droi"，先去掉再匹配，免得普通设备被误判
                if (lower.contains("zhuoyi") || lower.replace("android", "").contains("droi")
                        || lower.contains("easyabroad")) {
                    Log.i("cyvelin_params", "卓易通环境（Build 命中: " + v + "）");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("cyvelin_params", "Build 检测异常: " + e.getMessage());
        }
        return false;
    }
}
