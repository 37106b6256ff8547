/*
 * Stand-in for the MSA OAID SDK's entry point (the device's identifier service).
 * It answers every caller at once with one random UUID, kept for the whole process as a device keeps its OAID.
 * The system property msa.standin.oaid, when set, is the device's answer (all zeros under limited ad tracking).
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    private static final String OAID_PROPERTY = "msa.standin.oaid";

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        final String oaid;
        synchronized (System.class) {
            if (System.getProperty(OAID_PROPERTY) == null) {
                System.setProperty(OAID_PROPERTY, UUID.randomUUID().toString());
            }
            oaid = System.getProperty(OAID_PROPERTY);
        }
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return 0;
    }
}
