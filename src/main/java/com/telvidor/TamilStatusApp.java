/*
 * Application class holding process-wide static state: the history database helper, the storage
 * permission flag, a file list and the single socket.io connection shared by all screens.
 * ensureSocketConnected builds and connects the socket only when it is missing or not connected,
 * and registers logging handlers for connection events. onCreate sets up the database, push
 * notifications and the download library once per process.
 */
package com.telvidor;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.onesignal.OneSignal;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

public class TamilStatusApp extends Application {
    public static HistoryDatabase helper;
    public static boolean permissionGranted;
    public static List<File> fileList;
    public static Socket socket = null;
    /**
     * Replaced by the real application object in onCreate.
     */
    private static TamilStatusApp instance = new TamilStatusApp();

    public static void ensureSocketConnected() {
        // A socket that exists but is not connected is rebuilt through connectSocket, not
        // reconnected in place.
        if (TamilStatusApp.socket == null || !socket.connected())
            connectSocket();
    }

    private static void onReconnect(Object[] objects) {
        Log.e("Socket connect", "EVENT_RECONNECT");
    }

    public static void disconnectSocket() {
        if (TamilStatusApp.socket != null && socket.connected())
            socket.disconnect();
    }

    private static void onConnectTimeout(Object[] objects) {
        Log.e("Socket connect", "EVENT_CONNECT_TIMEOUT");
    }

    private static void connectSocket() {
        // A socket that is still connecting is closed before it is replaced.
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.disconnect();
        try {
            TamilStatusApp.socket = IO.socket(StatusUtils.socketUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // These handlers only log; screens add their own event listeners on the same socket.
        TamilStatusApp.socket.
                on(Socket.EVENT_CONNECT, args -> onConnect(args)).
                on(Socket.EVENT_DISCONNECT, args -> onDisconnect(args)).
                on(Socket.EVENT_CONNECT_ERROR, args -> onConnectError(args)).
                on(Socket.EVENT_CONNECT_TIMEOUT, args -> onConnectTimeout(args)).
                on(Socket.EVENT_RECONNECT, args -> onReconnect(args));
        TamilStatusApp.socket.connect();
    }

    private static void onConnectError(Object[] objects) {
        Log.e("Socket connect", "EVENT_CONNECT_ERROR");
    }

    private static void onDisconnect(Object[] objects) {
        Log.e("Socket connect", "EVENT_DISCONNECT");
    }

    private static void onConnect(Object[] objects) {
        Log.e("Socket connect", "EVENT_CONNECT");
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed in attachBaseContext so secondary dex files are available before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new HistoryDatabase(getApplicationContext());
        TamilStatusApp.instance = this;
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();

        // Enabling the database lets PRDownloader keep download state across restarts.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build();
        PRDownloader.initialize(getApplicationContext(), config);
    }
}
