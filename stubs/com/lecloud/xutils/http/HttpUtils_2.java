// Replacement for the LeCloud-bundled xUtils HttpUtils: downloads a URL (http(s) or file) to a file on a
// background thread, reporting to the callback on the main thread; autoResume continues a partial file.
package com.lecloud.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lecloud.xutils.exception.HttpException;
import com.lecloud.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils_2 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * autoRename is ignored here, whereas xUtils renames the finished file to the name given in
     * the response headers when it is true.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<>();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!handler.cancelled) callBack.onStart();
            }
        });
        new Thread("download") {
            @Override
            public void run() {
                try {
                    final File file = new File(target);
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    long have = autoResume && file.exists() ? file.length() : 0;
                    URLConnection conn = new URL(url).openConnection();
                    boolean append = false;
                    if (conn instanceof HttpURLConnection) {
                        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
                        int code = ((HttpURLConnection) conn).getResponseCode();
                        if (code >= 300) throw new HttpException("HTTP " + code);
                        append = code == 206;
                    }
                    long done = append ? have : 0;
                    long len = conn.getContentLengthLong();
                    final long total = len < 0 ? -1 : len + done;
                    long last = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            if (handler.cancelled) return;
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            if (total > 0 && (now - last > 200 || done == total)) {
                                last = now;
                                final long cur = done;
                                MAIN.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!handler.cancelled) callBack.onLoading(total, cur, false);
                                    }
                                });
                            }
                        }
                    }
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!handler.cancelled) callBack.onSuccess(new ResponseInfo<>(file));
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (handler.cancelled) return;
                            HttpException he = e instanceof HttpException ? (HttpException) e : new HttpException(String.valueOf(e));
                            callBack.onFailure(he, he.getMessage());
                        }
                    });
                }
            }
        }.start();
        return handler;
    }
}
