/*
 * Shares one StatusServer and one socket setup across the test classes. A static block replaces
 * the socket.io engine client's default OkHttp client before any socket is made. server starts the
 * shared server lazily, and server and connect both point StatusUtils.baseUrl and socketUrl at
 * their server, since tests running their own server repoint those static fields. connect replaces
 * TamilStatusApp.socket with a fresh connected one.
 */
package com.telvidor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvidor.stub.StatusServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Starts the status server stand-in once and points the app at it; waits on socket replies. */
public class TestSupport {
    private static StatusServer server;

    static {
        // Each socket that a test drops leaves a poll open on the socket client's shared HTTP
        // client until the server times it out, and that client runs only five requests a host.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(64);
        // OkHttp's default read timeout is 10 seconds; one minute lets a poll stay open until the
        // server answers it.
        OkHttpClient client = new OkHttpClient.Builder().dispatcher(dispatcher).readTimeout(1, TimeUnit.MINUTES).build();
        // Both the polling and the WebSocket transports use this client.
        io.socket.engineio.client.Socket.setDefaultOkHttpCallFactory(client);
        io.socket.engineio.client.Socket.setDefaultOkHttpWebSocketFactory(client);
    }

    public static synchronized StatusServer server() throws Exception {
        if (server == null)
            server = StatusServer.start(0, new File("stubs/server/data"));
        StatusUtils.baseUrl = server.getBaseUrl();
        StatusUtils.socketUrl = server.getSocketUrl();
        return server;
    }

    /** A fresh socket to the stand-in, connected, as the splash leaves it. */
    public static StatusServer connect() throws Exception {
        return connect(server());
    }

    /** A fresh socket to the given stand-in, connected; the app's addresses point at it. */
    public static StatusServer connect(StatusServer s) throws Exception {
        StatusUtils.baseUrl = s.getBaseUrl();
        StatusUtils.socketUrl = s.getSocketUrl();
        dropSocket();
        TamilStatusApp.ensureSocketConnected();
        waitFor(() -> TamilStatusApp.socket.connected());
        return s;
    }

    /** Disconnects the app's socket, without its listeners, and forgets it. */
    public static void dropSocket() {
        if (TamilStatusApp.socket != null) {
            // off removes the listeners before disconnecting, so the disconnect does not reach the
            // app's handlers.
            TamilStatusApp.socket.off();
            TamilStatusApp.socket.disconnect();
            TamilStatusApp.socket = null;
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The sleep gives socket threads time to post their replies. The final assert checks
            // once more, so a condition met during the last sleep still passes.
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
