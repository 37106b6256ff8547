/*
 * Reads the carrier name of the registered network from TelephonyManager, returning an empty
 * string when the service or the name is missing.
 */
package com.ixnebex.packing;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    /**
     * @return 当前注册网络的运营商名称，取不到时为空串
     */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getNetworkOperatorName() == null) {
            return "";
        }
        return tm.getNetworkOperatorName();
    }
}
