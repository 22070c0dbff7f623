/*
 * Boots the app end to end under Robolectric against a local StatusServer and reports what the
 * main screen shows. start points StatusUtils at the server, builds SplashActivity and grants the
 * storage permissions. It then alternates real sleeps with main-looper idling until the splash
 * starts MainActivity, and builds that activity from the captured intent. After waiting for the
 * page-1 list to fill, it prints the toolbar, page and row texts and writes a PNG of the window;
 * collectTexts gathers the texts shown in one row.
 */
package com.telvidor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tamil.statusvideo.R;
import com.telvidor.stub.StatusServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: runs the status server stand-in, launches the app as the
 * phone would (TamilStatusApp, then SplashActivity), grants the storage permission as a user
 * would, follows the splash to MainActivity and prints what the main screen shows. Run with
 * `mvn -q test -Dtest=AppLauncher` (README); -Dport=N picks the server's port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 is used when -Dport is not given.
        StatusServer server = StatusServer.start(Integer.getInteger("port", 0), new File("stubs/server/data"));
        // The URLs are replaced before the splash is built, so the app's first requests already go
        // to this server.
        StatusUtils.baseUrl = server.getBaseUrl();
        StatusUtils.socketUrl = server.getSocketUrl();
        System.out.println("Status server: " + server.getSocketUrl() + ", files at " + server.getBaseUrl());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // Request code 1 with both results granted plays the user accepting the permission prompt.
        splash.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            // The real sleep lets background threads such as network calls progress, while idleFor
            // advances the paused main looper's clock by 500 ms so posted and delayed splash work
            // runs; after 100 rounds, about 10 s of sleep, the wait gives up.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The splash starts other intents too (the permission request); only its
            // MainActivity intent opens the main screen.
            for (Intent started; next == null && (started = shadowOf(splash).getNextStartedActivity()) != null; )
                if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName()))
                    next = started;
        }
        if (next == null)
            throw new AssertionError("The splash did not open the main screen");
        // Building from the captured intent gives MainActivity any extras the splash put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        RecyclerView latest = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1)
                .getView().findViewById(R.id.mRecycleview);
        // Polls until the adapter exists and has rows, at most 100 rounds of 100 ms.
        for (int i = 0; i < 100 && (latest.getAdapter() == null || latest.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Extra time for work posted after the rows appear, before anything is printed or drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Toolbar: " + main.getSupportActionBar().getTitle());
        System.out.println("Page: " + pager.getCurrentItem() + " (" + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + ")");
        System.out.println("Latest list, " + (latest.getAdapter() == null ? 0 : latest.getAdapter().getItemCount()) + " rows; first rows:");
        // Only attached child views are read, at most five, so fewer rows may print than the
        // adapter count above.
        for (int i = 0; i < latest.getChildCount() && i < 5; i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(latest.getChildAt(i), texts);
            System.out.println("  " + String.join(" | ", texts));
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which the w411dp-h731dp-xhdpi qualifiers fix,
        // and NATIVE graphics mode lets draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are not collected; the walk is depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
