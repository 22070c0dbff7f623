/*
 * Robolectric tests of the splash screen, covering the storage permission request, the socket
 * connection and the move on to MainActivity. The splash needs both the permission answer and a
 * connected socket before it starts MainActivity and finishes. The tests push time forward on the
 * main looper to show that it waits, and keeps showing "Connecting..", while either one is
 * missing. They also check that a denied answer closes the screen. tearDown drops the shared
 * socket so each test builds its own.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.tamil.statusvideo.R;
import com.telvidor.stub.StatusServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The two storage permissions the splash asks for with request code 1.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Advances the main looper clock by whole seconds, running every task that falls due.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSocket();
        TestSupport.server();
    }

    @Test
    public void asksPermissionConnectsAndOpensMain() throws Exception {
        TestSupport.server();
        TestSupport.dropSocket();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Takes the system permission dialog off the started-activity queue, so later checks see
        // only MainActivity being started.
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        TestSupport.waitFor(() -> TamilStatusApp.socket.connected());

        // Four seconds pass with the socket connected but no permission answer, and nothing is
        // started.
        advance(4); // the user has not answered yet: the splash waits
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After a granted answer, three more seconds are enough for the splash to start
        // MainActivity and finish.
        advance(3);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverDownKeepsConnectingAndDeniedPermissionCloses() throws Exception {
        // Binds to port 0 to get a free port and then closes it, so nothing listens there until
        // the test starts a server on it.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TestSupport.server();
        StatusUtils.socketUrl = "http://127.0.0.1:" + port;
        TestSupport.dropSocket();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // In two four-second rounds against the dead port the splash keeps showing "Connecting.."
        // and starts nothing.
        for (int i = 0; i < 2; i++) {
            advance(4);
            TextView snack = splash.findViewById(R.id.snackbar_text);
            assertEquals("Connecting..", snack.getText().toString());
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // the server comes up on that port: the socket reconnects and the splash goes on
        StatusServer late = StatusServer.start(port, new File("stubs/server/data"));
        try {
            TestSupport.waitFor(() -> TamilStatusApp.socket.connected());
            // Once the socket connects, permission is already granted, so four seconds are enough
            // for MainActivity to start.
            advance(4);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Drops the socket before stopping the late server, so the socket does not try to
            // reconnect to a stopped port.
            TestSupport.dropSocket();
            late.stop();
        }

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With permission denied the splash asks again and keeps running until the answer comes.
        assertFalse(denied.isFinishing());
        denied.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertFalse(TamilStatusApp.permissionGranted);
    }
}
