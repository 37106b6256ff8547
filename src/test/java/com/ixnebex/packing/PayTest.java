/*
 * Tests how MainActivity handles "pay" messages that H5 posts over the bridge, and links followed
 * in the main WebView. A pay value with id and path reports its result to H5 through
 * app_mini_pay_result. A value with a url opens alipays and weixin schemes as external VIEW
 * intents, or wraps them in the H5 middle-pay route on one product. Any other url loads in a
 * separate payWebView, which reports success back to H5 and is then dropped. Values that are empty
 * or have no url do nothing. The main WebView keeps its own host and sends other hosts and schemes
 * out as intents.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pay messages from H5, and pay and other sites' links in the main WebView. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The value is spliced into the JSON verbatim, so callers pass JSON literals, including the
     * quoted empty string.
     */
    private static void pay(MainActivity activity, String value) {
        App.bridge(activity).postMessage("{\"type\":\"pay\",\"value\":" + value + "}");
        App.lastUrl(activity); // runs what was posted
    }

    @Test
    public void miniProgramPayWithoutWeChatTellsH5CodeZero() {
        MainActivity activity = App.launch().get();
        // With nothing set up to handle the mini program, the result call carries code 0.
        pay(activity, "{\"id\":\"gh_123abc\",\"path\":\"pages/pay/index?order=7\"}");
        assertEquals("javascript:window.app_mini_pay_result('{\"code\":0}');", App.lastUrl(activity));
    }

    @Test
    public void schemesOpenExternallyWithToastWhenNoAppAndMiddlePageInThatEnvironment() {
        MainActivity activity = App.launch().get();
        // With activity checking on, startActivity fails when nothing resolves the intent, and the
        // user sees a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        pay(activity, "{\"url\":\"alipays://platformapi/startapp?id=1\"}");
        assertEquals("无法拉起支付宝，请确认已安装支付宝", ShadowToast.getTextOfLatestToast());

        // With checking off, the intent is recorded as started: ACTION_VIEW carrying the raw URL.
        shadowOf(activity.getApplication()).checkActivities(false);
        pay(activity, "{\"url\":\"alipays://platformapi/startapp?id=1\"}");
        Intent alipay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        assertEquals("alipays://platformapi/startapp?id=1", alipay.getDataString());

        ShadowBuild.setFingerprint("Android/sdk_phone64_x86_64/emu64x:15/AE3A.240806.005/1:userdebug/test-keys");
        pay(activity, "{\"url\":\"weixin://wap/pay?prepayid=9\"}"); // an ordinary device
        assertEquals("weixin://wap/pay?prepayid=9", shadowOf(activity).getNextStartedActivity().getDataString());

        // On this product with a browser installed, the URL is Base64-encoded with NO_WRAP, then
        // Uri-encoded into the middlePayPage route, and sent through a chooser whose EXTRA_INTENT
        // holds the VIEW intent.
        ShadowBuild.setProduct("zhuoyi_phone");
        App.installBrowser(activity);
        pay(activity, "{\"url\":\"weixin://wap/pay?prepayid=9\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String b64 = Base64.encodeToString("weixin://wap/pay?prepayid=9".getBytes(), Base64.NO_WRAP);
        assertEquals("https://h5.app.example/#/pages/middlePayPage/index?url=" + Uri.encode(b64), view.getDataString());
    }

    @Test
    public void otherUrlPaysInHiddenWebViewUntilSuccessNavigation() {
        MainActivity activity = App.launch().get();
        pay(activity, "{\"url\":\"https://pay.example/cashier?order=7\"}");
        // The pay WebView is a private field, read by reflection; a URL off the H5 host loads
        // there, not in the main WebView.
        WebView payWebView = ReflectionHelpers.getField(activity, "payWebView");
        assertEquals("https://pay.example/cashier?order=7", shadowOf(payWebView).getLastLoadedUrl());
        WebViewClient client = shadowOf(payWebView).getWebViewClient();

        // Ordinary https navigation inside the pay page continues in payWebView.
        assertFalse(client.shouldOverrideUrlLoading(payWebView, App.request("https://pay.example/step2", true)));
        // A weixin link is intercepted and opened externally. No script has run yet, so H5 has not
        // been told of any result.
        assertTrue(client.shouldOverrideUrlLoading(payWebView, App.request("weixin://wap/pay?p=1", true)));
        App.lastUrl(activity);
        assertEquals("weixin://wap/pay?p=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(App.web(activity).getLastEvaluatedJavascript());

        // A URL with orderStatus=1 ends the flow: payWebView is cleared and H5 is told true. The
        // try/catch wrapper keeps a missing app_pay_result from throwing.
        assertTrue(client.shouldOverrideUrlLoading(payWebView, App.request("https://pay.example/return?orderStatus=1", true)));
        assertNull(ReflectionHelpers.getField(activity, "payWebView"));
        assertEquals("try{window.app_pay_result&&window.app_pay_result(true)}catch(e){}",
                App.web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void emptyValueOrNoUrlDoesNothing() {
        MainActivity activity = App.launch().get();
        String before = App.lastUrl(activity);
        // Both an empty string value and an object without url leave the URL, started activities
        // and payWebView untouched.
        pay(activity, "\"\"");
        pay(activity, "{\"order\":7}");
        assertEquals(before, App.lastUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ReflectionHelpers.getField(activity, "payWebView"));
    }

    @Test
    public void payLinksInMainWebViewOpenExternally() {
        MainActivity activity = App.launch().get();
        WebViewClient client = App.web(activity).getWebViewClient();
        // An alipays link in the main WebView is intercepted and opened as an external intent.
        assertTrue(client.shouldOverrideUrlLoading(App.webView(activity), App.request("alipays://platformapi/x", true)));
        App.lastUrl(activity);
        assertEquals("alipays://platformapi/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Links on the H5 host stay in the WebView (false); other https hosts are intercepted.
        assertFalse(client.shouldOverrideUrlLoading(App.webView(activity), App.request("https://h5.app.example/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(App.webView(activity), App.request("https://other.example/x", true)));
        App.lastUrl(activity); // a page of another site opens outside the bridged WebView
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
