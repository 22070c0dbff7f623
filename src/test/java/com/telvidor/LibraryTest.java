/*
 * Exercises the Library page and the two screens it leads to, watch history and downloaded videos,
 * plus the main screen's cleanup on close. The tests share the external video folder and the
 * static TamilStatusApp state; removeVideoFolder runs after each test and is also called mid-test
 * to empty the folder. The helpers take started intents one at a time, answer the latest
 * AlertDialog and read row views after idling the main looper, so the checks see the state after
 * posted work has run.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.tamil.statusvideo.R;
import com.telvidor.fragment.DownloadFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The downloaded-videos folder: the mp4 helper writes files here and the download screen lists
     * them.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder);

    @After
    public void removeVideoFolder() {
        // Files go first because File.delete fails on a non-empty directory; only one level is
        // removed, and a missing folder gives null and is skipped.
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
        folder.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Each call removes and returns the oldest started intent not yet taken, or null when none
        // remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int position) {
        // Idling first lets pending layout run; findViewHolderForAdapterPosition gives null for a
        // row without a holder, which would throw here.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.lyrics)).getText().toString();
    }

    private static void answer(int button) {
        // Uses the dialog shown last, so each answer must follow the click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling runs whatever the button posted before the caller checks the list.
        idle();
    }

    private static VideoItem video(String id, String name) {
        VideoItem v = new VideoItem();
        v.setId(id);
        v.setName(name);
        // The video URL embeds the id, so id 5 gives videos/clip5.mp4, which the play test reads
        // back.
        v.setVideoUrl("videos/clip" + id + ".mp4");
        v.setVideoUrlNew("");
        v.setThumbnailNew("");
        v.setUrl("thumbs/love_1.png");
        return v;
    }

    private File mp4(String name, int bytes, long modified) throws IOException {
        folder.mkdirs();
        File f = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing that many zero bytes sets the file size exactly, as the size cutoff needs;
            // lastModified then fixes the sort order.
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void libraryRowsOpenHistoryAndDownloadsAndShowBanner() throws Exception {
        TestSupport.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_download);
        idle();
        // Discards one intent started before the row taps, so the next two calls return exactly
        // the rows' intents.
        nextStarted();

        activity.findViewById(R.id.rlwatchhistory).performClick();
        assertEquals(WhatchHistory.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.rldownloaded).performClick();
        // DownloadFragment is started as an activity.
        assertEquals(DownloadFragment.class.getName(), nextStarted().getComponent().getClassName());

        LinearLayout banner = activity.findViewById(R.id.banner_container);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof PublisherAdView);
    }

    @Test
    public void watchHistoryNewestFirstPlayRemoveAndClear() throws Exception {
        TamilStatusApp.helper.addToHistory(video("3", "Three"));
        TamilStatusApp.helper.addToHistory(video("5", "Five"));
        TamilStatusApp.helper.addToHistory(video("4", "Four"));
        // Adding id 5 again under another name returns false, so the history keeps three entries.
        assertFalse(TamilStatusApp.helper.addToHistory(video("5", "Five again")));

        WhatchHistory activity = Robolectric.buildActivity(WhatchHistory.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mRecycleview);
        assertEquals(3, list.getAdapter().getItemCount());
        // After adding 3, 5 and 4 and a refused 5, the rows read Five, Four, Three.
        assertEquals("Five", title(list, 0));
        assertEquals("Four", title(list, 1));
        assertEquals("Three", title(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.txtdownloadmessage).getVisibility());

        // i1 is the play control; the intent carries the whole VideoItem, serialized, under
        // videodatalist.
        row(list, 0).findViewById(R.id.i1).performClick();
        Intent play = nextStarted();
        assertEquals(RelatedVideo.class.getName(), play.getComponent().getClassName());
        VideoItem sent = (VideoItem) play.getSerializableExtra("videodatalist");
        assertEquals("5", sent.getId());
        assertEquals("Five", sent.getName());
        assertEquals("videos/clip5.mp4", sent.getVideoUrl());
        assertEquals("thumbs/love_1.png", sent.getUrl());
        RelatedVideo player = Robolectric.buildActivity(RelatedVideo.class, play).setup().get();
        // Building the player from that same intent checks that it shows the sent name.
        assertEquals("Five", ((TextView) player.findViewById(R.id.lyrics1)).getText().toString());

        TextView remove = row(list, 1).findViewById(R.id.txtlanguage);
        assertEquals("Remove", remove.getText().toString());
        remove.performClick();
        // Cancel keeps the row; confirming then removes it from both the list and the stored
        // history, and Three moves up to row 1.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        remove.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(TamilStatusApp.helper.isInHistory("4"));
        assertEquals("Three", title(list, 1));

        // The clear menu item also asks first; confirming empties the list and the stored history.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, TamilStatusApp.helper.loadHistory().size());

        // A fresh screen over an empty history shows the empty message instead of rows.
        WhatchHistory empty = Robolectric.buildActivity(WhatchHistory.class).setup().get();
        TextView message = empty.findViewById(R.id.txtdownloadmessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("You have no watch history", message.getText().toString());
    }

    @Test
    public void downloadedVideosNewestFirstOpenDeleteAndRefresh() throws Exception {
        // older is 2048 bytes and newer 1024, and both are listed; tiny.mp4 at 1023 bytes and
        // notes.txt must be dropped, even though tiny has the highest timestamp.
        File older = mp4("older.mp4", 2048, 1_500_000_000_000L);
        File newer = mp4("newer.mp4", 1024, 1_600_000_000_000L);
        mp4("tiny.mp4", 1023, 1_700_000_000_000L);
        mp4("notes.txt", 4096, 1_700_000_000_000L);

        DownloadFragment activity = Robolectric.buildActivity(DownloadFragment.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mRecycleview);
        TextView message = activity.findViewById(R.id.txtdownloadmessage);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer", title(list, 0));
        assertEquals("older", title(list, 1));
        assertEquals(View.GONE, message.getVisibility());

        row(list, 1).findViewById(R.id.i1).performClick();
        Intent open = nextStarted();
        assertEquals(RelatedVideo.class.getName(), open.getComponent().getClassName());
        // The download screen passes the file by name, as a file: URL and as the File itself under
        // category.
        assertTrue(open.getBooleanExtra("fromdownload", false));
        assertEquals("older.mp4", open.getStringExtra("fname"));
        assertEquals("file:" + older.getAbsolutePath(), open.getStringExtra("vurl"));
        assertEquals(older, open.getExtras().get("category"));
        RelatedVideo player = Robolectric.buildActivity(RelatedVideo.class, open).setup().get();
        assertEquals("older", ((TextView) player.findViewById(R.id.lyrics1)).getText().toString());
        // The player shows the name without .mp4 and tags its download button as downloaded.
        assertEquals("downloaded", player.findViewById(R.id.img_download).getTag());

        row(list, 0).findViewById(R.id.i1).performClick();
        // The newer row's intent is kept now and used after its file is deleted below.
        Intent openNewer = nextStarted();
        TextView delete = row(list, 0).findViewById(R.id.txtlanguage);
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        // Confirming the Delete dialog removes the file from disk, and older becomes row 0.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("older", title(list, 0));
        // a row whose file is gone opens a screen whose download button does nothing
        View download = Robolectric.buildActivity(RelatedVideo.class, openNewer).setup().get().findViewById(R.id.img_download);
        assertEquals("Remain", download.getTag());
        download.performClick();
        assertEquals("Remain", download.getTag());

        // Pull to refresh runs the screen's own listener; a new file shows, then none at all.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // mListener is the private SwipeRefreshLayout field holding the installed listener;
        // reading it lets the test call onRefresh directly instead of simulating a pull gesture.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
        // The timestamp 1_650_000_000_000 is above older's 1_500_000_000_000, so latest takes row
        // 0, and its 3000 bytes pass the size cutoff.
        mp4("latest.mp4", 3000, 1_650_000_000_000L);
        refresh.onRefresh();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("latest", title(list, 0));
        // The refresh stops the spinner itself.
        assertFalse(swipe.isRefreshing());

        // With the folder gone, a refresh shows no rows and the empty message.
        removeVideoFolder();
        refresh.onRefresh();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("You have no downloaded videos", message.getText().toString());
    }

    @Test
    public void closingMainScreenDisconnectsSocketAndReleases() throws Exception {
        TestSupport.connect();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup registered socket listeners, and fileList is made non-null so that its later null
        // shows the release ran.
        assertTrue(TamilStatusApp.socket.hasListeners("videoName"));
        TamilStatusApp.fileList = new ArrayList<>();

        controller.pause().stop().destroy();
        // The disconnect is polled for rather than checked at once; the listener and fileList
        // checks come after it.
        TestSupport.waitFor(() -> !TamilStatusApp.socket.connected());
        assertFalse(TamilStatusApp.socket.hasListeners("videoName"));
        assertFalse(TamilStatusApp.socket.hasListeners("latestVideo"));
        assertNull(TamilStatusApp.fileList);
    }
}
