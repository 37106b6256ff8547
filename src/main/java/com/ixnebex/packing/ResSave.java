/*
 * Decides from the URI path alone whether a requested resource should be stored locally.
 */
package com.ixnebex.packing;

import android.net.Uri;
import android.text.TextUtils;

public class ResSave {


    //h5 目录以外的 png、jpg、mp3 资源返回true
    public synchronized static boolean isSave(Uri uri) {
        // Matching is case-sensitive, so "a.PNG" is rejected. getPath excludes the query, so
        // "a.png?v=1" is accepted.
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) return false;
        //h5 目录下的文件不保存
        if (path.startsWith("/h5/")) return false;
        //h5 目录下的文件不保存
        if (path.startsWith("/H5/")) return false;
        if (path.endsWith(".png")) return true;
        if (path.endsWith(".jpg")) return true;
        if (path.endsWith(".mp3")) return true;
        return false;
    }


}
