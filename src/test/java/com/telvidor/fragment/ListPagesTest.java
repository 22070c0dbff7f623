/*
 * Exercises MainActivity's category, latest and popular pages against the shared StatusServer and
 * its sample data. Each test connects the socket first, picks a page through the bottom navigation
 * and finds that page's fragment view. It then waits on the RecyclerView through
 * TestSupport.waitFor while scrolling, tapping, retrying or pulling. The video lists hold an ad
 * row among the videos and a loading row at the end, so row counts and request starts differ,
 * since starts count only videos. The server's failNext makes a chosen event's next reply fail.
 */
package com.telvidor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tamil.statusvideo.R;
import com.telvidor.MainActivity;
import com.telvidor.RelatedVideo;
import com.telvidor.TestSupport;
import com.telvidor.VideoItem;
import com.telvidor.VideoListActivity;
import com.telvidor.stub.StatusServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListPagesTest {

    private static MainActivity launch(int navItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(navItem);
        return main;
    }

    private static View page(MainActivity main, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the type, so the fragment must
        // already have built its view.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type.getName());
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first gets an off-screen row bound; 50 ms of looper time lets the layout run,
        // or the holder is null.
        list.scrollToPosition(position);
        idleFor(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(RecyclerView list) {
        // Zero while no adapter is set, so waits can poll before the first reply arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static int start(StatusServer server, String event) {
        // The start parameter of the last request for that event, which counts the videos already
        // shown.
        return ((Number) server.lastRequest(event).get("start")).intValue();
    }

    /** Scrolls to the end three times: pages from 10 and 20 (25 videos), then an empty one ends paging. */
    private static void pageThrough(StatusServer server, String event, RecyclerView list) throws Exception {
        // The starts count videos: 10 after the first page, 20 after the second, and 25 after a
        // last page of 5. Rows are the videos plus the ad row, plus the loading row until the
        // empty page removes it: 20+1+1=22, 25+1+1=27, then 25+1=26.
        int[] starts = {10, 20, 25};
        int[] counts = {22, 27, 26}; // videos + ad row (+ loading row until the empty page)
        for (int i = 0; i < 3; i++) {
            // Scrolling to the last row, the loading row, asks for the next page after a delay
            // that idleFor(200) passes.
            list.scrollToPosition(count(list) - 1);
            idleFor(200);
            // Copied because the lambda needs an effectively final value, and i changes.
            int want = counts[i];
            TestSupport.waitFor(() -> count(list) == want);
            assertEquals(starts[i], start(server, event));
        }
    }

    private static Intent tap(MainActivity main, View row) {
        row.findViewById(R.id.i1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RelatedVideo.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void failedReplyShowsRetry(View page) throws Exception {
        View panel = page.findViewById(R.id.lldownloadfile);
        TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The panel shows the connection message and the retry button, and any pull in progress
        // has been stopped.
        assertEquals(page.getContext().getString(R.string.internetmesage), text(page, R.id.txtfragment));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtfragment).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonretry).getVisibility());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    private static void retry(View page, int rows) throws Exception {
        RecyclerView list = page.findViewById(R.id.mRecycleview);
        page.findViewById(R.id.buttonretry).performClick();
        // Done once the spinner is gone and the list holds the expected rows.
        TestSupport.waitFor(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE && count(list) == rows);
        assertEquals(View.GONE, page.findViewById(R.id.lldownloadfile).getVisibility());
    }

    private static void pull(View page) {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // setRefreshing(true) alone does not call the listener, so the private mListener is called
        // directly, as a swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void categoriesWithPicturesOpenTheirVideoList() throws Exception {
        TestSupport.connect();
        MainActivity main = launch(R.id.action_category);
        RecyclerView list = page(main, CategoryFragment.class).findViewById(R.id.mRecycleview);
        // The sample data has five categories, and row 1 is Sad.
        TestSupport.waitFor(() -> count(list) == 5);
        View sad = row(list, 1);
        assertEquals("Sad", text(sad, R.id.txtcategory));
        ImageView picture = sad.findViewById(R.id.gifview);
        // The picture loads asynchronously; the wait ends once a bitmap is set.
        TestSupport.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);

        sad.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("category"));
        assertEquals("Sad", intent.getStringExtra("category_name"));
    }

    @Test
    public void latestVideosAdRowPagingAndTap() throws Exception {
        StatusServer server = TestSupport.connect();
        MainActivity main = launch(R.id.action_latest);
        RecyclerView list = page(main, StatusFragment.class).findViewById(R.id.mRecycleview);
        // 10 videos, the ad row and the loading row.
        TestSupport.waitFor(() -> count(list) == 12);
        assertEquals(0, start(server, "getLatestVideo"));
        View first = row(list, 0);
        assertEquals("Broken Heart Song", text(first, R.id.lyrics));
        // The shown count is the sum of the server's views and popular views for video 7.
        assertEquals((server.getViews("7") + server.getPopularViews("7")) + " views", text(first, R.id.txtviews));
        assertEquals("Friends Together Moments", text(row(list, 1), R.id.lyrics));
        // In the latest list the ad row is row 2, so the third video sits at row 3.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.txtplaceholder).getVisibility());
        View third = row(list, 3);
        assertEquals("Funny Friends Moments", text(third, R.id.lyrics));

        Intent intent = tap(main, third);
        assertEquals("21", ((VideoItem) intent.getSerializableExtra("videodatalist")).getId());
        // isFroma is true from the latest list and false from the popular list below.
        assertTrue(intent.getBooleanExtra("isFroma", false));

        pageThrough(server, "getLatestVideo", list);
    }

    @Test
    public void popularVideosMostViewedFirstPagingAndTap() throws Exception {
        StatusServer server = TestSupport.connect();
        MainActivity main = launch(R.id.action_popular);
        RecyclerView list = page(main, PopularVideoFragment.class).findViewById(R.id.mRecycleview);
        TestSupport.waitFor(() -> count(list) == 12);
        assertEquals(0, start(server, "getPopularVideo"));
        // The popular list puts its ad row first.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txtplaceholder).getVisibility());
        int previous = Integer.MAX_VALUE;
        // The view counts read from rows 1 to 4 never increase.
        for (int i = 1; i <= 4; i++) {
            int views = Integer.parseInt(text(row(list, i), R.id.txtviews).split(" ")[0]);
            assertTrue(views <= previous);
            previous = views;
        }

        View top = row(list, 1);
        Intent intent = tap(main, top);
        VideoItem video = (VideoItem) intent.getSerializableExtra("videodatalist");
        assertEquals(text(top, R.id.lyrics), video.getName());
        // The like count shown is the server's like count for that video.
        assertEquals(String.valueOf(server.getLikes(video.getId())), text(top, R.id.txttotallike));
        assertFalse(intent.getBooleanExtra("isFroma", true));

        pageThrough(server, "getPopularVideo", list);
    }

    @Test
    public void failedRepliesShowRetryPanelAndRetryOrPullAsksAgain() throws Exception {
        StatusServer server = TestSupport.connect();
        String[] events = {"getCategory", "getLatestVideo", "getPopularVideo"};
        // One queued failure per event, so each page's first load fails.
        for (String event : events)
            server.failNext(event);
        MainActivity main = launch(R.id.action_category);
        // All three page fragments exist once MainActivity is set up, whichever item is selected.
        View[] pages = {page(main, CategoryFragment.class), page(main, StatusFragment.class), page(main, PopularVideoFragment.class)};
        // Rows after a good load: 5 categories, or 10 videos with the ad and loading rows.
        int[] rows = {5, 12, 12};
        for (int i = 0; i < 3; i++) {
            failedReplyShowsRetry(pages[i]);
            retry(pages[i], rows[i]);
            server.failNext(events[i]);
            pull(pages[i]); // asks again; this reply fails too
            failedReplyShowsRetry(pages[i]);
        }
        // pulling the video lists loads on after the 10 videos shown (the ad row is no video)
        assertEquals(10, start(server, "getLatestVideo"));
        assertEquals(10, start(server, "getPopularVideo"));
        // a second successful load shows each category once
        retry(pages[0], 5);
        // retry after the failed later page asks that page again
        for (int i = 1; i < 3; i++) {
            retry(pages[i], 22);
            assertEquals(10, start(server, events[i]));
        }
    }
}
