/*
 * Drives RelatedVideo, the video screen, against the StatusServer that TestSupport.connect gives
 * before each test, plus a local slow HTTP server for the progress case. Each opened activity is
 * recorded in opened and destroyed in tearDown. tearDown also releases the slow server's blocked
 * handler and deletes the video folder, so no test leaves a download for the next. Server counters
 * are read before an action and compared after it, so the checks do not depend on earlier tests.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.sun.net.httpserver.HttpServer;
import com.tamil.statusvideo.R;
import com.telvidor.stub.StatusServer;
import com.telvidor.util.PrefsHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import cn.jzvd.JzvdStd;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import tyrantgit.widget.HeartLayout;

/** The video screen (RelatedVideo): player, related list, like, view count, hint, download and share. */
@RunWith(RobolectricTestRunner.class)
public class RelatedVideoTest {
    private StatusServer server;
    /**
     * Controllers still open at teardown; a test removes one when it destroys it early.
     */
    private final List<ActivityController<RelatedVideo>> opened = new ArrayList<>();
    private HttpServer slowServer;
    /**
     * Holds the slow server's handler after its second write; it is counted down in the cancel
     * step and again in tearDown, where a second countDown at zero does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final File folder = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying each opened screen runs its cleanup, which the relatedVideoList listener
        // check relies on, before the slow server and the folder go.
        for (ActivityController<RelatedVideo> c : opened)
            c.pause().stop().destroy();
        release.countDown();
        if (slowServer != null)
            slowServer.stop(0);
        FileUtils.deleteDirectory(folder);
    }

    /** A video as the list fragments parse it from the server. */
    static VideoItem video(String id, String title, String url) {
        VideoItem v = new VideoItem();
        v.setId(id);
        v.setName(title);
        v.setUrl("thumbs/love_1.png");
        v.setVideoUrl(url);
        // With both new-URL fields empty, the screen plays the relative videoUrl from the main
        // server, as the player URL check shows.
        v.setThumbnailNew("");
        v.setVideoUrlNew("");
        return v;
    }

