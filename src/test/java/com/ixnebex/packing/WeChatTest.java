/*
 * Tests WeChat login and the mini-program payment result, driving a Robolectric-launched
 * MainActivity. Before each test a WeChatApiStandIn server is started for the WeChat API host,
 * MainActivity's static login fields are reset, and the activity is launched through App.launch.
 * The answer helper delivers a BaseResp to an entry activity through the SDK's MMessageActV2
 * channel. Assertions then read the last URL loaded into the page through App.lastUrl, and the
 * tokens the server issued.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cyvelin.xinghedj.wxapi.WXEntryActivity;
import com.cyvelin.xinghedj.wxapi.WXPayEntryActivity;
import com.ixnebex.standin.WeChatApiStandIn;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** WeChat login, and the WeChat pay result handed to H5. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * Replaced inside failedUserinfoRequestNeitherCrashesNorLogsIn, so tearDown closes whichever
     * server is current.
     */
    private WeChatApiStandIn api;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the app's own resource values, so the server's appid and secret check on
        // access_token passes only when the app sends these.
        api = new WeChatApiStandIn(app.getString(R.string.wx_app_id), app.getString(R.string.wx_secret));
        // MainActivity keeps login state in static fields, which may carry over between tests in
        // one sandbox without this reset.
        MainActivity.WX_CODE = "";
        MainActivity.isWXLogin = false;
        main = App.launch();
    }

    @After
    public void tearDown() {
        // Stops the HTTP server at once (stop(0)).
        api.close();
    }

    /** Plays the WeChat app: sends the response through the SDK's own channel to the entry activity. */
    private static <T extends Activity> T answer(Class<T> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + app.getString(R.string.wx_app_id);
        args.bundle = bundle;
        // A false return fails here, before getNextStartedActivity could hand back null.
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records started activities instead of running them, and this call takes the
        // next one off that record, so each answer uses exactly one intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume, so the entry activity has handled the response
        // before this returns.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "wechat_sdk_demo";
        return resp;
    }

    @Test
    public void loginExchangesCodeAndCallsH5WithUserIds() throws Exception {
        MainActivity activity = main.get();
        // Login type 3 is the value that comes back as "type" in the H5 callback.
        App.bridge(activity).loginByThird(3, "", "", "");
        assertTrue(MainActivity.isWXLogin);

        // With code "code42" the server answers openid "openid-code42" and unionid
        // "union-openid-code42", and maps the token it issues to "code42".
        WXEntryActivity entry = answer(WXEntryActivity.class, auth(0, "code42"));
        assertTrue(entry.isFinishing());
        assertEquals("code42", MainActivity.WX_CODE);

        // The callback is awaited only after this, as when the user comes back from WeChat.
        main.pause().resume(); // back from WeChat
        App.idleUntil("login callback", () -> App.lastUrl(activity).startsWith("javascript:window.app_login_callback_v1("));
        String url = App.lastUrl(activity);
        // From "javascript:window.app_login_callback_v1('{...}')" this keeps just the text between
        // "('" and "')", i.e. the JSON object.
        JSONObject json = new JSONObject(url.substring(url.indexOf("('") + 2, url.lastIndexOf("')")));
        assertEquals("3", json.getString("type"));
        assertEquals("openid-code42", json.getString("openid"));
        assertEquals("union-openid-code42", json.getString("union_id"));
        assertEquals(activity.getString(R.string.wx_app_id), json.getString("appid"));
        // The token in the callback must be one this server issued, and issued for this login's
        // code.
        assertEquals("code42", api.tokens.get(json.getString("token")));
        assertEquals("0", json.getString("agent_id"));
        // The flag is cleared once login completes.
        assertFalse(MainActivity.isWXLogin);
    }

    @Test
    public void failedUserinfoRequestNeitherCrashesNorLogsIn() throws Exception {
        // The new server's constructor routes api.weixin.qq.com to its own port, so closing the
        // default one first leaves only one server running.
        api.close();
        AtomicInteger userinfoRequests = new AtomicInteger();
        Application app = RuntimeEnvironment.getApplication();
        api = new WeChatApiStandIn(app.getString(R.string.wx_app_id), app.getString(R.string.wx_secret)) {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestURI().getPath().equals("/sns/userinfo")) {
                    super.handle(exchange);
                    return;
                }
                userinfoRequests.incrementAndGet();
                // Only userinfo fails; access_token still succeeds through super.handle.
                send(exchange, 503, "text/plain", new byte[0]); // WeChat unreachable for this request
            }
        };
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records exceptions thrown on any thread, so a crash on a background thread shows up in
        // crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            MainActivity activity = main.get();
            App.bridge(activity).loginByThird(3, "", "", "");
            answer(WXEntryActivity.class, auth(0, "code43"));
            main.pause().resume();
            App.idleUntil("userinfo request", () -> userinfoRequests.get() == 1);
            // Gives the app time to handle the 503 after the request was counted, so a late crash
            // or callback is still caught.
            Thread.sleep(300);
            assertNull(crash.get());
            assertFalse(App.lastUrl(activity).startsWith("javascript:"));
        } finally {
            // Restores the handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void deniedOrCancelledLoginToastsAndDoesNotLogIn() throws Exception {
        MainActivity activity = main.get();
        // Pairs of response errCode and the expected toast text: -4 (denied) shows "3", -2
        // (cancelled) shows "2".
        String[][] cases = {{"-4", "3"}, {"-2", "2"}};
        for (String[] c : cases) {
            App.bridge(activity).loginByThird(3, "", "", "");
            WXEntryActivity entry = answer(WXEntryActivity.class, auth(Integer.parseInt(c[0]), null));
            assertTrue(entry.isFinishing());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(MainActivity.isWXLogin);
        }
        main.pause().resume();
        Thread.sleep(300);
        assertFalse(App.lastUrl(activity).startsWith("javascript:"));
        // No access token was issued, so no successful code exchange happened.
        assertTrue(api.tokens.isEmpty());
    }

    @Test
    public void payResultCodesAndMiniProgramExtMsgReachH5() {
        MainActivity activity = main.get();
        // Columns are errCode, extMsg and the expected JSON: errCode 0 gives code 1, -2 gives -1,
        // -1 gives 0; a JSON extMsg is embedded as an object, while non-JSON "paid" is left out.
        Object[][] cases = {
            {0, null, "{\"code\":1}"},
            {-2, null, "{\"code\":-1}"},
            {-1, null, "{\"code\":0}"},
            {0, "{\"orderId\":\"A1\"}", "{\"code\":1,\"extMsg\":{\"orderId\":\"A1\"}}"},
            {0, "paid", "{\"code\":1}"},
        };
        for (Object[] c : cases) {
            WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
            resp.errCode = (Integer) c[0];
            resp.extMsg = (String) c[1];
            WXPayEntryActivity entry = answer(WXPayEntryActivity.class, resp);
            assertTrue(entry.isFinishing());
            assertEquals("javascript:window.app_mini_pay_result('" + c[2] + "');", App.lastUrl(activity));
        }
    }
}
