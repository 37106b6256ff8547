/*
 * Runs a hybrid app shell: one WebView loads a configured main URL and exposes a bridge object
 * named "cyvelin" that page scripts call for payments, permissions, voice keep-alive, privacy
 * consent, storage and device queries. Each time the activity starts, onStart chooses either the
 * full flow (WebView and WeChat SDK setup, channel detection, first-install activation report,
 * update check) or a light flow that sets up only the WebView and SDK until the page sends
 * receptAgreement. The update check runs on a worker thread and shows a dialog. DownloadTask then
 * saves the APK to the private files directory, checks its package, signature and versionCode,
 * records the versions in update_prefs and opens the system installer. Native results reach the
 * page through javascript: calls on the main thread. State is shared through the static instance,
 * the one-shot flags firstInit and appFlowStarted, and the microphone-permission flags.
 */
package com.ixnebex.packing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bytedance.hume.readapk.HumeSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kwai.monitor.payload.TurboHelper;
import com.ixnebex.install.utils.Tools;
import com.ixnebex.install.view.CommonProgressDialog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionNo;
import com.yanzhenjie.permission.PermissionYes;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Main WebView, assigned in initWebView. Back handling, login, permission and pay callbacks
     * all call it, so they need initWebView to have run first.
     */
    private WebView wv_main;
    private WebView payWebView;
    private MwJavascriptInterface mwJavascriptInterface;
    /**
     * Copied from R.bool.loading_animation in initWebView. It decides whether onPageStarted shows
     * the loading dialog and onPageFinished closes it.
     */
    private boolean loading_animation = false;
    /**
     * True while the "firstDownload" preference is absent. requestPermission and doActiveReport
     * re-read it on each call, so the cached value is only a snapshot.
     */
    private boolean firstDownload=true;
    /**
     * One-shot guard shared by init and initLight, so the WebView and WeChat SDK are set up at
     * most once per activity instance. onRequestPermissionsResult also checks it before calling
     * init for request code 2.
     */
    private boolean firstInit = true;
    /**
     * Keeps initAppFlow to one run per activity instance, although onStart calls it every time the
     * activity becomes visible.
     */
    private boolean appFlowStarted = false;
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Filled from string resources by initWeChat. loadWXUserInfo reads both values to build the
     * token request, so it needs initWeChat to have run.
     */
    private static String WX_APP_ID = null;
    private static String WX_SECRET = null;
    /**
     * Set by intentToWX just before the auth request is sent. onResume consumes it together with a
     * non-empty WX_CODE, then clears it so the user-info fetch runs once per login.
     */
    public static boolean isWXLogin = false;
    private static final String DOWNLOAD_NAME = "ixnebex.apk";
    /**
     * Only read in the code shown here. onResume starts the WeChat user-info fetch only when this
     * is non-empty and isWXLogin is set.
     */
    public static String WX_CODE = "";
    private String nick_name = "";
    private String head_img_url = "";
    /**
     * Stays null until initWeChat registers the app id. openWxMiniProgramPay checks for null, but
     * intentToWX calls it directly.
     */
    public static IWXAPI mWxApi;
    @SuppressLint("StaticFieldLeak")
    public static MainActivity instance;
    /**
     * Pending file-chooser callback from onShowFileChooser. It must receive exactly one value,
     * which onActivityResult delivers for REQUEST_SELECT_FILE before clearing it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Shares the value 5 with REQUEST_CODE_RECORD_PERMISSION without conflict, because one is an
     * activity-result code and the other a permission-request code, each handled by a different
     * callback.
     */
    private final static int FILECHOOSER_RESULTCODE = 5;
    private ValueCallback<Uri> mUploadMessage;
    private static final int REQUEST_CODE_SETTING = 300;
    private SendAuth.Req req;
    private CommonProgressDialog pBar;
    /**
     * Partial wake lock used as the keep-alive fallback. It is created by acquireVoiceWakeLock and
     * released by releaseVoiceWakeLock or onDestroy.
     */
    private PowerManager.WakeLock voiceWakeLock;
    /**
     * Placeholder recorder held by startMicHold. A non-null value means the hold is active;
     * stopMicHold and onDestroy stop, release and null it.
     */
    private AudioRecord micHoldRecord;

    /**
     * Handled by the AndPermission callbacks getMultiYes and getMultiNo. Request codes 2, 3 and 4
     * appear as literals in onRequestPermissionsResult and the bridge.
     */
    private static final int REQUEST_CODE_PERMISSION_SD = 101;
    private static final int REQUEST_CODE_RECORD_PERMISSION = 5;
    private static final int REQUEST_CODE_ALBUM_CAMERA_PERMISSION = 6;
    /**
     * OAID set by the MiitHelper callback, or null when none is available. buildMainUrl sends an
     * empty device id while it is null.
     */
    private String authString = null;
    private String imeiString = "";
    private String oaidString = "";
    /**
     * True between a RECORD_AUDIO request (code 3 or 5) and its result. It lets a second caller
     * wait on the open system dialog instead of opening another.
     */
    private boolean micPermissionRequestPending = false;
    /**
     * Set when the page's getRecordingPermission is waiting for the shared microphone result.
     * handleMicPermissionResult answers it and clears it.
     */
    private boolean micPermissionH5Waiting = false;
    /**
     * Set when iosKeepAlive is waiting for the microphone result before starting the keep-alive
     * service.
     */
    private boolean micKeepAliveWaiting = false;

    /**
     * Dialog for the AndPermission rationale step: the positive button resumes the pending request
     * and the negative button cancels it.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            AlertDialog.build(MainActivity.this)
                    .setTitle("友情提示")
                    .setMessage("获取SD卡读取权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            rationale.resume();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            rationale.cancel();
                        }
                    })
                    .show();
        }
    };

    /**
     * Asks the system for the given permissions with request code 2 only while the "firstDownload"
     * preference is absent. The code-2 result then calls init if firstInit is still set; on later
     * launches init runs at once.
     */
    private void requestPermission(String[] permissions){
        firstDownload= SharedPreferencesUtil.getString(this,"firstDownload",null)==null;
        if (firstDownload){
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else{
            init();
        }
    }
    /**
     * Only sets light night mode, records instance and inflates the layout. All WebView, SDK and
     * network setup waits for onStart, which can choose between the full and the light flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 固定使用浅色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        instance = this;
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        // onStart runs on every return to the foreground. The appFlowStarted and firstInit guards
        // make later calls return at once, so nothing is loaded or reported twice.
        super.onStart();
        // 已同意隐私政策、子包或 platform=other 时走完整初始化，否则只做轻量初始化
        if (SharedPreferencesUtil.getBoolean(this, KEY_PRIVACY_AGREED, false) || isSubPackage() || isPlatformOther()) {
            initAppFlow();
        } else {
            initLight();
        }
    }

    /**
     * True only when main_url has platform=other, either in the query or in the hash route;
     * getMainUrlParam returns "" when the parameter is absent.
     */
    private boolean isPlatformOther() {
        try {
            return "other".equals(getMainUrlParam("platform"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any non-empty channel string from HumeSDK marks a sub-package build that skips the privacy
     * gate. An exception from the SDK counts as no sub-package.
     */
    private boolean isSubPackage() {
        try {
            String ch = HumeSDK.getChannel(this);
            return ch != null && !ch.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** 用户已同意隐私政策或属于子包 App 时的完整初始流程 */
    private void initAppFlow() {
        // 每个页面只走一次，onStart 再次进入（如从后台返回）时不重复上报和弹更新
        if (appFlowStarted) return;
        // Sets the flag before doing any work, so a second call during this run returns at once.
        // When initLight has already run, init does nothing because firstInit is already false.
        appFlowStarted = true;
        init();
        // 初始化渠道（HumeSDK / TurboHelper）
        initChannel();
        // initChannel has just run, and getIsMubao returns 0 whenever a channel is stored. So any
        // install with a detected channel takes the OAID branch even if main_url says is_mubao=1.
        if (getIsMubao() == 1) {
            // is_mubao=1：直接上报激活并检查版本
            doActiveReport();
            checkForUpdate(Tools.getVersion(MainActivity.this));
        } else {
            // 否则先获取 OAID，再上报激活并检查版本
            final MiitHelper mHelper = new MiitHelper(new MiitHelper.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(String ids) {
                    authString = ids;
                    oaidString = ids;
                    // 全零 OAID 视为无效：不作为设备标识上报，激活上报与版本检查照常进行
                    if ("00000000-0000-0000-0000-000000000000".equals(authString)) {
                        authString = null;
                        oaidString = "";
                    }
                    // The activation post and update check are sent through runOnUiThread, so they
                    // start from the main thread whichever thread delivers the ids.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doActiveReport();
                            checkForUpdate(Tools.getVersion(MainActivity.this));
                        }
                    });
                }
            });

            try {
                mHelper.getDeviceIds(this);
            } catch (RuntimeException e) {
                // 获取设备标识失败时延迟 1 秒再上报激活并检查版本
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doActiveReport();
                                checkForUpdate(Tools.getVersion(MainActivity.this));
                            }
                        });
                    }
                }, 1000);
            }
        }
    }

    /** 引导页阶段：只初始化 WebView 和微信 SDK，不启动网络/版本检查 */
    private void initLight() {
        // Has the same body as init and shares the firstInit guard, so whichever of the two runs
        // first does the setup and the other becomes a no-op.
        if (!firstInit) return;
        firstInit = false;
        initWebView();
        initWeChat();
    }


    /**
     * Posts an activation report once per install: only while "firstDownload" is absent and only
     * if main_url contains "is_active". Example: main_url ".../game/start?is_active=1" gives base
     * "..." and posts "oaid=<id>" to ".../open/active". A main_url without "/game/start" makes
     * substring throw, and the catch only logs.
     */
    private void doActiveReport() {
        try {
            this.firstDownload = SharedPreferencesUtil.getString(this, "firstDownload", null) == null;
            if (this.firstDownload) {
                String mainUrl = getResources().getString(R.string.main_url);
                if (mainUrl.indexOf("is_active") != -1) {
                    String baseUrl = mainUrl.substring(0, mainUrl.indexOf("/game/start"));
                    HttpUtil.doPostAsyn(baseUrl + "/open/active", "oaid=" + oaidString, new HttpUtil.CallBack() {
                        public void onRequestComplete(String result) {
                            Log.i("open/active", result);
                            // The flag is written only inside the completion callback, so the
                            // report is sent again on later launches until a request has
                            // completed.
                            SharedPreferencesUtil.putString(MainActivity.this, "firstDownload", "true");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w("cyvelin_params", "active 上报异常: " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed and sent to handleBack, so Activity's default
        // finish-on-back never runs; the app goes to the background when there is no WebView
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键交由 handleBack 处理（通知 H5 后 goBack / moveTaskToBack）
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the two-step WeChat user-info fetch when returning from WeChat with a code.
        // Clearing isWXLogin right after keeps later resumes from fetching again with the same
        // code.
        if(isWXLogin&&WX_CODE.length()>0)
        {
            loadWXUserInfo();
            isWXLogin = false;
        }
    }

    /**
     * 读取 main_url 里的指定 query 参数。
     *
     * 兼容 hash 路由：query 可能在 fragment 里（如 #/home?platform=xxx）。
     */
    private String getMainUrlParam(String name) {
        // Example: main_url ".../index.html#/home?platform=other" has no real query, so
        // getQueryParameter returns null. The fragment "/home?platform=other" is cut to
        // "platform=other" and parsed under a dummy host, giving "other". Missing parameters, a
        // missing resource or parse errors all give "".
        try {
            String mainUrl = getResources().getString(R.string.main_url);
            if (mainUrl == null) return "";
            Uri uri = Uri.parse(mainUrl);
            String value = uri.getQueryParameter(name);
            if (value != null) return value;
            String fragment = uri.getFragment();
            if (fragment != null && fragment.contains("?")) {
                String frag = fragment.substring(fragment.indexOf("?") + 1);
                Uri fUri = Uri.parse("http://x/?" + frag);
                value = fUri.getQueryParameter(name);
                if (value != null) return value;
            }
        } catch (Exception e) {
            Log.e("cyvelin_params", "解析 main_url 参数失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * 检查更新（带超时和异常处理）
     */
    private void checkForUpdate(final int currentVersionCode) {
        // Runs on a new thread because HttpURLConnection must not block the main thread. It posts
        // {platform, organization, versionCode} as JSON, with a 10 s connect timeout and a 15 s
        // read timeout.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://api.app.example/api/common/getApkVersion");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);

                    JSONObject reqJson = new JSONObject();
                    reqJson.put("platform", getMainUrlParam("platform"));
                    reqJson.put("organization", getMainUrlParam("organization"));
                    reqJson.put("versionCode", currentVersionCode);

                    OutputStream os = conn.getOutputStream();
                    os.write(reqJson.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    Log.i("cyvelin_params", "版本检查请求: " + reqJson.toString());

                    // A non-200 HTTP status, a business code other than 200 or a missing data
                    // object each ends the check with only a log entry, so the user sees nothing.
                    int httpCode = conn.getResponseCode();
                    if (httpCode != 200) {
                        Log.e("cyvelin_params", "版本检查 HTTP " + httpCode);
                        return;
                    }

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    conn.disconnect();

                    String body = sb.toString();
                    Log.i("cyvelin_params", "版本检查返回: " + body);

                    JSONObject obj = new JSONObject(body);
                    int code = obj.optInt("code", -1);
                    if (code != 200) {
                        Log.e("cyvelin_params", "版本检查业务码 " + code + ": " + obj.optString("message"));
                        return;
                    }
                    JSONObject data = obj.optJSONObject("data");
                    if (data == null) {
                        Log.e("cyvelin_params", "版本检查 data 为空");
                        return;
                    }

                    // A missing versionCode reads as 0, which never exceeds the current version,
                    // so such a response counts as up to date.
                    int newVersionCode = data.optInt("versionCode", 0);
                    final String newVersionName = data.optString("versionName", "");
                    final String content = data.optString("content", "发现新版本，是否更新？");
                    final String apkUrl = data.optString("url", "");

                    // Both records are written by DownloadTask before the installer opens.
                    // Example: records 12 and 11, server still offers 12, current build 11 gives
                    // 12>=12 and 11>=11, so the prompt is skipped. If the install was abandoned
                    // and current is still 10, then 10>=11 fails and the dialog appears again.
                    if (newVersionCode > currentVersionCode) {
                        // 已记录该服务端版本且当前版本已达到其下载包版本（确已安装）则跳过提示
                        android.content.SharedPreferences prefs = getSharedPreferences("update_prefs", MODE_PRIVATE);
                        int lastInstalledServerVer = prefs.getInt("last_installed_server_version", 0);
                        if (lastInstalledServerVer >= newVersionCode
                                && currentVersionCode >= prefs.getInt("last_installed_apk_version", 0)) {
                            Log.i("cyvelin_params", "服务端版本 " + newVersionCode + " 已安装过（记录 " + lastInstalledServerVer + "），跳过提示");
                            return;
                        }
                        Log.i("cyvelin_params", "发现新版本: " + newVersionName + " (" + newVersionCode + ") 当前: " + currentVersionCode);
                        // The dialog must be built on the main thread, hence runOnUiThread from
                        // the worker thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showDialog(currentVersionCode, newVersionName, content, apkUrl, newVersionCode);
                            }
                        });
                    } else {
                        Log.i("cyvelin_params", "已是最新版本（本地 " + currentVersionCode + " >= 服务端 " + newVersionCode + "）");
                    }
                } catch (Exception e) {
                    Log.e("cyvelin_params", "版本检查失败: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The versionName argument is not shown to the user; the dialog body is the server's content
     * text. The positive button hands versionCode to DownloadTask, which records it for the skip
     * logic in checkForUpdate.
     */
    private void showDialog(final int currentVersionCode, String versionName, final String content,
                            final String apkUrl, final int versionCode) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("版本更新")
                .setMessage(content)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // pBar must be assigned before execute, because execute calls onPreExecute
                        // on this thread and onPreExecute shows pBar straight away.
                        pBar = new CommonProgressDialog(MainActivity.this);
                        pBar.setCanceledOnTouchOutside(false);
                        pBar.setTitle("正在下载");
                        pBar.setCustomTitle(LayoutInflater.from(MainActivity.this).inflate(R.layout.title_dialog, null));
                        pBar.setMessage("正在下载");
                        pBar.setIndeterminate(true);
                        pBar.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
                        pBar.setCancelable(true);
                        final DownloadTask downloadTask = new DownloadTask(MainActivity.this, versionCode);
                        downloadTask.execute(apkUrl);
                        // Cancelling the progress dialog calls cancel(true), which interrupts the
                        // worker. AsyncTask then calls onCancelled instead of onPostExecute, and
                        // onCancelled releases the wake lock.
                        pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadTask.cancel(true);
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static final String FROM_CHANNEL_KEY = "from_channel";

    /**
     * 初始化渠道：优先 HumeSDK，取不到时用 TurboHelper，取到的渠道存入本地。
     */
    private void initChannel() {
        // Uses HumeSDK first and falls back to TurboHelper when HumeSDK gives null or empty. A
        // non-empty result is stored under from_channel, where it stays across launches and drives
        // buildMainUrl and getIsMubao.
        try {
            String ch = HumeSDK.getChannel(this);
            if (ch == null || ch.isEmpty()) {
                ch = TurboHelper.getChannel(this);
            } else {
                // HumeSDK 返回的格式可能是 {"channel": "xxx"}，需要提取出 xxx
                if (ch.indexOf("\": \"") != -1) {
                    ch = ch.substring(ch.indexOf(":"));
                    ch = ch.substring(ch.indexOf("\"") + 1, ch.indexOf("\"}"));
                }
                // HumeSDK 版本号和渠道
                Log.e("HumeSDK", ch);
                Log.e("HumeSDK", HumeSDK.getVersion());
            }
            if (ch != null && !ch.isEmpty()) {
                // 写入本地，buildMainUrl 会追加到主链接
                SharedPreferencesUtil.putString(this, FROM_CHANNEL_KEY, ch);
                Log.i("cyvelin_params", FROM_CHANNEL_KEY + " 已存本地: " + ch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录原始参数（key-value 形式打印，便于排查问题）
     */
    private void logUrlParams(String urlString) {
        // Only writes to the log and never changes the URL. Hash-route pairs are split on "&" and
        // on the first "=", and are not URL-decoded. Example: "#/p?a=1&b" logs [a] = 1 and [b] =
        // "" and counts 2 parameters.
        try {
            Log.i("cyvelin_params", "== 页面加载 URL: " + urlString);
            if (urlString == null || urlString.isEmpty()) {
                Log.w("cyvelin_params", "== URL 为空");
                return;
            }
            Uri uri = Uri.parse(urlString);
            StringBuilder sb = new StringBuilder();
            int count = 0;

            // 1. 正常查询参数（? 后、# 前）
            String query = uri.getQuery();
            if (query != null && !query.isEmpty()) {
                for (String key : uri.getQueryParameterNames()) {
                    sb.append("\n  [").append(key).append("] = ").append(uri.getQueryParameter(key));
                    count++;
                }
            }

            // 2. 片段内的查询参数（hash 路由模式：#/pages/index/index?key=value）
            String fragment = uri.getFragment();
            if (fragment != null && fragment.contains("?")) {
                String fQuery = fragment.substring(fragment.indexOf("?") + 1);
                Log.i("cyvelin_params", "== 片段内查询串: " + fQuery);
                for (String pair : fQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String k = kv[0];
                    String v = kv.length > 1 ? kv[1] : "";
                    sb.append("\n  [").append(k).append("] = ").append(v);
                    count++;
                }
            }

            if (count == 0) {
                Log.w("cyvelin_params", "== URL 无查询参数");
            } else {
                sb.append("\n== 共 ").append(count).append(" 个参数 ==");
                Log.i("cyvelin_params", sb.toString());
            }
        } catch (Exception e) {
            Log.e("cyvelin_params", "URL 解析失败: " + e.getMessage());
        }
    }

    /**
     * Downloads one APK URL. The String result is an error message, or null for success, which
     * onPostExecute checks. pBar belongs to the outer activity and must already be built when
     * execute is called.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String savedFileName;
        private int serverVersionCode = 0;

        /**
         * With this constructor serverVersionCode stays 0, so onPostExecute skips writing the
         * update_prefs records.
         */
        public DownloadTask(Context context) {
            this.context = context;
        }

        public DownloadTask(Context context, int versionCode) {
            this.context = context;
            this.serverVersionCode = versionCode;
        }

        /**
         * Example progress: a Content-Length of 2,000,000 with 500,000 bytes read publishes 25.
         * The product is computed in long, so large files do not overflow int.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // getContentLength returns -1 when the server sends no length. In that case no
                // progress is published, the dialog stays indeterminate and the size check below
                // is skipped.
                int fileLength = connection.getContentLength();
                // 保存到应用私有目录
                File appDir = context.getFilesDir();
                if (!appDir.exists()){
                    appDir.mkdirs();
                }
                // 每次下载使用唯一文件名
                savedFileName = "ixnebex_" + System.currentTimeMillis() + ".apk";
                File outFile = new File(appDir, savedFileName);
                input = connection.getInputStream();
                output = new FileOutputStream(outFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Returning null here looks like success, but AsyncTask does not call
                    // onPostExecute for a cancelled task, so onCancelled runs instead.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // 校验下载完整性
                if (fileLength > 0 && total != fileLength) {
                    Log.e("cyvelin_params", "下载不完整: " + total + " != " + fileLength);
                    return "下载不完整: " + total + " != " + fileLength;
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Runs on the main thread inside execute(). It takes a partial wake lock with no timeout
         * so the CPU keeps downloading while the screen is off; onPostExecute or onCancelled
         * releases it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            pBar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            pBar.setIndeterminate(false);
            pBar.setMax(100);
            pBar.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // 用户取消下载时不会走 onPostExecute，在此释放 WakeLock
            mWakeLock.release();
        }

        /**
         * Checks run in order: matching package and signature, then a versionCode higher than the
         * running build, then the version records, then the installer. Example: downloaded 10 with
         * current 10 is rejected and the file deleted. A versionCode of 0, meaning it could not be
         * read, passes the version check.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            pBar.dismiss();
            if (result != null) {
                Toast.makeText(context, "更新下载失败：" + result, Toast.LENGTH_LONG).show();
            } else {
                File appDir = context.getFilesDir();
                File apkFile = new File(appDir, savedFileName);
                if (!isSignedAsInstalledApp(context, apkFile)) {
                    Log.e("cyvelin_params", "下载包包名或签名与当前应用不一致");
                    Toast.makeText(context, "更新失败：安装包签名校验未通过", Toast.LENGTH_LONG).show();
                    apkFile.delete();
                    return;
                }
                int downloadedVersionCode = getApkVersionCode(context, apkFile);
                int currentVersionCode = Tools.getVersion(context);
                Log.i("cyvelin_params", "下载包 versionCode=" + downloadedVersionCode
                        + " 当前=" + currentVersionCode);
                if (downloadedVersionCode > 0 && downloadedVersionCode <= currentVersionCode) {
                    String msg = "更新失败：服务端包版本(" + downloadedVersionCode + ")未高于当前版本("
                            + currentVersionCode + ")，请通知运营更新下载包";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    // 删除无效包
                    apkFile.delete();
                    return;
                }
                // 记录服务端版本号与下载包 versionCode；当前版本达到该包版本（已装上）后，检查更新时跳过该服务端版本
                if (serverVersionCode > 0) {
                    context.getSharedPreferences("update_prefs", MODE_PRIVATE)
                            .edit().putInt("last_installed_server_version", serverVersionCode)
                            .putInt("last_installed_apk_version", downloadedVersionCode).apply();
                    Log.i("cyvelin_params", "已记录安装的服务端版本: " + serverVersionCode);
                }
                installApk(MainActivity.this, appDir.getPath(), savedFileName);
            }
        }
    }

    /**
     * 初始化微信SDK
     */
    public void initWeChat(){
        // On success the SDK is registered with the app id, and mWxApi is usable by login and
        // mini-program pay. In the other branch a blocking dialog exits the app and mWxApi stays
        // null.
        WX_APP_ID = getResources().getString(R.string.wx_app_id);
        WX_SECRET = getResources().getString(R.string.wx_secret);
        if (WX_APP_ID==null||WX_SECRET==null){
            showQuestion("微信密钥出错出错！");
        }else{
            //实例WXAPIFactory
            mWxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
            // 将应用的appId注册到微信
            mWxApi.registerApp(WX_APP_ID);
        }
    }

    /**
     * The dialog's only button calls System.exit(0), so it is used only for fatal configuration
     * errors such as a missing main URL or WeChat key.
     */
    private void showQuestion(String mes)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // 设置正面按钮
        builder.setTitle(mes);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 退出应用程序
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Runs two sequential GET requests off the main thread: the code is exchanged for access_token
     * and openid, then those fetch the profile. The ids and token travel in a Bundle through
     * mHandler, because the WebView callback must run on the main thread.
     */
    private void loadWXUserInfo()
    {
        // 子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                String access_token_url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                        + WX_APP_ID + "&secret=" + WX_SECRET + "&code=" + WX_CODE
                        + "&grant_type=authorization_code";
                String access_token_result = HttpUtil.doGet(access_token_url);
                // When the token response is null nothing happens and the page gets no login
                // callback.
                if (access_token_result != null) {
                    Gson gson = new Gson();
                    WeiXinBean weiXinBean = gson.fromJson(access_token_result, WeiXinBean.class);
                    String getuserinfo_url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                            + weiXinBean.getAccess_token() + "&openid=" + weiXinBean.getOpenid();
                    String auth_result = HttpUtil.doGet(getuserinfo_url);
                    WeixinUserInfoBean weixinUserInfoBean = gson.fromJson(auth_result,
                            WeixinUserInfoBean.class);
                    if (weixinUserInfoBean == null) {
                        return; // userinfo 请求失败，不登录
                    }
                        // The nickname and avatar are kept only in fields. The Bundle sent to the
                        // page carries type "3", union id, app id, openid, token and agent_id "0".
                        nick_name = weixinUserInfoBean.getNickname();
                        head_img_url = weixinUserInfoBean.getHeadimgurl();
                    Message msg = new Message();
                    Bundle mBundle = new Bundle();// 存放数据
                    mBundle.putString("type", "3");
                    mBundle.putString("union_id", weixinUserInfoBean.getUnionid());
                    mBundle.putString("appid", WX_APP_ID);
                    mBundle.putString("openid", weiXinBean.getOpenid());
                    mBundle.putString("token", weiXinBean.getAccess_token());
                    mBundle.putString("agent_id","0");
                    msg.obj = mBundle;
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. Bridge methods, which the WebView calls on its own background thread, use it to
     * reach the UI. The what=1 message carries a login Bundle.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    Bundle reBundle = (Bundle) msg.obj;
                    String type = reBundle.getString("type", "0");
                    String union_id = reBundle.getString("union_id", "0");
                    String appid = reBundle.getString("appid", "0");
                    String openid = reBundle.getString("openid", "0");
                    String token = reBundle.getString("token", "0");
                    String agent_id = reBundle.getString("agent_id", "0");

                    loginCallBack(type, union_id, appid, openid, token, agent_id);
                    break;
                }
            }
        }
    };

     /**
      * 网页登录回调
      */
     private void loginCallBack(String type, String union_id, String appid, String openid,String token,String agent_id)
     {
         // Serialises the six fields into a JSON object and passes it as a single-quoted string to
         // window.app_login_callback_v1, so the page receives text it has to parse.
         Gson gson=new Gson();
         JsonObject jsonObject=new JsonObject();
         jsonObject.addProperty("type", type);
         jsonObject.addProperty("union_id", union_id);
         jsonObject.addProperty("appid", appid);
         jsonObject.addProperty("openid", openid);
         jsonObject.addProperty("token", token);
         jsonObject.addProperty("agent_id", agent_id);
         String json = gson.toJson(jsonObject);
        wv_main.loadUrl("javascript:window.app_login_callback_v1('" +json+ "');");
     }

    /**
     * 加载网页
     */
    private void init(){
        // Same guard as initLight; whichever runs first sets up the WebView and SDK, and the other
        // returns at once.
        if (!firstInit) return;
        firstInit = false;
        initWebView();
        initWeChat();
    }
    /**
     * 生成主链接（含设备标识、渠道、is_mubao 等参数）
     */
    public String buildMainUrl() {
        // Appends parameters with "&", so main_url is expected to already carry a query. Example:
        // no OAID, stored channel "a b", no is_mubao: adds
        // &device-device_type=14&device-device_id=&device_id=&from_channel=a+b&is_mubao=0.
        // URLEncoder encodes a space as "+".
        String url = getResources().getString(R.string.main_url);
        if (url == null) return null;
        String identifier = authString == null ? "" : authString;
        url += "&device-device_type=14&device-device_id=" + identifier + "&device_id=" + identifier;
        // 本地有渠道时追加 from_channel（编码失败则用原值）
        String fromChannel = SharedPreferencesUtil.getString(this, FROM_CHANNEL_KEY, "");
        if (!fromChannel.isEmpty()) {
            String encoded = fromChannel;
            try {
                encoded = URLEncoder.encode(fromChannel, "UTF-8");
            } catch (Exception e) {
            }
            url += "&from_channel=" + encoded;
            Log.i("cyvelin_params", "H5 链接追加 from_channel=" + fromChannel);
        }
        // Appended even when main_url already has is_mubao, so the final URL can hold it twice.
        // getIsMubao reads the original value from main_url.
        String isMubaoValue = String.valueOf(getIsMubao());
        url += "&is_mubao=" + isMubaoValue;
        Log.i("cyvelin_params", "H5 链接追加 is_mubao=" + isMubaoValue);
        return url;
    }

    /**
     * 本地有 from_channel 时为 0；否则取 main_url 的 is_mubao 参数，"1" 为 1，其余为 0。
     */
    private int getIsMubao(){
        // A stored from_channel always gives 0. Otherwise main_url's is_mubao of exactly "1" gives
        // 1, and any other value, including a missing one, gives 0.
        String fromChannel = SharedPreferencesUtil.getString(this, FROM_CHANNEL_KEY, "");
        if (!fromChannel.isEmpty()) return 0;
        String mubaoParam = getMainUrlParam("is_mubao");
        if (!mubaoParam.isEmpty()) return "1".equals(mubaoParam) ? 1 : 0;
        return 0;
    }

    /**
     * 边缘右滑返回：在 wv_main 上监听触摸。
     *
     * 触发条件：DOWN 在屏左缘 30dp 内，MOVE 水平位移 > 120dp 且 dx > 1.5*|dy| → handleBack。
     * 其余事件不消费，继续下发给 WebView。
     */
    private void setupEdgeSwipeBack() {
        // Thresholds are converted from dp to pixels. Example: density 3 gives a 90 px edge zone
        // and a 360 px trigger distance.
        final float edgePx = 30f * getResources().getDisplayMetrics().density;
        final float triggerPx = 120f * getResources().getDisplayMetrics().density;
        // One-element arrays give the anonymous listener mutable state across touch events,
        // because captured locals must be effectively final.
        final float[] downX = new float[1];
        final float[] downY = new float[1];
        final boolean[] edgeHit = new boolean[1];
        Log.i("cyvelin_params", "边缘返回手势已挂载 (edge=" + (int)edgePx + "px, trigger=" + (int)triggerPx + "px)");
        wv_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX[0] = event.getX();
                        downY[0] = event.getY();
                        edgeHit[0] = downX[0] <= edgePx;
                        Log.i("cyvelin_params", "edgeDown x=" + (int)downX[0] + " y=" + (int)downY[0] + " edgeHit=" + edgeHit[0]);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!edgeHit[0]) break;
                        float dx = event.getX() - downX[0];
                        float dy = Math.abs(event.getY() - downY[0]);
                        // Example at density 3: a move of dx=400, dy=100 passes 400>360 and
                        // 400>150 and triggers. Clearing edgeHit first means the rest of the same
                        // gesture cannot trigger again, and only this one MOVE is consumed.
                        if (dx > triggerPx && dx > dy * 1.5f) {
                            edgeHit[0] = false; // 单次触发
                            Log.i("cyvelin_params", "edgeSwipe TRIGGER dx=" + (int)dx + " -> goBack");
                            handleBack();
                            return true;
                        }
                        // 纵向滑动为主时取消本次判定
                        if (dy > triggerPx && dy > dx * 1.5f) {
                            edgeHit[0] = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        edgeHit[0] = false;
                        break;
                }
                // Returning false leaves every other event to the WebView, so scrolling and taps
                // work normally.
                return false;
            }
        });
    }

    /**
     * 返回总入口：先通知 H5，WebView 有历史则 goBack，否则退到后台。
     */
    private void handleBack() {
        // The page notification is only posted, so the javascript: call runs after goBack or
        // moveTaskToBack has been issued. moveTaskToBack(false) moves the task only when this
        // activity is the task root.
        notifyH5GoBack();
        if (wv_main != null && wv_main.canGoBack()) {
            wv_main.goBack();
        } else {
            moveTaskToBack(false);
        }
    }

    /**
     * 在主线程回调 H5 的 app_goback，参数为 {"code":1}。
     */
    private void notifyH5GoBack() {
        // Needs wv_main to be set, because it is dereferenced before posting. The javascript: URL
        // must be loaded on the WebView's thread, which post provides.
        final String json = "{\"code\":1}";
        wv_main.post(new Runnable() {
            @Override
            public void run() {
                Log.i("cyvelin_params", "回调 H5 app_goback: " + json);
                try {
                    wv_main.loadUrl("javascript:window.app_goback('" + json + "');");
                } catch (Exception e) {
                    Log.e("cyvelin_params", "回调 app_goback 失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 通过 app_mini_pay_result 回调 H5 支付结果：{"code":code}，extMsg 为 JSON 对象时附加为 extMsg 字段。
     */
    public static void notifyPayResultToH5(final int code, final String extMsg) {
        // Static so code without an activity reference can report a mini-program pay result.
        // Example: code 0 with extMsg {"a":1} sends {"code":0,"extMsg":{"a":1}}. An extMsg that
        // does not start with "{" is dropped, giving {"code":0}.
        if (instance == null || instance.wv_main == null) {
            Log.e("cyvelin_params", "回调支付结果失败: Activity 不可用");
            return;
        }
        instance.wv_main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder jsonBuilder = new StringBuilder();
                    jsonBuilder.append("{\"code\":").append(code);
                    if (extMsg != null && !extMsg.isEmpty() && extMsg.startsWith("{")) {
                        jsonBuilder.append(",\"extMsg\":").append(extMsg);
                    }
                    jsonBuilder.append("}");
                    String json = jsonBuilder.toString();
                    Log.i("cyvelin_params", "回调 H5 app_mini_pay_result: " + json);
                    instance.wv_main.loadUrl("javascript:window.app_mini_pay_result('" + json + "');");
                } catch (Exception e) {
                    Log.e("cyvelin_params", "回调 app_mini_pay_result 失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 初始化WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView()
    {
        // Order: settings, load the main URL, register the bridge, attach the gesture and clients.
        // When buildMainUrl returns null, a fatal dialog is shown and none of the later steps run.
        wv_main = findViewById(R.id.wv_main);
        // Debug 构建开启 WebView 远程调试
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mwJavascriptInterface = new MwJavascriptInterface(this);
        WebSettings webSetting = wv_main.getSettings();
        // 支持js
        webSetting.setJavaScriptEnabled(true);
        // 启用 DOM storage API（localStorage/sessionStorage）
        webSetting.setDomStorageEnabled(true);
        // 设置JavaScript允许打开窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setAllowFileAccess(true);  //设置可以访问文件
        // 不使用缓存，每次都从网络加载
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 允许媒体在无用户手势时自动播放
        webSetting.setMediaPlaybackRequiresUserGesture(false);

        // 加载APK配置主链接
        String mainUrl = buildMainUrl();
        if (mainUrl == null){
            showQuestion("APK配置路径出错！");
            return;
        }

        wv_main.loadUrl(mainUrl);

        // Makes the bridge methods available to page scripts as window.cyvelin. Only methods
        // marked @JavascriptInterface are reachable.
        wv_main.addJavascriptInterface(mwJavascriptInterface,"cyvelin");

        setupEdgeSwipeBack();

        loading_animation = this.getResources().getBoolean(R.bool.loading_animation);

        wv_main.setWebViewClient(new WebViewClient()
                                {
                                    // Only the WebResourceRequest overload is overridden, and it
                                    // exists from API 24. On older devices navigation uses the
                                    // default handling, without these scheme and host rules.
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                                    {
                                        Uri uri = request.getUrl();
                                        String urlString = uri.toString();
                                        // A URL starting with "alipays" or "weixin" is passed to
                                        // an external app by ACTION_VIEW instead of being loaded
                                        // in the WebView.
                                        if(urlString.indexOf("alipays") == 0 || urlString.indexOf("weixin") == 0){
                                            mwJavascriptInterface.openExternalScheme(urlString);
                                            return true;
                                        }
                                        // 主链接域名以外的网页不在带 cyvelin 桥的 WebView 里打开，交给外部浏览器（服务端重定向除外）
                                        String mainHost = Uri.parse(getResources().getString(R.string.main_url)).getHost();
                                        if ((urlString.startsWith("http://") || urlString.startsWith("https://"))
                                                && !request.isRedirect() && !mainHost.equalsIgnoreCase(uri.getHost())) {
                                            mwJavascriptInterface.openExternalScheme(urlString);
                                            return true;
                                        }
                                        return super.shouldOverrideUrlLoading(view, request);
                                    }

                                    @Override
                                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                        // 关键 URL 参数记录，便于排查问题
                                        logUrlParams(url);
                                    if (loading_animation) {

                                        LoadingDialogUtil.getInstance().showLoadingDialog(MainActivity.this,"");
                                    }
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    if (loading_animation) {
                                        LoadingDialogUtil.getInstance().closeLoadingDialog();
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                                    super.onReceivedError(view, request, error);
                                    if (request == null || !request.isForMainFrame()) {
                                        return;
                                    }
                                    int errorCode = error.getErrorCode();
                                    String desc = error.getDescription() != null ? error.getDescription().toString() : "";
                                    Log.w("cyvelin_params", "主框架加载错误: code=" + errorCode + " " + desc);
                                    if (isFriendlyNetworkError(errorCode)) {
                                        String errorUrl = "file:///android_asset/network_error.html?code="
                                                + URLEncoder.encode(errorCode + " " + desc);
                                        view.loadUrl(errorUrl);
                                    }
                                }

                                // Codes outside this list, such as file or authentication errors,
                                // keep the WebView's own error handling.
                                private boolean isFriendlyNetworkError(int code) {
                                    switch (code) {
                                        case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                                        case WebViewClient.ERROR_BAD_URL:
                                        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                                        case WebViewClient.ERROR_REDIRECT_LOOP:
                                        case WebViewClient.ERROR_TIMEOUT:
                                        case WebViewClient.ERROR_IO:
                                        case WebViewClient.ERROR_CONNECT:
                                        case WebViewClient.ERROR_HOST_LOOKUP:
                                        case WebViewClient.ERROR_UNKNOWN:
                                            return true;
                                        default:
                                            return false;
                                    }
                                }

                                @Override
                                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                                    Uri url = request.getUrl();
                                    if (url==null) {
                                        return super.shouldInterceptRequest(webView, request);
                                    }
                                    String path = url.getPath();
                                    if (TextUtils.isEmpty(path)) {
                                        return super.shouldInterceptRequest(webView, request);
                                    }

                                    if (!ResSave.isSave(url)) {
                                        return super.shouldInterceptRequest(webView, request);
                                    }
                                    WebResourceResponse webResourceResponse = WebViewUtils.getInstance().shouldInterceptRequest(MainActivity.this, url);
                                    if (webResourceResponse != null) {
                                        return webResourceResponse;
                                    }
                                    DownResources loadResources = new DownResources(MainActivity.this);
                                    loadResources.writeUrlToStream(url.toString());
                                    return super.shouldInterceptRequest(webView, request);
                                }
                            }
        );
        wv_main.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 仅授予麦克风录音权限
                List<String> granted = new ArrayList<>();
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        granted.add(r);
                    }
                }
                if (!granted.isEmpty()) {
                    Log.i("cyvelin_params", "WebView 授权麦克风: " + granted);
                    request.grant(granted.toArray(new String[0]));
                } else {
                    request.deny();
                }
            }

            //Android 3.0+
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            //Android 3.0++
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);

            }

            //Android 4.1
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

            }
        });
    }

    /**
     * Wraps the VIEW intent in a chooser titled "请选择浏览器". When no installed app resolves the URL
     * it does nothing and tells no one.
     */
    public void openBrowser(Context context, String url) {
        // 意图对象：动作 + 数据
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 设置跳转浏览器网址的地址
        Uri data = Uri.parse(url);
        intent.setData(data);

        // 检查是否有别的app打开这个intent
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            //有才去打开
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        }
    }
    /**
     * 安装apk
     *
     * @param path            本地路径
     * @param downLoadApkName 存储名字
     */
    public static void installApk(Context context, String path, String downLoadApkName) {
        // Opens the system installer through installViaActionView when the file exists. An empty
        // path or a missing file gives a toast instead.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(context, "更新失败！未找到安装包", Toast.LENGTH_SHORT).show();
            return;
        }
        File apkFile = new File(path, downLoadApkName);
        if (apkFile.exists() && apkFile.isFile()) {
            installViaActionView(context, apkFile);
        } else {
            String msg = "更新失败！安装包不存在: " + apkFile.getPath();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            Log.e("cyvelin_params", "安装包不存在: " + apkFile.getPath());
        }
    }

    /** 读取下载包的 versionCode，用于校验包是否高于当前版本 */
    private static int getApkVersionCode(Context context, File apkFile) {
        // Reads versionCode from the archive without installing it. 0 means the file is missing,
        // unparsable or failed to read, and onPostExecute lets 0 pass its version check.
        try {
            if (context == null || apkFile == null || !apkFile.exists()) return 0;
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (info == null) return 0;
            return info.versionCode;
        } catch (Exception e) {
            Log.e("cyvelin_params", "解析下载包版本失败: " + e.getMessage());
            return 0;
        }
    }

    /** 校验下载包的包名与签名是否与当前已安装应用一致 */
    @SuppressWarnings("deprecation")
    private static boolean isSignedAsInstalledApp(Context context, File apkFile) {
        // The package name must equal the running app's. The signature sets of the archive and the
        // installed app must then be equal, ignoring order and duplicates. An empty set on either
        // side or any exception gives false.
        try {
            if (context == null || apkFile == null || !apkFile.exists()) return false;
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            Log.e("cyvelin_params", "解析下载包签名失败: " + e.getMessage());
            return false;
        }
    }

    /** 使用 PackageInstaller API 安装，失败时回退 ACTION_VIEW */
    private static void installViaPackageInstaller(Context context, File apkFile) {
        // Streams the APK into a full-install session as "base.apk" with its declared length and
        // fsyncs before committing. The status PendingIntent targets MainActivity, with the
        // session id as request code. Any exception falls back to installViaActionView.
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(apkFile);
                out = session.openWrite("base.apk", 0, apkFile.length());
                byte[] buffer = new byte[8192];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                session.fsync(out);
            } finally {
                if (out != null) out.close();
                if (in != null) in.close();
                session.close();
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, sessionId, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            IntentSender statusReceiver = pendingIntent.getIntentSender();
            session.commit(statusReceiver);
            Log.i("cyvelin_params", "PackageInstaller 提交安装: " + apkFile.getPath());
        } catch (Exception e) {
            Log.e("cyvelin_params", "PackageInstaller 安装失败，回退 ACTION_VIEW: " + e.getMessage());
            installViaActionView(context, apkFile);
        }
    }

    /** 使用 ACTION_VIEW 弹出系统安装器 */
    private static void installViaActionView(Context context, File apkFile) {
        Log.i("cyvelin_params", "installViaActionView: 启动系统安装器: " + apkFile.getPath()
                + " (size=" + apkFile.length() + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Log.i("cyvelin_params", "installViaActionView: startActivity 成功，等待用户确认安装");
        } catch (Exception e) {
            Log.e("cyvelin_params", "installViaActionView: startActivity 失败: " + e.getMessage());
        }
    }

    /**
     * AndPermission calls this for request code 101 when every requested permission is granted.
     */
    @PermissionYes(REQUEST_CODE_PERMISSION_SD)
    private void getMultiYes(List<String> grantedPermissions) {
        Toast.makeText(this, "获取SD卡权限成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * When a denied permission is marked as always denied, opens the system settings dialog with
     * REQUEST_CODE_SETTING. onActivityResult then re-runs the update check on return.
     */
    @PermissionNo(REQUEST_CODE_PERMISSION_SD)
    private void getMultiNo(List<String> deniedPermissions) {
        Toast.makeText(this, "获取SD卡权限失败", Toast.LENGTH_SHORT).show();
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING)
                    .setTitle("友情提示")
                    .setMessage("尚未获取SD卡读取权限")
                    .setPositiveButton("去设置")
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Routes by request code: 2 calls init once; 3 (keep-alive) and 5 (page recording) share the
     * microphone handler; 4 reports the notification result; 6 sends the album and camera result
     * to the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2 && firstInit) {
            init();
        } else if (requestCode == 3) {
            handleMicPermissionResult(grantResults);
        } else if (requestCode == 4) {
            // A dialog dismissed without a choice gives an empty grantResults array, which counts
            // as denied here.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i("cyvelin_params", "通知权限: " + (granted ? "已授权" : "被拒绝"));
            if (!granted) {
                Toast.makeText(this, "建议开启通知权限，以便语音通话时保持连接", Toast.LENGTH_LONG).show();
                mwJavascriptInterface.openAppNotificationSettings();
            }
        } else if (requestCode == REQUEST_CODE_RECORD_PERMISSION) {
            // 麦克风授权结果回传 H5
            handleMicPermissionResult(grantResults);
        } else if (requestCode == REQUEST_CODE_ALBUM_CAMERA_PERMISSION) {
            // 相册+相机权限授权结果回传 H5
            boolean allGranted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
            }
            Log.i("cyvelin_params", "getAlbumAndCameraPermission 结果: " + (allGranted ? "已授权" : "部分/全部被拒绝"));
            mwJavascriptInterface.notifyAlbumCameraPermission(allGranted);
        }
    }

    /**
     * 麦克风权限结果处理（getRecordingPermission / iosKeepAlive 共用）
     */
    private void handleMicPermissionResult(int[] grantResults) {
        // One system result can serve both waiters. Example: the page's getRecordingPermission
        // opens the dialog (code 5), then iosKeepAlive sees the request pending and sets
        // micKeepAliveWaiting. The single code-5 result starts keep-alive and answers the page.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        micPermissionRequestPending = false;
        Log.i("cyvelin_params", "麦克风权限结果: " + (granted ? "已授权" : "被拒绝"));

        // iosKeepAlive 等待结果
        if (micKeepAliveWaiting) {
            micKeepAliveWaiting = false;
            if (granted) {
                mwJavascriptInterface.startVoiceKeepAliveService();
                if (getResources().getBoolean(R.bool.enable_mic_hold))
                    mwJavascriptInterface.startMicHold();
            } else {
                mwJavascriptInterface.acquireVoiceWakeLock();
                Toast.makeText(this, "未授权麦克风，语音功能不可用", Toast.LENGTH_LONG).show();
            }
        }

        // getRecordingPermission 等待结果
        if (micPermissionH5Waiting) {
            micPermissionH5Waiting = false;
            mwJavascriptInterface.notifyRecordingPermission(granted);
        }
    }

    /**
     * REQUEST_CODE_SETTING re-runs the update check whatever the result. For the file chooser,
     * parseResult gives null on cancel, and the callback is cleared after it receives its one
     * value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_SETTING: {
                checkForUpdate(Tools.getVersion(MainActivity.this));
                break;
            }
            default:
                break;
        }
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    /**
     * The wake lock is released only while held, and stop() on the recorder may throw when it is
     * not recording, which is swallowed. Blanking the pay WebView before destroy stops its page
     * first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (payWebView != null) {
            payWebView.loadUrl("about:blank");
            payWebView.destroy();
            payWebView = null;
        }
        if (voiceWakeLock != null && voiceWakeLock.isHeld()) {
            voiceWakeLock.release();
            voiceWakeLock = null;
            Log.i("cyvelin_params", "onDestroy 释放语音保活 WakeLock");
        }
        if (micHoldRecord != null) {
            try {
                micHoldRecord.stop();
                micHoldRecord.release();
            } catch (Exception e) {
            }
            micHoldRecord = null;
            Log.i("cyvelin_params", "onDestroy 释放麦克风占位");
        }
    }

    public class MwJavascriptInterface
    {
        /**
         * Belongs to this bridge instance. initWebView creates one per activity, so the
         * notification guide dialog appears at most once per activity instance.
         */
        private volatile boolean notifyDialogShownThisInstance = false;
        private Context context;

        public MwJavascriptInterface(Context context)
        {
            this.context = context;
        }

    /**
     * Type 3 starts the WeChat auth flow and type 2 calls intentToQQ. The other types and the id,
     * key and redirectUrl arguments are ignored.
     */
    @JavascriptInterface
    public void loginByThird(int type, String id, String key, String redirectUrl)
    {
        switch (type)
        {
            case 2:
                intentToQQ();
                return;
            case 3:
                intentToWX();
                return;
        }
    }
    /**
     * isWXLogin is set before sending, so when WeChat returns and WX_CODE has been set, onResume
     * fetches the profile. mWxApi must already be registered by initWeChat.
     */
    private void intentToWX()
    {
        isWXLogin = true;
        req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo";
        //向微信发送请求
         mWxApi.sendReq(req);
    }

        private void intentToQQ() {
        }
        /**
         * 接收 H5 消息并按 type 分发
         * @param json 例：{"type":"key","value":"..."}
         */
        @JavascriptInterface
        public void postMessage(String json){
            // Checks run from cheapest to most specific: empty, "undefined" or "null" text, a
            // stringified object ("[object ..."), non-JSON text, then a missing type. Example:
            // {"type":"pay","value":{"url":"x"}} dispatches "pay" with the text {"url":"x"}. A
            // JSON null value becomes "".
            try {
                Log.i("cyvelin_params", "postMessage 收到: [" + json + "]");
                if (json == null || json.isEmpty() || "undefined".equals(json) || "null".equals(json)) {
                    Log.w("cyvelin_params", "H5 参数为空/undefined，请检查 H5 调用（对象需 JSON.stringify）");
                    return;
                }
                if (json.startsWith("[object")) {
                    Log.w("cyvelin_params", "H5 传了 JS 对象（被转成 [object Object]），请改用 JSON.stringify({type,value})");
                    return;
                }
                if (!json.startsWith("{")) {
                    Log.i("cyvelin_params", "postMessage 非 JSON 内容: " + json);
                    return;
                }
                JSONObject obj = new JSONObject(json);
                if (!obj.has("type")) {
                    Log.i("cyvelin_params", "postMessage 收到无 type 字段的 JSON: " + json);
                    return;
                }
                String type = obj.optString("type", "");
                Object v = obj.opt("value");
                String value = (v == null || v == JSONObject.NULL) ? "" : v.toString();
                Log.i("cyvelin_params", "postMessage 解析: type=" + type + ", value=" + value);
                dispatchMessage(type, value);
            } catch (Exception e) {
                Log.e("cyvelin_params", "postMessage 解析失败: " + e.getMessage());
            }
        }

        /**
         * 按 type 分发 H5 消息到具体功能
         */
        private void dispatchMessage(String type, String value) {
            // Runs on the bridge thread. receptAgreement stores consent and runs initAppFlow.
            // After the light flow, init inside it does nothing, so only the channel, activation
            // and update steps run. refuseAgreement finishes the activity and kills the process.
            Log.i("cyvelin_params", "dispatchMessage: type=" + type + ", value=" + value);
            switch (type) {
                case "pay":
                    openPayUrl(value);
                    break;
                case "iosKeepAlive":
                    keepAppAlive();
                    break;
                case "cancelIosKeepAlive":
                    releaseAppAlive();
                    break;
                case "getRecordingPermission":
                    requestRecordingPermission();
                    break;
                case "getAlbumAndCameraPermission":
                    requestAlbumCameraPermission();
                    break;
                case "receptAgreement":
                    // H5 隐私政策同意：记录已同意并启动完整初始流程
                    Log.i("cyvelin_params", "H5 隐私政策同意 receptAgreement");
                    SharedPreferencesUtil.putBoolean(MainActivity.this, KEY_PRIVACY_AGREED, true);
                    MainActivity.this.initAppFlow();
                    break;
                case "refuseAgreement":
                    // H5 隐私政策拒绝：退出应用
                    Log.i("cyvelin_params", "H5 隐私政策拒绝 refuseAgreement，退出应用");
                    MainActivity.this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                default:
                    Log.i("cyvelin_params", "dispatchMessage: 未识别的 type=" + type);
                    break;
            }
        }

        /**
         * iosKeepAlive: 引导通知权限 → 麦克风权限 → 前台服务保活
         */
        private void keepAppAlive() {
            // The notification guide is posted as a dialog and does not block. The microphone step
            // then either waits for handleMicPermissionResult through micKeepAliveWaiting, or
            // starts the service at once. Below Android M the permission counts as granted. The
            // hold also starts only when R.bool.enable_mic_hold is true.
            Log.i("cyvelin_params", "iosKeepAlive: 引导通知权限 + 打开麦克风 + FGS 保活");
            // 1. 先引导通知权限
            requestNotificationPermission();
            // 2. 无麦克风权限则先请求，授权后再保活；已授权直接启动保活
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestMicPermission();
            } else {
                startVoiceKeepAliveService();
                if (context.getResources().getBoolean(R.bool.enable_mic_hold))
                    startMicHold();
                else Log.i("cyvelin_params", "麦克风占位已关闭（enable_mic_hold=false，TRTC 独占麦克风）");
            }
        }

        /**
         * cancelIosKeepAlive: 停止保活服务 → 停止占位 → 释放 WakeLock
         */
        private void releaseAppAlive() {
            // Undoes keep-alive in reverse: stops the service, releases the microphone hold and
            // restores the audio mode, then drops the wake lock. Each step tolerates having
            // nothing to release.
            Log.i("cyvelin_params", "cancelIosKeepAlive: 释放保活");
            stopVoiceKeepAliveService();
            stopMicHold();
            releaseVoiceWakeLock();
        }

        /**
         * 麦克风占位录音：切到通信音频模式并持有麦克风录音
         */
        private void startMicHold() {
            // Does nothing while a recorder is already held. The buffer is the larger of twice the
            // minimum and 4096 bytes. Example: a minimum of 1280 gives 2560, so 4096 is used; a
            // negative error value from getMinBufferSize also yields 4096.
            try {
                if (micHoldRecord != null) return;
                // 1. 音频模式切到 MODE_IN_COMMUNICATION
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    Log.i("cyvelin_params", "麦克风占位: 已切换音频模式 MODE_IN_COMMUNICATION");
                }
                // 2. 优先使用 VOICE_COMMUNICATION 采集源，失败时降级到 MIC
                int sampleRate = 16000;
                int bufSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                micHoldRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bufSize * 2, 4096));
                // A recorder that fails to initialise must be released before the field is reused.
                // After both sources fail the field is null, but the audio mode switch stays in
                // place until stopMicHold runs.
                if (micHoldRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    micHoldRecord.release();
                    micHoldRecord = null;
                    Log.w("cyvelin_params", "麦克风占位(VOICE_COMMUNICATION)初始化失败，降级用默认源");
                    bufSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    micHoldRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(bufSize * 2, 4096));
                    if (micHoldRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        micHoldRecord.release();
                        micHoldRecord = null;
                        Log.w("cyvelin_params", "麦克风占位(MIC)初始化也失败");
                        return;
                    }
                }
                micHoldRecord.startRecording();
                Log.i("cyvelin_params", "麦克风占位录音已启动（通信源，TRTC 可选到通信设备）");
            } catch (Exception e) {
                Log.e("cyvelin_params", "麦克风占位启动失败: " + e.getMessage());
            }
        }

        /**
         * 停止麦克风占位录音并恢复音频模式
         */
        private void stopMicHold() {
            // MODE_NORMAL is restored only when the current mode is MODE_IN_COMMUNICATION,
            // whichever component set it. The mode reset runs even when no recorder was held.
            try {
                if (micHoldRecord != null) {
                    micHoldRecord.stop();
                    micHoldRecord.release();
                    micHoldRecord = null;
                    Log.i("cyvelin_params", "麦克风占位录音已停止");
                }
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null && am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    am.setMode(AudioManager.MODE_NORMAL);
                    Log.i("cyvelin_params", "麦克风占位: 已恢复音频模式 MODE_NORMAL");
                }
            } catch (Exception e) {
                Log.e("cyvelin_params", "麦克风占位停止失败: " + e.getMessage());
            }
        }

        /**
         * 引导用户开启通知权限（Android 13+）
         */
        private void requestNotificationPermission() {
            // Only applies from Android 13, where POST_NOTIFICATIONS is a runtime permission. It
            // shows the custom guide dialog instead of calling requestPermissions, and sets the
            // flag before posting so two quick calls cannot show two dialogs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 本实例只弹一次通知引导
                    if (!notifyDialogShownThisInstance) {
                        notifyDialogShownThisInstance = true;
                        showNotifyPermissionDialog();
                    }
                } else {
                    Log.i("cyvelin_params", "通知权限已具备");
                }
            }
        }

        /**
         * Posted to the main thread because bridge calls arrive on another thread. The views are
         * looked up after show(), because the AlertDialog content set by setView is only in place
         * once the dialog has been shown.
         */
        private void showNotifyPermissionDialog() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                        builder.setView(R.layout.dialog_notify_permission);
                        android.app.AlertDialog dialog = builder.create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        dialog.show();
                        ImageView iv = dialog.findViewById(R.id.iv_illustration);
                        iv.setImageResource(R.drawable.ic_notification_guide);
                        dialog.findViewById(R.id.btn_open_setting).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                openAppNotificationSettings();
                            }
                        });
                        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        Log.i("cyvelin_params", "通知权限引导弹窗已显示");
                    } catch (Exception e) {
                        Log.e("cyvelin_params", "弹通知引导失败: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * 启动语音保活前台服务，失败时改用 WakeLock
         */
        private void startVoiceKeepAliveService() {
            // From Android O the service must be started with startForegroundService and then
            // promote itself to the foreground. If starting fails, for example under
            // background-start limits, the CPU wake lock is used as a fallback.
            try {
                Intent svc = new Intent(context, VoiceKeepAliveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
                Log.i("cyvelin_params", "已启动 FGS 保活服务");
            } catch (Exception e) {
                Log.e("cyvelin_params", "启动 FGS 失败: " + e.getMessage());
                acquireVoiceWakeLock();
            }
        }

        /**
         * 停止语音保活前台服务
         */
        private void stopVoiceKeepAliveService() {
            try {
                Intent svc = new Intent(context, VoiceKeepAliveService.class);
                context.stopService(svc);
                Log.i("cyvelin_params", "已停止 FGS 保活服务");
            } catch (Exception e) {
                Log.e("cyvelin_params", "停止 FGS 失败: " + e.getMessage());
            }
        }

        /**
         * 跳转到应用通知设置页
         */
        private void openAppNotificationSettings() {
            // Also called by the activity when notification permission code 4 is denied. The
            // settings action needs Android O or later; on failure only a log entry is written.
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("cyvelin_params", "跳转通知设置失败: " + e.getMessage());
            }
        }

        /**
         * 请求麦克风权限（iosKeepAlive 保活用）
         *
         * 已有请求在弹窗中时不重复请求，只标记等待结果
         */
        private void requestMicPermission() {
            // Uses request code 3. When the dialog is already open for the page's request, it only
            // marks the keep-alive waiter, so one system dialog serves both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (micPermissionRequestPending) {
                        Log.i("cyvelin_params", "requestMicPermission: 已有权限请求在弹窗中，保活等待结果");
                        micKeepAliveWaiting = true;
                        return;
                    }
                    micPermissionRequestPending = true;
                    micKeepAliveWaiting = true;
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                } else {
                    Log.i("cyvelin_params", "麦克风权限已具备");
                }
            }
        }

        /**
         * H5 请求麦克风权限（getRecordingPermission），请求码 5，结果回调 H5。
         * 已有请求在弹窗中时不重复请求，只标记等待结果。
         */
        private void requestRecordingPermission() {
            // Uses request code 5. The page receives an answer right away when the permission is
            // already granted or the device is below Android M. Otherwise it waits for the shared
            // result, and a second request while one is pending only joins it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                notifyRecordingPermission(true);
                return;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("cyvelin_params", "getRecordingPermission: 麦克风已授权");
                notifyRecordingPermission(true);
                return;
            }
            if (micPermissionRequestPending) {
                Log.i("cyvelin_params", "getRecordingPermission: 已有权限请求在弹窗中，等待结果");
                micPermissionH5Waiting = true;
                return;
            }
            micPermissionRequestPending = true;
            micPermissionH5Waiting = true;
            Log.i("cyvelin_params", "getRecordingPermission: 请求麦克风权限");
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE_RECORD_PERMISSION);
        }

        /**
         * 请求相册+相机权限，结果在 onRequestPermissionsResult 回传 H5。
         */
        private void requestAlbumCameraPermission() {
            // The storage permission depends on the version: READ_MEDIA_IMAGES from Android 13,
            // READ_EXTERNAL_STORAGE before. Unlike the microphone requests there is no pending
            // guard, so repeated calls can each open a dialog with code 6.
            List<String> perms = new ArrayList<>();
            perms.add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            boolean allGranted = true;
            for (String p : perms) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.i("cyvelin_params", "getAlbumAndCameraPermission: 相册+相机已授权");
                notifyAlbumCameraPermission(true);
            } else {
                Log.i("cyvelin_params", "getAlbumAndCameraPermission: 请求相册+相机权限: " + perms);
                ActivityCompat.requestPermissions((Activity) context,
                        perms.toArray(new String[0]), REQUEST_CODE_ALBUM_CAMERA_PERMISSION);
            }
        }

        /**
         * 回调 H5 麦克风权限结果。
         *
         * code：0=拒绝 1=允许
         */
        private void notifyRecordingPermission(final boolean granted) {
            // Posted to wv_main because it is called both from the bridge thread and from the
            // main-thread permission result.
            final String json = granted ? "{\"code\":1}" : "{\"code\":0}";
            wv_main.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("cyvelin_params", "回调 H5 app_record_permission_callback: " + json);
                    try {
                        wv_main.loadUrl("javascript:window.app_record_permission_callback('" + json + "');");
                    } catch (Exception e) {
                        Log.e("cyvelin_params", "回调麦克风权限失败: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * 回调 H5 相册+相机权限结果。code：0=拒绝 1=允许
         */
        private void notifyAlbumCameraPermission(final boolean granted) {
            // Same shape as the recording callback: {"code":1} when every permission is granted
            // and {"code":0} otherwise, sent to window.app_albumAndCamera_permission_callback.
            final String json = granted ? "{\"code\":1}" : "{\"code\":0}";
            wv_main.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("cyvelin_params", "回调 H5 app_albumAndCamera_permission_callback: " + json);
                    try {
                        wv_main.loadUrl("javascript:window.app_albumAndCamera_permission_callback('" + json + "');");
                    } catch (Exception e) {
                        Log.e("cyvelin_params", "回调相册相机权限失败: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * 获取语音保活 WakeLock
         */
        private void acquireVoiceWakeLock() {
            // The lock is created lazily and acquired only when not held, so repeated calls never
            // stack acquisitions. It has no timeout and stays held until releaseVoiceWakeLock or
            // onDestroy.
            try {
                if (voiceWakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // PARTIAL_WAKE_LOCK：CPU 不休眠
                    voiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cyvelin:voiceKeepAlive");
                }
                if (!voiceWakeLock.isHeld()) {
                    voiceWakeLock.acquire();
                    Log.i("cyvelin_params", "已获取保活 WakeLock");
                }
            } catch (Exception e) {
                Log.e("cyvelin_params", "获取 WakeLock 失败: " + e.getMessage());
            }
        }

        /**
         * 释放语音保活 WakeLock
         */
        private void releaseVoiceWakeLock() {
            // Nulls the field after release, so the next acquire builds a new lock. A lock that is
            // not held is left untouched.
            try {
                if (voiceWakeLock != null && voiceWakeLock.isHeld()) {
                    voiceWakeLock.release();
                    voiceWakeLock = null;
                    Log.i("cyvelin_params", "已释放保活 WakeLock");
                }
            } catch (Exception e) {
                Log.e("cyvelin_params", "释放 WakeLock 失败: " + e.getMessage());
            }
        }

        /**
         * 打开支付（H5 message type=pay）
         *
         *  - value 为 {"id":"gh_xxx","path":"..."} 时拉起微信小程序
         *  - 否则取 url 字段：
         *     - weixin:// → 特定环境走微信中间页，否则直接拉起微信
         *     - alipays:// → 直接拉起支付宝
         *     - 其他 → 隐藏 WebView 加载
         */
        private void openPayUrl(final String value) {
            try {
                // 校验：value 为空 → 丢弃
                if (value == null || value.isEmpty()) {
                    Log.e("cyvelin_params", "pay: value 为空，无法打开支付链接");
                    return;
                }

                JSONObject obj = new JSONObject(value);
                // 小程序支付格式（{"id":"gh_xxx","path":"yyy"}）
                String wxId = obj.optString("id", "");
                String wxPath = obj.optString("path", "");
                if (!wxId.isEmpty() && !wxPath.isEmpty() && wxId.startsWith("gh_")) {
                    Log.i("cyvelin_params", "pay: 拉起小程序支付 id=" + wxId + " path=" + wxPath);
                    openWxMiniProgramPay(wxId, wxPath);
                    return;
                }

                // 取 url 字段，缺失或空 → 丢弃
                final String url = obj.optString("url", "");
                if (url.isEmpty()) {
                    Log.e("cyvelin_params", "pay: 未找到 url 字段，value=" + value);
                    return;
                }
                Log.i("cyvelin_params", "pay: 打开支付链接 " + url);

                // 按 url 前缀分发
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.startsWith("weixin://")) {
                            if (DeviceUtil.isZhuoyitongEnv(context)) {
                                openWeChatMiddlePage(url);
                            } else {
                                openExternalScheme(url);
                            }
                            return;
                        }
                        if (url.startsWith("alipays://")) {
                            openExternalScheme(url);
                            return;
                        }
                        // 其他：隐藏 WebView 加载
                        openPayInHiddenWebView(url);
                    }
                });
            } catch (Exception e) {
                Log.e("cyvelin_params", "pay: 解析失败 " + e.getMessage());
            }
        }

        /**
         * 通过 WXLaunchMiniProgram 拉起微信小程序支付
         * id 为小程序原始 ID（如 "gh_xxx"），path 为页面路径
         */
        private void openWxMiniProgramPay(String wxId, String wxPath) {
            // Reports -1 when the SDK is not registered and 0 when sendReq returns false. A
            // successful send reports nothing from here.
            if (mWxApi == null) {
                Log.e("cyvelin_params", "拉起小程序支付失败: IWXAPI 未初始化");
                notifyPayResult(-1, null);
                return;
            }
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wxId;   // 小程序原始ID
            req.path = wxPath;     // 小程序页面路径
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版
            boolean sent = mWxApi.sendReq(req);
            Log.i("cyvelin_params", "WXLaunchMiniProgram sendReq: " + sent);
            if (!sent) {
                notifyPayResult(0, null);
            }
        }

        /** 支付结果回调 H5（代理 MainActivity.notifyPayResultToH5） */
        private void notifyPayResult(int code, String extMsg) {
            // Passes code and extMsg to the static notifyPayResultToH5, which sends them to
            // window.app_mini_pay_result.
            MainActivity.notifyPayResultToH5(code, extMsg);
        }


        /**
         * 微信支付走中间页：中间页地址?url={Base64(weixinUrl)}，在外部浏览器打开；
         * 构造失败时直接拉起微信。
         */
        private void openWeChatMiddlePage(final String weixinUrl) {
            try {
                String b64 = Base64.encodeToString(weixinUrl.getBytes("UTF-8"), Base64.NO_WRAP);
                String middleUrl = "https://h5.app.example/#/pages/middlePayPage/index?url=" + Uri.encode(b64);
                Log.i("cyvelin_params", "微信支付走中间页(外部浏览器): " + middleUrl);
                openBrowser(context, middleUrl);
            } catch (Exception e) {
                Log.e("cyvelin_params", "微信中间页构造失败: " + e.getMessage());
                // 构造失败兜底：直接尝试原生拉起微信
                openExternalScheme(weixinUrl);
            }
        }

        /**
         * 用 ACTION_VIEW 拉起外部 scheme（weixin:// 等），无应用可处理时提示
         */
        private void openExternalScheme(final String url) {
            // Always posts, so callers on the bridge thread and the main thread both start the
            // activity from the main thread. The failure toast names the target from the URL
            // prefix.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String appName = url.startsWith("weixin://") ? "微信" :
                            (url.startsWith("alipays://") ? "支付宝" : "对应应用");
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        Log.i("cyvelin_params", "openExternalScheme: " + url);
                    } catch (Exception e) {
                        Toast.makeText(context, "无法拉起" + appName + "，请确认已安装" + appName, Toast.LENGTH_LONG).show();
                        Log.w("cyvelin_params", "无应用可处理 " + url + " -> " + e.getMessage());
                    }
                }
            });
        }

        /**
         * 隐藏 WebView 加载支付页
         * 识别到支付完成后关闭隐藏 WebView、通知 H5
         */
        private void openPayInHiddenWebView(final String url) {
            // The WebView is built once and reused. Its client sends every navigation through
            // handlePayNavigation, and its chrome client confirms every alert so page scripts
            // waiting on an alert continue without showing anything.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (payWebView == null) {
                            payWebView = new WebView(MainActivity.this);
                            WebSettings s = payWebView.getSettings();
                            s.setJavaScriptEnabled(true);
                            s.setDomStorageEnabled(true);
                            s.setCacheMode(WebSettings.LOAD_NO_CACHE);

                            // 导航交给 handlePayNavigation 判断
                            payWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                                    return handlePayNavigation(newUrl);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    return handlePayNavigation(request.getUrl().toString());
                                }

                                @Override
                                public void onPageFinished(WebView view, String loadedUrl) {
                                    Log.i("cyvelin_params", "隐藏支付页加载完成: " + loadedUrl);
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    Log.e("cyvelin_params", "隐藏支付页加载错误: " + errorCode + " " + description);
                                }
                            });
                            // 自动确认支付页的 JS alert
                            payWebView.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                                    Log.i("cyvelin_params", "支付页弹窗: " + message);
                                    result.confirm();
                                    return true;
                                }
                            });
                        }
                        Log.i("cyvelin_params", "隐藏 WebView 加载支付链接: " + url);
                        payWebView.loadUrl(url);
                    } catch (Exception e) {
                        Log.e("cyvelin_params", "openPayInHiddenWebView 失败: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * 隐藏支付页内导航：
         * - 识别到支付完成 → 关闭隐藏 WebView、通知 H5 支付成功
         * - http/https → 放行
         * - 其他 scheme → 外部拉起
         */
        private boolean handlePayNavigation(String newUrl) {
            // The completion check runs before the http/https pass, so an https redirect that
            // carries a success marker closes the pay view instead of loading.
            Log.i("cyvelin_params", "隐藏支付页导航: " + newUrl);
            if (isPayFinished(newUrl)) {
                closePayWebView(true);
                return true; // 拦截：已关闭隐藏 WebView，不再加载页面
            }
            if (newUrl != null && (newUrl.startsWith("http://") || newUrl.startsWith("https://"))) {
                return false; // 放行：普通 H5 页面导航
            }
            openExternalScheme(newUrl);
            return true;
        }

        /**
         * Case-insensitive substring match. Example: ".../notify?PAY_RESULT=1" becomes
         * "pay_result=1" and counts as finished, as do URLs containing "paysuccess",
         * "orderstatus=1" or "result=success".
         */
        private boolean isPayFinished(String url) {
            String lower = url.toLowerCase();
            boolean finished = lower.contains("paysuccess") || lower.contains("pay_result=1")
                    || lower.contains("orderstatus=1") || lower.contains("result=success");
            if (finished) {
                Log.i("cyvelin_params", "识别到支付完成: " + url);
            }
            return finished;
        }

        /**
         * 关闭隐藏 WebView 并通知 H5 支付结果
         */
        private void closePayWebView(boolean success) {
            // Loading about:blank before destroy stops the pay page's work. The page is notified
            // even if the pay WebView was already gone.
            try {
                if (payWebView != null) {
                    payWebView.loadUrl("about:blank");
                    payWebView.destroy();
                    payWebView = null;
                }
                notifyH5PayResult(success);
            } catch (Exception e) {
                Log.e("cyvelin_params", "closePayWebView 失败: " + e.getMessage());
            }
        }

        /**
         * 通过 JS 回调通知 H5 支付结果：window.app_pay_result(true/false)
         */
        private void notifyH5PayResult(boolean success) {
            // Called from the pay WebView's client on the main thread, as evaluateJavascript
            // requires. The try and the existence check keep a page without window.app_pay_result
            // from raising a script error.
            try {
                wv_main.evaluateJavascript(
                        "try{window.app_pay_result&&window.app_pay_result(" + success + ")}catch(e){}",
                        null
                );
                Log.i("cyvelin_params", "已通知 H5 支付结果: " + success);
            } catch (Exception e) {
                Log.e("cyvelin_params", "通知 H5 失败: " + e.getMessage());
            }
        }

        /**
         * 记录 H5 传来的原始参数（key-value 形式打印）
         */
        @JavascriptInterface
        public void printParams(String params) {
            // Only logs each key of the given JSON object; non-JSON input is logged as a parse
            // failure.
            Log.i("cyvelin_params", "== H5 原始参数: " + params);
            if (params == null || params.isEmpty()) {
                Log.w("cyvelin_params", "== H5 参数为空");
                return;
            }
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Log.i("cyvelin_params", "  [" + k + "] = " + json.optString(k));
                }
                Log.i("cyvelin_params", "== 共 " + json.length() + " 个参数 ==");
            } catch (Exception e) {
                Log.e("cyvelin_params", "参数解析失败: " + e.getMessage());
            }
        }

        /**
         * H5 主动请求当前 URL 的参数记录
         */
        @JavascriptInterface
        public void printUrlParams() {
            // WebView.getUrl must run on the main thread, so the lookup and logging are posted.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    logUrlParams(wv_main.getUrl());
                }
            });
        }

        /**
         * 重新加载主链接
         */
        @JavascriptInterface
        public void retry() {
            // Rebuilds the URL instead of reloading the current one, so an OAID or channel that
            // became known after the first load is now included.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getResources().getBoolean(R.bool.loading_animation)) {
                            LoadingDialogUtil.getInstance().showLoadingDialog(context, "");
                        }
                        String url = buildMainUrl();
                        if (url == null) {
                            Log.e("cyvelin_params", "retry: main_url 为空");
                            return;
                        }
                        wv_main.loadUrl(url);
                        Log.i("cyvelin_params", "retry: 重新加载 " + url);
                    } catch (Exception e) {
                        Log.e("cyvelin_params", "retry 失败: " + e.getMessage());
                    }
                }
            });
        }

        /**
         * Always returns the same nested object, {"e":{"originalEvent":{"data":"1"}}}.
         */
        @JavascriptInterface
        public String getInitData()
        {
            JsonObject json1=new JsonObject();
            json1.addProperty("data", "1");
            JsonObject json2=new JsonObject();
            json2.add("originalEvent", json1);
            JsonObject json3=new JsonObject();
            json3.add("e", json2);
            return new Gson().toJson(json3);
        }

        @JavascriptInterface
        public String getEnvironment()
        {
            return "wd_and_h5_app";
        }

        /**
         * The write is posted to the main thread while getData reads at once on the bridge thread,
         * so a read issued right after a save can run before the write.
         */
        @JavascriptInterface
        public void saveData(final String key, final String value){
            Log.d("MainActivity", "saveData: ");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SharedPreferencesUtil.putString(context,key,value);
                }
            });
        }

        @JavascriptInterface
        public String getData(String key){
            Log.d("MainActivity", "getData: ");
            return SharedPreferencesUtil.getString(context,key,"");
        }

        /**
         * Finishing must happen on the main thread, hence the post; closeWeb does the same.
         */
        @JavascriptInterface
        public void exitGame(){
            Log.d("MainActivity", "exitGame: ");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).finish();
                }
            });
        }

        @JavascriptInterface
        public String getJsSdkVersion(){
            Log.d("MainActivity", "getJsSdkVersion: ");
            return "壳包JS版本";
        }

        /**
         * @return 当前屏幕方向，竖屏返回"1"，否则返回"0"
         */
        @JavascriptInterface
        public String getScreenOrientation(){
            // Any orientation other than portrait, including undefined, returns "0".
            Log.d("MainActivity", "getScreenOrientation: ");
            android.content.res.Configuration mConfiguration = context.getResources().getConfiguration();
            if (mConfiguration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
                return "1";
            } else {
                return "0";
            }
        }

        @JavascriptInterface
        public void closeWeb(){
            Log.e("huosdk","closeWeb");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).finish();
                }
            });
        }

        @JavascriptInterface
        public void outWeb(final String value){
            Log.d("MainActivity", "outWeb: "+value);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String url = jsonObject.optString("url");
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // 有应用可处理时才打开
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }else{
                            Log.e("h5app","not exists");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 设置屏幕方向。
         * 入参示例：'{"orientation":1}'
         * orientation: 1=竖屏，其他=横屏
         */
        @JavascriptInterface
        public void setScreenOrientation(final String value){
            // Example: {"orientation":1} locks portrait; {"orientation":2}, a missing field
            // (optInt gives 0) or any other value locks landscape.
            Log.d("MainActivity", "setScreenOrientation: "+value);
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(value);
                            int orientation = jsonObject.optInt("orientation");
                            if(orientation == 1){
                                ((Activity) context).setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                ((Activity) context).setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void copyString(final String value) {
            Log.d("MainActivity", "copyString: "+value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                String content = jsonObject.optString("content");
                ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text",content);
                mClipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 查询包名表示的应用是否安装
         *
         * @param packageName json={"packageName":""}
         * @return 1 已安装, -1 不存在
         */
        @JavascriptInterface
        public int isInstallApplication(String packageName) {
            // Example: {"packageName":"a.b"} returns 1 when that package is visible to this app,
            // and -1 otherwise or for non-JSON input. From Android 11, package visibility rules
            // limit which packages getPackageInfo can see.
            Log.d("MainActivity", "isInstallApplication: " + packageName);
            try {
                JSONObject jsonObject = new JSONObject(packageName);
                String pkgName = jsonObject.optString("packageName");
                return checkAppInstalled(context, pkgName) ? 1 : -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        private boolean checkAppInstalled(Context context, String pkgName) {
            if (pkgName == null || pkgName.isEmpty()) {
                return false;
            }
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return packageInfo != null;
        }

        /**
         * Expects {"hint":"..."}; the toast is posted to the main thread because Toast needs a
         * looper thread.
         */
        @JavascriptInterface
        public void showHint(final String value)
        {
            Log.d("MainActivity", "showHint: ");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String hint = jsonObject.optString("hint");
                        Toast.makeText(context,hint, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Expects {"key":"...","value":"..."}, and the write is posted like saveData. getContent
         * reads the same store at once; a missing key field uses "" as the key.
         */
        @JavascriptInterface
        public void saveContent(String value){
            Log.d("MainActivity", "saveContent: ");
            try {
                JSONObject jsonObject = new JSONObject(value);
                final String key = jsonObject.optString("key");
                final String value1 = jsonObject.optString("value");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferencesUtil.putString(context,key,value1);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getContent(String value){
            Log.d("MainActivity", "getContent: ");
            try {
                JSONObject jsonObject = new JSONObject(value);
                final String key = jsonObject.optString("key");
                return SharedPreferencesUtil.getString(context,key,"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public String getAndroid()
        {
            return "";
        }

        /**
         * Returns the result of getIMEIDeviceId, which is always "" here; getIMEI does the same.
         */
        @JavascriptInterface
        public String getDeviceId()
        {
            Log.d("MainActivity", "getDeviceId: ");
            return getIMEIDeviceId(context);
        }

        public String getIMEIDeviceId(Context context) {
            return "";
        }

        @JavascriptInterface
        public String getIMEI()
        {
            Log.d("MainActivity", "getIMEI: ");
            return getIMEIDeviceId(context);
        }

        /**
         * Reads the system property ril.cdma.meid by reflection on the hidden
         * SystemProperties.get(key, default). The first invoke argument is ignored because the
         * method is static. An empty value or any of the four caught exceptions returns "".
         */
        @JavascriptInterface
        public String getMEID()
        {
            Log.d("MainActivity", "getMEID: ");
            String meId = "";
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get",String.class,String.class);
                String meid =(String) (get.invoke(c,"ril.cdma.meid",""));
                if (!TextUtils.isEmpty(meid)){
                    Log.d("MainActivity", "getMEID meid: "+meid);
                    return meid;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.w("MainActivity", "getMEID error : "+e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Log.w("MainActivity", "getMEID error : "+e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.w("MainActivity", "getMEID error : "+e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Log.w("MainActivity", "getMEID error : "+e.getMessage());
            }
            return meId;
        }

        @JavascriptInterface
        public String getMac()
        {
            return "";
        }

        /**
         * 查询指定类是否有指定方法
         *
         * @param value json={"methodName":"","className":""}
         * @return "1" 存在, "0" 不存在
         */
        @JavascriptInterface
        public String isSupportMethod(String value) {
            // Returns "1" whenever Class.forName and ReflectUtil.getMethod finish without
            // throwing, and "0" on any exception, including a bad class name or invalid JSON.
            Log.d("MainActivity", "isSupportMethod: " + value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                final String methodName = jsonObject.optString("methodName");
                final String className = jsonObject.optString("className");
                ReflectUtil.getMethod(Class.forName(className), methodName);
                return "1";
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        @JavascriptInterface
        public String getMobile()
        {
            Log.d("MainActivity", "getMobile: ");
            return "";
        }

        /**
         * Returns the application's package name; on a failure, such as a context that is not an
         * Activity, it returns "".
         */
        @JavascriptInterface
        public String getPackname(){
            Log.d("MainActivity", "getPackname: ");
            try {
               return ((Activity) context).getApplication().getPackageName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * getModel and getDeviceName both return DeviceUtil.getSystemModel, and getSysName and
         * getSysVersion both return DeviceUtil.getSystemVersion.
         */
        @JavascriptInterface
        public String getModel()
        {
            Log.d("MainActivity", "getModel: ");
            return DeviceUtil.getSystemModel();
        }

        @JavascriptInterface
        public String getManufacturer()
        {
            Log.d("MainActivity", "getManufacturer: ");
            return DeviceUtil.getDeviceBrand();
        }

        @JavascriptInterface
        public String getDeviceName()
        {
            Log.d("MainActivity", "getDeviceName: ");
            return DeviceUtil.getSystemModel();
        }

        @JavascriptInterface
        public String getNetworkType(){
            Log.d("MainActivity", "getNetworkType: ");
            // Despite its name this returns NetworkUtil.getNetworkOperatorName, not a connection
            // type.
            return NetworkUtil.getNetworkOperatorName(context);
        }

        @JavascriptInterface
        public String getSysName()
        {
            Log.d("MainActivity", "getSysName: ");
            return DeviceUtil.getSystemVersion();
        }

        @JavascriptInterface
        public String getSysVersion()
        {
            Log.d("MainActivity", "getSysVersion: ");
            return DeviceUtil.getSystemVersion();
        }

        @JavascriptInterface
        public void openApp(String packName)
        {
            Log.d("MainActivity", "openApp: ");
            try {
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packName);
                intent.putExtra("type", 1);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getSubAgent()
        {
            Log.d("MainActivity", "getSubAgent: ");
            return "1001";
        }

        @JavascriptInterface
        public String getAppId()
        {
            return "113";
        }
    }
}
