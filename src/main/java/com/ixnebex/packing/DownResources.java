/*
 * Downloads a URL and stores its body under a directory derived from the external cache path,
 * mirroring the URL's path. writeUrlToStream opens the connection and passes the stream to
 * saveResources. That method checks that the target stays under the base, writes the file and
 * deletes partial output on failure. The base path is computed once in the constructor. Calls on
 * one instance are synchronized, so they download one at a time.
 */
package com.ixnebex.packing;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownResources {

    /**
     * Base directory; every saved file must resolve below it.
     */
    private String SDPath = "";
    private Context context;

    public DownResources(Context context) {
        // The base is fixed here, so later changes to storage state are not seen by this instance.
        SDPath = getDownPath(context);
        this.context = context;
    }

    public synchronized void writeUrlToStream(String urlPath) {
        URL url = null;
        InputStream urlStream = null;
        try {
            url = new URL(urlPath);
            // Splits on a literal '?', and only exactly two parts continue. "a.png?v=1" proceeds,
            // while "a.png", "a?b?c" and "a?" (the trailing empty part is dropped) all return
            // early.
            String[] urls = urlPath.split("\\?");
            //不带查询参数的地址不保存
            if (urls.length != 2) {
                return;
            }
            // getPath drops the query, so "/img/a.png?v=1" and "/img/a.png?v=2" both map to the
            // same file and the later download overwrites it.
            String path = url.getPath();

            URLConnection connection = url.openConnection();
            urlStream = connection.getInputStream();
            saveResources(urlStream, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveResources(InputStream is, String key) {
        // "/img/a.png" gives fileName "a.png" and downPath "/img". "/a.png" gives an empty
        // downPath, which writes into the base itself.
        String fileName = key.substring(key.lastIndexOf("/") + 1);
        String downPath = key.substring(0, key.lastIndexOf("/"));
        File file = new File(SDPath + downPath);
        // Canonical resolution catches ".." segments. A target that resolves outside the base gets
        // its stream closed and nothing is written.
        if (!isInsideDownPath(new File(SDPath + downPath + File.separator, fileName))) {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            return;
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        //定义一个300K的缓存池
        byte[] buf = new byte[1024 * 300];
        int len;
        FileOutputStream fos = null;
        try {
            // Any existing file with the same name is removed before the new body is written.
            file = new File(SDPath + downPath + File.separator, fileName);
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            // Copies in chunks of up to 300 KB until read returns -1.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // 读取中途失败：删掉不完整的文件，下次请求重新下载
            file.delete();
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
    }

    private boolean isInsideDownPath(File target) {
        try {
            String base = new File(SDPath).getCanonicalPath();
            // The trailing separator stops a sibling such as ".../files2" from passing as a prefix
            // of ".../files".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    public String getDownPath(Context context) {
        // Every "cache" in the path is replaced, so ".../pkg/cache" becomes ".../pkg/files".
        return context.getExternalCacheDir().getPath().replace("cache", "files");
    }
}
