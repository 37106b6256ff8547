/*
 * Every request goes through the private request method, which opens an HttpURLConnection with
 * fixed timeouts, writes a UTF-8 form body only when params is non-null, and reads a 200 response
 * fully into a UTF-8 string. Any other status and any exception are logged under the HttpUtil tag
 * and turned into null. doPostAsyn starts a new thread per call, so its callback runs on that
 * thread rather than on the UI thread.
 */
package com.ixnebex.packing;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单 HTTP 请求：GET 同步返回响应体，表单 POST 在子线程执行并回调
 */
public class HttpUtil {

    /**
     * Milliseconds: 10 s to connect and 15 s for each read; when either runs out, the exception
     * path returns null.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * @return 响应体；请求失败或非 200 时返回 null
     */
    public static String doGet(String urlStr) {
        return request(urlStr, "GET", null);
    }

    /**
     * 子线程发送表单 POST，仅在请求成功时回调响应体
     */
    public static void doPostAsyn(final String urlStr, final String params, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = request(urlStr, "POST", params);
                if (result != null && callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }).start();
    }

    private static String request(String urlStr, String method, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // doGet passes null here, so only POST opens the output stream, and the body is fully
            // written before getResponseCode reads the status.
            if (params != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("HttpUtil", method + " " + urlStr + " -> HTTP " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w("HttpUtil", method + " " + urlStr + " 失败: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
