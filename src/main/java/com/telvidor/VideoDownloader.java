package com.telvidor;

import com.b.d_2;
import com.b.f_2;
import com.b.g_2;
import com.b.j;

import java.io.File;

/**
 * Forwards download events to RelatedVideo.current. Every callback checks it for null, so events
 * that arrive while it is null are dropped.
 */
public class VideoDownloader {

    private static void notifyError() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showIdleState();
    }

    private static void notifyProgress(j progress) {
        if (RelatedVideo.current != null)
            RelatedVideo.current.onDownloadProgress(progress);
    }

    private static void notifyComplete() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showPausedState();
    }

    private static void notifyStart() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showCancelState();
    }

    /**
     * Starts the download into folder under name and stores the returned download id under key
     * through StatusUtils.cachePosition.
     */
    public void startDownload(String url, File folder, String name, String key) {

        int downloadId = g_2.a(url, folder.getAbsolutePath(), name)
                .a()
                .a((f_2) () -> notifyStart())
                .a((d_2) () -> notifyComplete())
                .a((com.b.b_2) () -> notifyError())
                .a(progress -> notifyProgress(progress))
                .a(new com.b.c_2() {
                    @Override
                    public void a() {
                        if (RelatedVideo.current != null)
                            RelatedVideo.current.onDownloadCompleted();
                    }

                    @Override
                    public void a(com.b.a_2 error) {
                        if (RelatedVideo.current != null)
                            RelatedVideo.current.onDownloadError(error);
                    }
                });

        StatusUtils.cachePosition(key, downloadId);
    }
}
