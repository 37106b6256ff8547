/*
 * getDeviceIds initialises the identifier SDK with this object as its listener; the SDK hands an
 * IdSupplier to onSupport, which passes its OAID to the AppIdsUpdater given at construction.
 */
package com.ixnebex.packing;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * 通过 MSA 移动安全联盟 SDK 获取 OAID，结果交给 AppIdsUpdater
 */
public class MiitHelper implements IIdentifierListener {

    private final AppIdsUpdater listener;

    public MiitHelper(AppIdsUpdater callback) {
        listener = callback;
    }

    public void getDeviceIds(Context cxt) {
        int code = MdidSdkHelper.InitSdk(cxt, true, this);
        // The init result code is only logged.
        Log.i("MiitHelper", "InitSdk 返回 " + code);
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // A null supplier ends the call with no callback at all.
        if (supplier == null) {
            return;
        }
        String oaid = supplier.getOAID();
        if (listener != null) {
            listener.OnIdsAvalid(oaid);
        }
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(String ids);
    }
}