    /** Opens the screen with the Intent PopularVideoFragment.openRelatedVideo builds. */
    private RelatedVideo open(VideoItem v) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RelatedVideo.class);
        i.putExtra("videodatalist", v);
        i.putExtra("isFroma", false);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<RelatedVideo> c = Robolectric.buildActivity(RelatedVideo.class, i).setup();
        opened.add(c);
        // Idling runs the work posted during setup, so each test starts from a settled screen.
        idle();
        return c.get();
    }

    /** A user who has already dismissed the download hint. */
    private RelatedVideo openHintSeen(VideoItem v) {
        // isDownloadT is the flag that dismissing the hint stores; with it set, no hint overlay
        // covers the download button.
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "isDownloadT", true);
        return open(v);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoScreenPlaysListsRelatedLikesCountsViewAndHint() throws Exception {
        // Baselines, so the like and view checks count only this test's increments.
        int likes = server.getLikes("1"), popular = server.getPopularViews("1");
        RelatedVideo activity = open(video("1", "Love Rain Song", "videos/clip1.mp4"));

        JzvdStd player = activity.findViewById(R.id.videoplayer);
        // The player URL is baseUrl joined to the relative videoUrl.
        assertEquals(StatusUtils.baseUrl + "videos/clip1.mp4", player.jzDataSource.getCurrentUrl());
        assertEquals("Love Rain Song", player.titleTextView.getText().toString());

        // First-run hint over the download button; the user taps the button inside it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadimage).getVisibility());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The hint is the last child of the decor view; the 2 s of looper time let its entrance
        // animation finish before the tap.
        TapTargetView hint = (TapTargetView) decor.getChildAt(decor.getChildCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View button = activity.findViewById(R.id.img_download);
        int[] at = new int[2], origin = new int[2];
        button.getLocationOnScreen(at);
        hint.getLocationOnScreen(origin);
        // Touch points use the hint's coordinates: the button's screen position minus the hint's,
        // plus half the button's size; a 48-pixel-wide button at x 400 with the hint at 0 is
        // tapped at x 424.
        float x = at[0] - origin[0] + button.getWidth() / 2f, y = at[1] - origin[1] + button.getHeight() / 2f;
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 10 ms apart at the same point make one tap on the hint's target.
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.downloadimage).getVisibility());
        assertTrue(PrefsHelper.getBoolean(activity, "isDownloadT"));

        // Related list: asked by title, shown with the content, banner and native rows.
        RecyclerView list = activity.findViewById(R.id.recycler_view3);
        // The related list arrives asynchronously, so the test polls for the adapter.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        Map<String, Object> request = server.lastRequest("getRelatedVideoList");
        assertEquals("Love Rain Song", request.get("search_keyword"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The 13 rows include ad rows: position 2 is a banner row and position 7 a native
        // placeholder row, with content rows such as 3 around them.
        assertEquals(13, list.getAdapter().getItemCount());
        // A 480 by 20000 layout gives every row a view holder; rows left off screen would give
        // null below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        assertEquals(1, ((LinearLayout) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.txtplaceholder).getVisibility());
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        String relatedTitle = ((TextView) row.findViewById(R.id.txt_videoname)).getText().toString();
        assertTrue(((TextView) row.findViewById(R.id.txt_viewscount)).getText().toString().endsWith(" views"));

        // Heart: a floating heart and a like counted by the server.
        HeartLayout hearts = activity.findViewById(R.id.heart_layout);
        List<View> added = new ArrayList<>();
        // The listener records each view HeartLayout adds, so one tap must add exactly one heart.
        hearts.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { added.add(child); }
            public void onChildViewRemoved(View parent, View child) { }
        });
        activity.findViewById(R.id.hearticon).performClick();
        idle();
        assertEquals(1, added.size());
        // The like reaches the server asynchronously, hence the poll.
        TestSupport.waitFor(() -> server.getLikes("1") == likes + 1);

        // Play start (on wifi): a view ("popular" when not opened from the related list) and a history entry.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The start tap comes after the wifi state is set, so the view check sees that network.
        player.startButton.performClick();
        TestSupport.waitFor(() -> server.getPopularViews("1") == popular + 1);
        assertTrue(TamilStatusApp.helper.isInHistory("1"));

        // A related video replaces this screen.
        row.findViewById(R.id.card_view).performClick();
        // Opening a related video finishes this screen and starts a new one carrying the tapped
        // row's item with isFroma true.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RelatedVideo.class.getName(), next.getComponent().getClassName());
        assertEquals(relatedTitle, ((VideoItem) next.getSerializableExtra("videodatalist")).getName());
        assertTrue(next.getBooleanExtra("isFroma", false));

        // Next visit: the hint stays away.
        opened.remove(0).pause().stop().destroy();
        // Destroying the first screen removes its relatedVideoList listener from the shared
        // socket.
        assertFalse(TamilStatusApp.socket.hasListeners("relatedVideoList"));
        // The hint stays hidden for video 2 because dismissing it earlier stored isDownloadT.
        assertEquals(View.GONE, open(video("2", "First Love Feeling", "videos/clip2.mp4")).findViewById(R.id.downloadimage).getVisibility());
    }

    @Test
    public void downloadShowsProgressCompletesAndOpensTheFile() throws Exception {
        RelatedVideo activity = openHintSeen(video("11", "Best Friends Forever", "videos/clip3.mp4"));
        View button = activity.findViewById(R.id.img_download);
        TextView size = activity.findViewById(R.id.downloadtime);
        // Remain, cancel and downloaded are the button's tags: ready to download, downloading, and
        // file present.
        assertEquals("Remain", button.getTag());

        button.performClick();
        assertEquals("cancel", button.getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.number_progress_bar).getVisibility());
        // Before any bytes arrive, both sizes read 0.00Mb.
        assertEquals("0.00Mb/0.00Mb", size.getText().toString());

        TestSupport.waitFor(() -> "downloaded".equals(button.getTag()));
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
        File file = new File(folder, "Best Friends Forever.mp4");
        // The clip3 body is 4096 bytes and is saved under the video title plus .mp4; no file with
        // .temp added to that name may remain.
        assertEquals(4096, file.length());
        assertFalse(new File(folder, "Best Friends Forever.mp4.temp").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.number_progress_bar).getVisibility());
        assertEquals(View.GONE, size.getVisibility());

        // The button now opens the file in a video player.
        button.performClick();
        // Once the file is downloaded, a click opens it with ACTION_VIEW and type video/mp4
        // instead of downloading again.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void downloadProgressCancelAndError() throws Exception {
        // A slow source: 1 MB, a pause, 16 KB, then nothing until released, of 3 MB announced.
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            // 3 × 1048576 = 3145728 bytes are announced, so the downloader knows the total before
            // the body arrives.
            exchange.sendResponseHeaders(200, 3 * 1048576);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[1048576]);
                out.flush();
                Thread.sleep(300); // longer than the downloader's 200 ms between progress reports
                out.write(new byte[16384]);
                out.flush();
                // The handler blocks here, holding the connection open with 1064960 of 3145728
                // bytes sent, until release is counted down.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        slowServer.start();
        VideoItem slow = video("20", "Rise Again Tonight", "videos/clip4.mp4");
        // videoUrlNew points the download at the slow server, while videoUrl stays the relative
        // path.
        slow.setVideoUrlNew("http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.mp4");
        RelatedVideo activity = openHintSeen(slow);
        View button = activity.findViewById(R.id.img_download);
        NumberProgressBar bar = activity.findViewById(R.id.number_progress_bar);
        TextView size = activity.findViewById(R.id.downloadtime);

        button.performClick();
        // 1048576 of 3145728 bytes is 33.3 %, shown as 33.
        TestSupport.waitFor(() -> bar.getProgress() == 33);
        // 1048576 bytes read as 1.00Mb, and 1064960 bytes as 1.0156, so 1.02; the pattern accepts
        // either report, with the total at 3.00Mb.
        assertTrue(size.getText().toString(), size.getText().toString().matches("1\\.0[0-2]Mb/3\\.00Mb"));

        // Cancel: back to the download button; the partial file goes away.
        button.performClick();
        // Idling runs the cancel's UI updates before the checks.
        idle();
        assertEquals("Remain", button.getTag());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics1).getVisibility());
        // Releasing the handler ends the response, after which the partial .temp file must
        // disappear and no final file may exist.
        release.countDown();
        TestSupport.waitFor(() -> !new File(folder, "Rise Again Tonight.mp4.temp").exists());
        assertFalse(new File(folder, "Rise Again Tonight.mp4").exists());
        // Destroyed and removed from opened, so tearDown does not destroy it again.
        opened.remove(0).pause().stop().destroy();

        // A video the server does not have: an error, and the button returns to download.
        activity = openHintSeen(video("16", "Never Give Up", "videos/missing.mp4"));
        View retry = activity.findViewById(R.id.img_download);
        retry.performClick();
        // The error toast arrives asynchronously and is polled for; after it, the tag is back to
        // Remain and no file is saved.
        TestSupport.waitFor(() -> "Download In Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Remain", retry.getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.number_progress_bar).getVisibility());
        assertFalse(new File(folder, "Never Give Up.mp4").exists());
    }

    @Test
    public void shareDownloadsFirstThenSendsToTheAppOrSaysNoAppFound() throws Exception {
        RelatedVideo activity = openHintSeen(video("12", "Friendship Day Song", "videos/clip4.mp4"));
        File file = new File(folder, "Friendship Day Song.mp4");
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        ComponentName picker = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // With resolution enforced, an intent that no activity matches fails instead of being
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // WhatsApp: the video is downloaded first, then sent to WhatsApp.
        activity.findViewById(R.id.img_whatspp).performClick();
        // The button downloads first: the tag turns to cancel at once and to downloaded later, and
        // only then is the send intent started.
        assertEquals("cancel", activity.findViewById(R.id.img_download).getTag());
        TestSupport.waitFor(() -> "downloaded".equals(activity.findViewById(R.id.img_download).getTag()));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The send intent names the package and carries the file Uri as EXTRA_STREAM.
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Facebook is not installed.
        activity.findViewById(R.id.img_facebook).performClick();
        assertEquals("No App Found", ShadowToast.getTextOfLatestToast());
        // No package was installed for img_facebook's target, so it shows No App Found and starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Share: through the chooser, with the downloaded file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        activity.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file already exists from the first step, so sharing starts the chooser right away;
        // only the path of the stream Uri is compared.
        assertEquals(file.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
