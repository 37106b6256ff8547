/*
 * Receives WeChat payment and mini-program replies and passes them on. onCreate gives the intent
 * to the shared MainActivity.mWxApi, which calls onResp. onResp turns errCode into a three-value
 * result and reads extMsg from mini-program replies. It hands both to
 * MainActivity.notifyPayResultToH5 and closes.
 */
package com.cyvelin.xinghedj.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixnebex.packing.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调入口：将支付结果转发到 MainActivity 通知 H5。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "cyvelin_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the shared API the intent cannot be parsed, so the activity closes at once and
        // no result is sent.
        if (MainActivity.mWxApi == null) {
            Log.e(TAG, "WXPayEntryActivity: mWxApi 未初始化");
            finish();
            return;
        }
        MainActivity.mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 不需要处理
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int resultCode = 0;
        // For example, errCode -2 (user cancel) becomes -1. Every failure other than a cancel
        // becomes 0, so the receiver cannot tell those failures apart.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                resultCode = 1;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resultCode = -1;
                break;
            default:
                resultCode = 0;
                break;
        }
        Log.i(TAG, "微信支付回调 errCode=" + baseResp.errCode + " code=" + resultCode
                + " type=" + baseResp.getType());
        // extData stays null for ordinary payment replies; only a WXLaunchMiniProgram.Resp carries
        // extMsg.
        String extData = null;
        if (baseResp instanceof WXLaunchMiniProgram.Resp) {
            extData = ((WXLaunchMiniProgram.Resp) baseResp).extMsg;
            Log.i(TAG, "小程序支付返回 extMsg=" + extData);
        }
        MainActivity.notifyPayResultToH5(resultCode, extData);
        finish();
    }
}
