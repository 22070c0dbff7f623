/*
 * Robolectric tests of search, from the toolbar search bar through live suggestions to the paged
 * results screen and its retry and empty states. Each test first connects to the stub StatusServer
 * through TestSupport.connect(). It then drives the activities on the main looper and waits for
 * socket replies with TestSupport.waitFor. The helpers below open a results screen for a keyword
 * and read a row's title. Paging is checked by item counts, where one extra item is a loading
 * footer, and by the "start" field of the last request the server received.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvidor.search.MaterialSearchView;
import com.telvidor.stub.StatusServer;
import com.tamil.statusvideo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs every main-looper task that falls due within ms of advanced clock time. With 0 it runs
     * only what is already queued, which is how the tests get posted layout and adapter updates
     * applied.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Both extras carry the same keyword, so the screen searches for it and also shows it as its
     * title.
     */
    private static SearchVideoListActivity openResults(String keyword) {
        Intent intent = new Intent().putExtra("category", keyword).putExtra("category_name", keyword);
        return Robolectric.buildActivity(SearchVideoListActivity.class, intent).setup().get();
    }

    /**
     * The holder is null unless that position is laid out, which is why callers idle or scroll
     * before reading a title.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lyrics)).getText().toString();
    }

    @Test
    public void searchBarSuggestionsResultsPagedAndBackClosesSearch() throws Exception {
        StatusServer server = TestSupport.connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets MainActivity finish its posted setup before the search view is looked up and
        // checked.
        idle(0);
        MaterialSearchView search = main.findViewById(R.id.search_view);
        assertEquals(View.GONE, search.getVisibility());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Half a second covers the opening of the search view, after which it must report open and
        // be visible.
        idle(500);
        assertTrue(search.isSearchOpen());
        assertEquals(View.VISIBLE, search.getVisibility());

        ((EditText) search.findViewById(R.id.searchTextView)).setText("love forever");
        // Waits until the server has actually received a suggestion query whose text is the typed
        // phrase.
        TestSupport.waitFor(() -> String.valueOf(server.lastRequest("getVideoName")).contains("=love forever"));
        ListView suggestions = search.findViewById(R.id.suggestion_list);
        TestSupport.waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 8);
        idle(0);
        // every suggestion row is laid out, not only the first
        assertEquals(8, suggestions.getChildCount());
        assertEquals("Love Forever Status", ((TextView) suggestions.getChildAt(0)).getText().toString());

        // Tapping the first suggestion starts the results screen with that suggestion, not the
        // typed text, as its category.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchVideoListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Love Forever Status", intent.getStringExtra("category"));

        // With search open, back only closes the search view and leaves MainActivity running.
        main.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertEquals(View.GONE, search.getVisibility());
        assertFalse(main.isFinishing());

        // the results screen, as the suggestion opened it: 12 matches, 10 a page
        ActivityController<SearchVideoListActivity> resultsScreen = Robolectric.buildActivity(SearchVideoListActivity.class, intent).setup();
        SearchVideoListActivity results = resultsScreen.get();
        assertEquals("Love Forever Status", results.getSupportActionBar().getTitle());
        RecyclerView list = results.findViewById(R.id.mRecycleview);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // 11 is the first page of 10 matches plus one loading footer.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(View.GONE, results.findViewById(R.id.progressBar).getVisibility());
        idle(0);
        assertEquals("Love Forever Status", title(list, 0));
        // Scrolling far past the end brings the footer into view, and that makes the screen
        // request the next page.
        list.scrollBy(0, 100000);
        idle(200);
        // the footer stays until a page comes back empty
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 13);
        // The next page starts at 10, the number of matches already loaded.
        assertEquals(10, ((Number) server.lastRequest("getRelatedVideoSearchList").get("start")).intValue());
        idle(0);
        list.scrollBy(0, 100000);
        idle(200);
        // The third page comes back empty, so the footer goes and the count falls from 13 to the
        // 12 matches alone.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 12);

        // Scrolls back to the top so the holder for position 0 is laid out again before its i1
        // view is clicked.
        list.scrollBy(0, -100000);
        idle(0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.i1).performClick();
        Intent play = shadowOf(results).getNextStartedActivity();
        assertEquals(RelatedVideo.class.getName(), play.getComponent().getClassName());
        assertEquals("Love Forever Status", ((VideoItem) play.getSerializableExtra("videodatalist")).getName());
        resultsScreen.pause().stop().destroy();
        // Destroying the results screen must remove its listener from the shared app socket.
        assertFalse(TamilStatusApp.socket.hasListeners("relatedVideoSearchList"));
    }

    @Test
    public void failedReplyShowsRetryAndNoMatchShowsNoResult() throws Exception {
        StatusServer server = TestSupport.connect();
        // Makes the server fail its next reply to the results query, so the first page fails.
        server.failNext("getRelatedVideoSearchList");
        SearchVideoListActivity results = openResults("Love Forever Status");
        View retryPanel = results.findViewById(R.id.lldownloadfile);
        TestSupport.waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
        RecyclerView list = results.findViewById(R.id.mRecycleview);
        results.findViewById(R.id.buttonretry).performClick();
        // Retry hides the panel at once, before the repeated request is answered.
        assertEquals(View.GONE, retryPanel.getVisibility());
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(11, list.getAdapter().getItemCount());

        // a failed next page: Retry asks for that page again
        server.failNext("getRelatedVideoSearchList");
        idle(0);
        list.scrollBy(0, 100000);
        idle(200);
        TestSupport.waitFor(() -> retryPanel.getVisibility() == View.VISIBLE);
        results.findViewById(R.id.buttonretry).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 11);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(10, ((Number) server.lastRequest("getRelatedVideoSearchList").get("start")).intValue());

        // A keyword with no matches shows the no-result view and leaves the adapter empty.
        SearchVideoListActivity none = openResults("zebra");
        TestSupport.waitFor(() -> none.findViewById(R.id.noresultfound).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.mRecycleview)).getAdapter().getItemCount());
    }
}
