/*
 * Detaches the socket's listeners when a socket exists, nulls the shared file list and releases
 * all Jzvd players.
 */
package com.cleanup;

import com.telvidor.TamilStatusApp;

import cn.jzvd.Jzvd;

/**
 * Releases the app-wide state that outlives the main screen: the socket's event listeners (they
 * hold the screens that registered them), the shared file list and any playing video.
 */
public class AppResourceCleaner {

    public static void release() {
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off();
        // Readers of fileList must allow for null after this runs.
        TamilStatusApp.fileList = null;
        Jzvd.releaseAllVideos();
    }
}
