/*
 * Starts downloads with PRDownloader and forwards each download event to the RelatedVideo screen
 * held in RelatedVideo.current. The notify helpers and the completion listener check current for
 * null each time, so events arriving while no screen is set are dropped rather than queued.
 * startDownload returns right after scheduling, and the download id is cached so it can be found
 * later by key.
 */
package com.telvidor;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import java.io.File;

public class VideoDownloader {

    private static void notifyCancel() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showIdleState();
    }

    private static void notifyProgress(Progress progress) {
        if (RelatedVideo.current != null)
            RelatedVideo.current.onDownloadProgress(progress);
    }

    private static void notifyPause() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showPausedState();
    }

    /**
     * Start and resume both switch the screen to the state that offers cancelling.
     */
    private static void notifyStart() {
        if (RelatedVideo.current != null)
            RelatedVideo.current.showCancelState();
    }

    /**
     * Starts the download into folder under name and stores the returned download id under key
     * through StatusUtils.cacheDownloadId.
     */
    public void startDownload(String url, File folder, String name, String key) {

        // folder must not be null; its absolute path and name give the target file.
        int downloadId = PRDownloader.download(url, folder.getAbsolutePath(), name)
                .build()
                .setOnStartOrResumeListener(() -> notifyStart())
                .setOnPauseListener(() -> notifyPause())
                .setOnCancelListener(() -> notifyCancel())
                .setOnProgressListener(progress -> notifyProgress(progress))
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        if (RelatedVideo.current != null)
                            RelatedVideo.current.onDownloadCompleted();
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        if (RelatedVideo.current != null)
                            RelatedVideo.current.onDownloadError(error);
                    }
                });

        StatusUtils.cacheDownloadId(key, downloadId);
    }
}
