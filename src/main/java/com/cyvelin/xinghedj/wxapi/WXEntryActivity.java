/*
 * Receives WeChat's reply to a login request. onCreate passes the launch intent to the shared
 * MainActivity.mWxApi, which calls onResp. When the request succeeds and MainActivity.isWXLogin is
 * set, onResp stores the auth code in the static MainActivity.WX_CODE; otherwise it clears that
 * flag or shows a toast. It then closes itself.
 */
package com.cyvelin.xinghedj.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ixnebex.packing.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信授权登录回调：用户授权后微信回调此 Activity，获取 WX_CODE 保存到 MainActivity 后 finish。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity.mWxApi must be set before WeChat opens this activity, because there is no
        // null check here. handleIntent parses the intent and calls onReq or onResp on this
        // activity.
        MainActivity.mWxApi.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 微信登录错误码：0=成功，-4=用户拒绝授权，-2=用户取消，其他=失败，finish 统一关闭本 Activity
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "3", Toast.LENGTH_LONG).show();
                // With the flag cleared, a later ERR_OK reply stores no code until the flag is set
                // again.
                MainActivity.isWXLogin = false;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "2", Toast.LENGTH_LONG).show();
                MainActivity.isWXLogin = false;
                break;
            case BaseResp.ErrCode.ERR_OK:
                // 用户允许后微信回调带 code，保存到 MainActivity.WX_CODE
                if (MainActivity.isWXLogin) {
                    // The cast assumes the reply came from a SendAuth request, so another response
                    // type would fail here.
                    MainActivity.WX_CODE = ((SendAuth.Resp) resp).code;
                    finish();
                } else {
                    Toast.makeText(this, "1", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Toast.makeText(this, "4", Toast.LENGTH_LONG).show();
                break;
        }
        finish();
    }
}
