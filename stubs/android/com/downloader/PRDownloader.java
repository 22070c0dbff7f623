// Stand-in for PRDownloader: fetches a URL over HTTP into a file on a background thread,
// keeps a status per download id and calls the listeners on the main thread.
package com.downloader;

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

public class PRDownloader {
    private static final Map<Integer, Status> statuses = new ConcurrentHashMap<>();
    private static final Map<Integer, Request> running = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    /** Nothing to set up. */
    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    public static RequestBuilder download(String url, String dirPath, String fileName) {
        return new RequestBuilder(url, new File(dirPath, fileName));
    }

    /** UNKNOWN for an id never started. */
    public static Status getStatus(int id) {
        Status status = statuses.get(id);
        return status == null ? Status.UNKNOWN : status;
    }

    /** Stops the download; the partial file is deleted. */
    public static void cancel(int id) {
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

        public Request build() {
            return new Request(url, file);
        }
    }

    public static class Request {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final String url;
        private final File file;
        private final File part;
        private OnStartOrResumeListener onStart;
        private OnCancelListener onCancel;
        private OnProgressListener onProgress;
        private OnDownloadListener onDone;
        private int id;
        private volatile boolean cancelled;

        Request(String url, File file) {
            this.url = url;
            this.file = file;
            this.part = new File(file.getPath() + ".temp");
        }

        public Request setOnStartOrResumeListener(OnStartOrResumeListener listener) { onStart = listener; return this; }
        /** Downloads are never paused here. */
        public Request setOnPauseListener(OnPauseListener listener) { return this; }
        public Request setOnCancelListener(OnCancelListener listener) { onCancel = listener; return this; }
        public Request setOnProgressListener(OnProgressListener listener) { onProgress = listener; return this; }

        /** Returns the new download id. */
        public int start(OnDownloadListener listener) {
            onDone = listener;
            // Ids here count up from 1 with each start call, whereas the real PRDownloader derives
            // the id from the URL, folder and file name, so there the same download gets the same
            // id again.
            id = lastId.incrementAndGet();
            statuses.put(id, Status.RUNNING);
            running.put(id, this);
            main.post(() -> { if (onStart != null) onStart.onStartOrResume(); });
            // Each download runs on its own new thread with no queue or limit, unlike the real
            // library, which runs downloads on a shared executor.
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
                // The .temp file is always written from byte 0 and no Range header is sent, so an
                // interrupted download starts over here, while the real library can resume from
                // the partial file.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - shown >= 200 || done == total) {
                            shown = now;
                            Progress progress = new Progress(done, total, id);
                            main.post(() -> { if (onProgress != null) onProgress.onProgress(progress); });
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
                statuses.put(id, Status.FAILED);
                Error error = new Error(failure != null ? failure.toString() : "cannot rename " + part);
                main.post(() -> { if (onDone != null) onDone.onError(error); });
                return;
            }
            statuses.put(id, Status.COMPLETED);
            main.post(() -> { if (onDone != null) onDone.onDownloadComplete(); });
        }

        private synchronized void cancel() {
            if (statuses.get(id) != Status.RUNNING)
                return;
            cancelled = true;
            statuses.put(id, Status.CANCELLED);
            main.post(() -> { if (onCancel != null) onCancel.onCancel(); });
        }
    }
}
