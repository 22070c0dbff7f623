// Stand-in for PRDownloader (scrambled com.b.g_2): fetches a URL over HTTP into a file on a background thread,
// keeps a status per download id and calls the listeners on the main thread.
package com.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class g_2 {
    private static final Map<Integer, l> statuses = new ConcurrentHashMap<>();
    private static final Map<Integer, Request> running = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    /** initialize: nothing to set up. */
    public static void a(Context context, h config) {
    }

    /** download. */
    public static RequestBuilder a(String url, String dirPath, String fileName) {
        return new RequestBuilder(url, new File(dirPath, fileName));
    }

    /** getStatus: UNKNOWN for an id never started. */
    public static l b(int id) {
        l status = statuses.get(id);
        return status == null ? l.UNKNOWN : status;
    }

    /** cancel: stops the download; the partial file is deleted. */
    public static void a(int id) {
        Request request = running.remove(id);
        if (request != null)
            request.cancel();
    }

    public static class RequestBuilder {
        private final String url;
        private final File file;

        RequestBuilder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        /** build. */
        public Request a() {
            return new Request(url, file);
        }
    }

    public static class Request {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final String url;
        private final File file;
        private final File part;
        private f_2 onStart;
        private b_2 onCancel;
        private e onProgress;
        private c_2 onDone;
        private int id;
        private volatile boolean cancelled;

        Request(String url, File file) {
            this.url = url;
            this.file = file;
            this.part = new File(file.getPath() + ".temp");
        }

        public Request a(f_2 listener) { onStart = listener; return this; }
        /** setOnPauseListener: downloads are never paused here. */
        public Request a(d_2 listener) { return this; }
        public Request a(b_2 listener) { onCancel = listener; return this; }
        public Request a(e listener) { onProgress = listener; return this; }

        /** start: returns the new download id. */
        public int a(c_2 listener) {
            onDone = listener;
            id = lastId.incrementAndGet();
            statuses.put(id, l.RUNNING);
            running.put(id, this);
            main.post(() -> { if (onStart != null) onStart.a(); });
            new Thread(this::run, "download-" + id).start();
            return id;
        }

        private void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                long total = connection.getContentLengthLong(), done = 0, shown = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - shown >= 200 || done == total) {
                            shown = now;
                            j progress = new j(done, total, id);
                            main.post(() -> { if (onProgress != null) onProgress.a(progress); });
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                finish(null);
            } catch (IOException | RuntimeException ex) {
                finish(ex);
            }
        }

        private synchronized void finish(Exception failure) {
            running.remove(id);
            if (cancelled || failure != null || !part.renameTo(file)) {
                part.delete();
                if (cancelled)
                    return;
                statuses.put(id, l.FAILED);
                a_2 error = new a_2(failure != null ? failure.toString() : "cannot rename " + part);
                main.post(() -> { if (onDone != null) onDone.a(error); });
                return;
            }
            statuses.put(id, l.COMPLETED);
            main.post(() -> { if (onDone != null) onDone.a(); });
        }

        private synchronized void cancel() {
            if (statuses.get(id) != l.RUNNING)
                return;
            cancelled = true;
            statuses.put(id, l.CANCELLED);
            main.post(() -> { if (onCancel != null) onCancel.a(); });
        }
    }
}
