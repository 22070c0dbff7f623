/*
 * Tests one category's video list screen, with its own StatusServer per test over a catalog
 * written to a temporary folder. startServer builds twelve clips whose dates and views give four
 * distinct sort orders. connect points the app's URLs and socket at that server, and stopServer
 * drops the socket before stopping the server. The helpers read the last getVideoList request the
 * server received, scroll to set off the next page, and read row titles once the list has bound
 * them.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvidor.stub.StatusServer;
import com.tamil.statusvideo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs its own status server stand-in over a catalog of one category with 12 videos (the sample
 * data has 5 a category, too few for a second page). Clip i is dated day (5i mod 13)+1 and has
 * ((7i mod 13) * 10) views, so each sort order differs.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StatusServer server;

    @Before
    public void startServer() throws Exception {
        StringBuilder videos = new StringBuilder();
        // Clip i is dated day (5i mod 13)+1, so the days run 2 to 13 with no repeats. Clip 5 (day
        // 13) and clip 10 (day 12) lead new_to_old; clip 8 (day 2) and clip 3 (day 3) lead
        // old_to_new. Views are (7i mod 13)*10, so clip 11 (120) and clip 9 (110) lead
        // popular_desc, and clip 2 (10) and clip 4 (20) lead popular_asc.
        for (int i = 1; i <= 12; i++)
            videos.append(i > 1 ? "," : "").append(String.format("{\"video_id\":\"%d\",\"video_title\":\"Clip %d\","
                    + "\"category_id\":\"7\",\"video_thumb\":\"t.png\",\"video_url\":\"v.mp4\",\"video_date\":"
                    + "\"2019-04-%02d 10:00:00\",\"video_views\":%d,\"video_popular_views\":0}", i, i, i * 5 % 13 + 1, i * 7 % 13 * 10));
        File data = folder.getRoot();
        // One category, id 7 named Rain, which the category list below shows as its only row.
        Files.write(new File(data, "catalog.json").toPath(), ("{\"categories\":[{\"category_id\":\"7\",\"category_name\":"
                + "\"Rain\",\"category_image\":\"c.png\"}],\"videos\":[" + videos + "]}").getBytes(StandardCharsets.UTF_8));
        // connect repoints the app at this server and waits for the socket to connect.
        server = TestSupport.connect(StatusServer.start(0, data));
    }

    @After
    public void stopServer() {
        TestSupport.dropSocket();
        server.stop();
    }

    private static void idle(long ms) {
        // idleFor advances the paused looper's clock and runs the tasks that fall due, which lets
        // delayed page loads fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String title(RecyclerView list, int position) {
        // Throws a NullPointerException if the row is not bound, so callers idle first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lyrics)).getText().toString();
    }

    private Object sent(String key) {
        // A parameter of the most recent getVideoList request the server saw, so assertions check
        // what the screen asked for.
        return server.lastRequest("getVideoList").get(key);
    }

    /** Scrolls to the end and waits until the list holds count rows. */
    private static void scrollToEnd(RecyclerView list, int count) throws Exception {
        // Scrolling far past the end reaches the loading footer, which asks for the next page
        // after a delay; idle(200) lets that delay pass.
        list.scrollBy(0, 100000);
        idle(200);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
        // Lets the new rows bind before their titles are read.
        idle(0);
    }

    /** Waits for a fresh list and returns its first two titles. */
    private static String top(RecyclerView list) throws Exception {
        // Waiting for a non-empty adapter also covers the reload after a sort change or a retry.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        idle(0);
        return title(list, 0) + ", " + title(list, 1);
    }

    @Test
    public void categoryListPagesSortsScrollsUpAndOpensVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        RecyclerView categories = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.mRecycleview);
        TestSupport.waitFor(() -> categories.getAdapter() != null && categories.getChildCount() == 1);
        categories.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());

        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertEquals("Rain", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.mRecycleview);
        assertEquals("Clip 5, Clip 10", top(list));
        assertEquals("7", sent("category_id"));
        assertEquals("new_to_old", sent("sort_by"));
        assertEquals(11, list.getAdapter().getItemCount()); // 10 and the loading footer
        View fab = activity.findViewById(R.id.fabuparrow);
        assertEquals(View.GONE, fab.getVisibility());
        // There are 10 clips and the footer at first. The page from start 10 brings the last 2, so
        // 12 clips and the footer make 13.
        scrollToEnd(list, 13);
        assertEquals(10, ((Number) sent("start")).intValue());
        scrollToEnd(list, 12); // an empty page ends paging
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The button scrolls the list back to the top; 3 s of looper time lets the scroll finish.
        idle(3000);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // its behaviour: scrolling down shows the button, scrolling up hides it
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).getBehavior();
        // dyConsumed 40 is a downward scroll and -40 an upward one; each idle lets the show or
        // hide animation end before the check.
        behavior.onNestedScroll((CoordinatorLayout) fab.getParent(), fab, list, 0, 40, 0, 0);
        idle(1000);
        assertEquals(View.VISIBLE, fab.getVisibility());
        behavior.onNestedScroll((CoordinatorLayout) fab.getParent(), fab, list, 0, -40, 0, 0);
        idle(1000);
        assertEquals(View.GONE, fab.getVisibility());

        CheckBox oldToNew = activity.findViewById(R.id.checkoldtonew);
        CheckBox popular = activity.findViewById(R.id.checkpopular);
        oldToNew.performClick();
        assertEquals("Old To New", ShadowToast.getTextOfLatestToast());
        // old_to_new puts day 2 (Clip 8) and day 3 (Clip 3) first, and the reload asks from start
        // 0.
        assertEquals("Clip 8, Clip 3", top(list));
        assertEquals("old_to_new", sent("sort_by"));
        assertEquals(0, ((Number) sent("start")).intValue());
        // paging starts again after a reload from the top
        assertEquals(11, list.getAdapter().getItemCount());
        scrollToEnd(list, 13);
        assertEquals("old_to_new", sent("sort_by"));
        // A second click unchecks the box, and the list returns to new_to_old.
        oldToNew.performClick();
        assertEquals("Clip 5, Clip 10", top(list));
        // a sort picked while the next page waits its 100 ms; its reply fails, so no list is there
        list.scrollBy(0, 100000);
        // The next getVideoList reply fails. Retry then loads the sort picked during the wait,
        // popular_desc, from the top.
        server.failNext("getVideoList");
        popular.performClick();
        idle(200);
        assertEquals("Most Popular", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> activity.findViewById(R.id.lldownloadfile).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.buttonretry).performClick();
        assertEquals("Clip 11, Clip 9", top(list));
        assertEquals("popular_desc", sent("sort_by"));
        // Clicking popular again switches to popular_asc: Clip 2 (10 views), then Clip 4 (20).
        popular.performClick();
        assertEquals("Clip 2, Clip 4", top(list));
        assertEquals("popular_asc", sent("sort_by"));

        // i1 is the tappable part of a row, and the started intent carries that row's VideoItem.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.i1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(RelatedVideo.class.getName(), play.getComponent().getClassName());
        assertEquals("Clip 2", ((VideoItem) play.getSerializableExtra("videodatalist")).getName());
    }

    @Test
    public void failedReplyShowsRetryPanelAndRetryReloads() throws Exception {
        // Fails the very first load, before the screen exists.
        server.failNext("getVideoList");
        Intent intent = new Intent().putExtra("category", "7").putExtra("category_name", "Rain");
        ActivityController<VideoListActivity> screen = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
        VideoListActivity activity = screen.get();
        View retryPanel = activity.findViewById(R.id.lldownloadfile);
        TestSupport.waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
        // On failure the spinner hides and only the retry panel shows.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        activity.findViewById(R.id.buttonretry).performClick();
        // The panel hides as soon as Retry is clicked, before the reply arrives.
        assertEquals(View.GONE, retryPanel.getVisibility());
        RecyclerView list = activity.findViewById(R.id.mRecycleview);
        assertEquals("Clip 5, Clip 10", top(list));

        // a failed next page: Retry reloads from the top and paging goes on
        server.failNext("getVideoList");
        list.scrollBy(0, 100000);
        idle(200);
        // A failed later page shows the same panel as a failed first page.
        TestSupport.waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.buttonretry).performClick();
        assertEquals("Clip 5, Clip 10", top(list));
        // Retry reloads from the top with 10 clips and the footer, and paging then reaches 13
        // again.
        assertEquals(11, list.getAdapter().getItemCount());
        scrollToEnd(list, 13);
        screen.pause().stop().destroy();
        // After destroy, no videoList listener stays on the app's socket, so a late reply does not
        // reach the destroyed screen.
        assertFalse(TamilStatusApp.socket.hasListeners("videoList"));
    }
}
