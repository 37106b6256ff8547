/*
 * Maps a WebView request to a file by appending the URI path to the DownResources download folder,
 * and answers with that file and a MIME type guessed from its extension, or null when no such file
 * exists.
 */
package com.ixnebex.packing;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 用 DownResources 已缓存的文件响应 WebView 的资源请求
 */
public class WebViewUtils {

    private static final WebViewUtils INSTANCE = new WebViewUtils();

    public static WebViewUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @return 该 URL 路径对应的缓存文件；未缓存时返回 null
     */
    public WebResourceResponse shouldInterceptRequest(Context context, Uri uri) {
        // getPath leaves out the query, so a.png?v=1 and a.png?v=2 both map to the same file.
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        File file = new File(new DownResources(context).getDownPath(context) + path);
        if (!file.isFile()) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        try {
            return new WebResourceResponse(mimeType, null, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
