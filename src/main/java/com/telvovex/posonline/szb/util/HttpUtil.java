/*
 * Blocking HTTP helper: each call opens a connection to the configured base URL plus a relative
 * path and reads the whole body as UTF-8. The connection sits in a concurrent set while it runs,
 * so cancleHttpRequest can cut it from another thread.
 */
package com.telvovex.posonline.szb.util;

import android.content.Context;

import com.telvovex.posonline.szb.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HttpUtil {
    private final String baseUrl;
    private final Set<HttpURLConnection> running = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());

    public HttpUtil(Context context) {
        baseUrl = context.getString(R.string.base_url);
    }

    /**
     * 同步请求 baseUrl + url，返回响应内容；失败时抛出异常。参数都在 url 的查询串中，params 不用。
     */
    public String executeVolley(String method, String url, Map params) throws Exception {
        // Must run off the main thread; the platform rejects network calls there.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + url).openConnection();
        running.add(conn);
        try {
            conn.setRequestMethod(method.toUpperCase());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A non-success status makes getInputStream throw, so callers get an exception rather
            // than an error body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            running.remove(conn);
            conn.disconnect();
        }
    }

    // 取消进行中的请求
    public void cancleHttpRequest() {
        for (HttpURLConnection conn : running) {
            // Disconnecting makes the blocked read fail, so the waiting executeVolley throws and
            // then removes its own entry.
            conn.disconnect();
        }
    }
}
