/*
 * Shows a paged, endlessly scrolling list of videos that match a search keyword taken from the
 * launching intent, with the data coming over the shared socket.io connection. loadVideos emits a
 * request with the current offset. The reply arrives on searchListener, is moved to the UI thread
 * and parsed by parseResults, which builds the adapter for the first page or appends later pages
 * to the shared videoList and notifies it. The scroll listener asks for the next page when the
 * last row is visible, guarded by the loading and hasMore flags. Tapping a thumbnail shows an
 * interstitial ad if one is loaded, and the pendingLaunch flag carries the tap across the ad's
 * callbacks until RelatedVideo is opened.
 */
package com.telvidor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.tamil.statusvideo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

public class SearchVideoListActivity extends BaseActivity {
    private LinearLayoutManager layoutManager;
    /**
     * Item last tapped. openRelatedVideo reads it, possibly later from an ad callback, so it must
     * be set before the ad is shown.
     */
    private VideoItem selectedVideo;
    private RecyclerView recyclerView;
    private InterstitialAd interstitialAd;
    private LinearLayout downloadLayout;
    /**
     * Created by parseResults on the first response and shared by reference with the adapter, so
     * later pages appended here appear after notifyDataSetChanged.
     */
    private ArrayList<VideoItem> videoList;
    private ProgressBar progressBar;
    private Button retryButton;
    private FloatingActionButton scrollUpButton;
    private TextView noResultView;
    private LinearLayout bannerContainer;
    private VideoListAdapter adapter;
    /**
     * Search keyword from the intent's "category" extra; it is sent as search_keyword on every
     * page request and shown as the toolbar title.
     */
    private String category = "";
    /**
     * Set when a next-page request is scheduled and cleared only when a non-empty page is
     * appended, so the scroll listener has at most one request in flight.
     */
    private boolean loading = false;
    /**
     * Cleared when a later page comes back empty; this stops further paging and removes the footer
     * row from getItemCount.
     */
    private boolean hasMore = true;
    /**
     * True while an interstitial is on screen for a tap; the ad's close or load-failure callback
     * then opens the selected video once and clears it.
     */
    private boolean pendingLaunch = false;
    /**
     * Kept in a field so the same instance registered in onCreate can be removed in onDestroy.
     */
    private final Emitter.Listener searchListener = args -> onSearchResult(args);
    private RelativeLayout sortByLayout;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount, totalItemCount, firstVisibleItemPosition;
            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();

            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // At position 5 exactly neither branch runs, and the button keeps whatever state it
            // had.
            if (firstVisibleItemPosition > 5) {
                showScrollUpButton();
            } else if (firstVisibleItemPosition < 5) {
                hideScrollUpButton();
            }
            // The next page is requested when the last adapter row is on screen, no request is in
            // flight, more pages remain and there are at least 10 rows. For example, 20 rows with
            // first visible 15 and 5 children gives 15 + 5 >= 20. The count includes the footer,
            // which getItemCount adds only once more than 9 videos exist.
            if (!loading && hasMore && (firstVisibleItemPosition + visibleItemCount) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount > 9) {
                // Set before the delayed post so scroll events during the 100 ms delay cannot
                // queue duplicate requests.
                loading = true;
                new Handler().postDelayed(this::loadNextPage, 100);
            }
        }

        private void loadNextPage() {
            // The video count, not the item count, is the offset, so the footer row is not
            // counted; with 20 videos the next request starts at 20.
            loadVideos(adapter.getVideoCount(), category);
        }

    };

    /**
     * method to load listview based on category name and listview start values
     *
     * @param start    listview start value
     * @param category category name of video
     */
    private void loadVideos(int start, String category) {
        // Only the first page shows the full-screen spinner; later pages rely on the adapter's
        // footer row.
        if (start == 0)
            progressBar.setVisibility(View.VISIBLE);

        JSONObject object = new JSONObject();
        try {
            object.put("search_keyword", category);
            object.put("device_id", StatusUtils.deviceId);
            object.put("start", start);
            // With no socket nothing is sent, and no result callback follows for this request.
            if (TamilStatusApp.socket != null)
                TamilStatusApp.socket.emit("getRelatedVideoSearchList", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRetryClick(View view) {
        downloadLayout.setVisibility(View.GONE);
        // asks again for the page that failed; a later page is appended, not the first one again
        loadVideos(adapter == null ? 0 : adapter.getVideoCount(), category);
    }

    private void onSearchResult(Object[] args) {
        // The reply is expected as a single JSONObject argument; events with any other argument
        // count are ignored.
        if (args.length == 1) {
            final JSONObject response = (JSONObject) args[0];
            if (!isFinishing()) {
                // Socket events arrive off the main thread, so parsing and all view updates are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed reply shows the retry layout rather than the empty-result text.
                        if (StatusUtils.isSuccessResponse(response.toString())) {
                            parseResults(response.toString());
                        } else {
                            showNoResults();
                        }
                    }
                });
            }
        }
    }

    private void onScrollUpClick(View view) {
        if (adapter != null)
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Builds the banner ad view in code and adds it to the banner container; onCreate calls it
     * once, after the container is looked up.
     */
    private void setupBannerAd() {
        PublisherAdView adView = new PublisherAdView(this);
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        adView.setAdSizes(AdSize.g);
        adView.loadAd(new PublisherAdRequest.Builder().build());
        bannerContainer.addView(adView);
    }

    private void registerSocketListener() {
        if (TamilStatusApp.socket != null) {
            // searchListener treats every relatedVideoSearchList event as the answer to the latest
            // loadVideos request.
            TamilStatusApp.socket.on("relatedVideoSearchList", searchListener);
        }
    }

    private void setupAdapter() {
        // The adapter holds the same list object, so appends in parseResults need only a notify.
        adapter = new VideoListAdapter(getApplicationContext(), videoList);
        recyclerView.setAdapter(adapter);
    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns true only when the ad was actually shown, which tells the caller to wait for the
     * ad's callbacks before opening the video.
     */
    private boolean showInterstitialIfReady() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    private void openRelatedVideo() {
        Intent intent = new Intent(this, RelatedVideo.class);
        // The selected item travels as the videodatalist extra, so VideoItem must be a type that
        // Intent extras accept.
        intent.putExtra("videodatalist", selectedVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showScrollUpButton() {
        // Checking visibility first means repeated scroll events don't call show again on a button
        // already shown.
        if (scrollUpButton.getVisibility() == View.GONE)
            scrollUpButton.show();
    }

    /**
     * method to parse the response data and populate it in listview
     *
     * @param result json string of video list
     */
    public void parseResults(String result) {
        // A null adapter marks the first response, which builds a fresh list and adapter; every
        // later response appends to the existing list instead.
        if (adapter == null) {
            progressBar.setVisibility(View.GONE);

            videoList = new ArrayList<>();
            try {
                JSONObject object = new JSONObject(result);
                JSONArray array = object.getJSONArray("ResultData");
                // An empty first page shows the no-results text, and an empty adapter is still
                // created below.
                if (array.length() == 0) {
                    noResultView.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        VideoItem item = new VideoItem();
                        item.setId(jsonObject.getString("video_id"));
                        item.setName(jsonObject.getString("video_title"));
                        item.setUrl(jsonObject.getString("video_thumb"));
                        item.setThumbnailNew(jsonObject.getString("video_thumb_new"));
                        item.setVideoUrl(jsonObject.getString("video_url"));
                        item.setVideoUrlNew(jsonObject.getString("video_url_new"));
                        item.setCategoryName(jsonObject.getString("category_name"));
                        // The view count shown is the sum of the two view fields; for example
                        // "120" and "30" become "150".
                        item.setViewCount("" + (Integer.parseInt(jsonObject.getString("video_views")) + Integer.parseInt(jsonObject.getString("video_popular_views"))));
                        videoList.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a JSON error, so the adapter exists with whatever items were added
            // before the error.
            setupAdapter();
        } else {
            try {
                JSONObject object = new JSONObject(result);
                JSONArray jsonarray = object.getJSONArray("ResultData");

                // An empty later page ends paging. The notify drops the footer row because
                // getItemCount now returns just the video count, and loading stays true, so the
                // scroll listener stays idle.
                if (jsonarray.length() == 0) {
                    hasMore = false;
                    adapter.notifyDataSetChanged();
                } else {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonObject = jsonarray.getJSONObject(i);
                        VideoItem item = new VideoItem();
                        item.setId(jsonObject.getString("video_id"));
                        item.setName(jsonObject.getString("video_title"));
                        item.setUrl(jsonObject.getString("video_thumb"));
                        item.setVideoUrl(jsonObject.getString("video_url"));
                        item.setThumbnailNew(jsonObject.getString("video_thumb_new"));
                        item.setVideoUrlNew(jsonObject.getString("video_url_new"));
                        item.setCategoryName(jsonObject.getString("category_name"));
                        item.setViewCount("" + (Integer.parseInt(jsonObject.getString("video_views")) + Integer.parseInt(jsonObject.getString("video_popular_views"))));
                        videoList.add(item);
                    }
                    // Cleared only after a non-empty page, which lets the scroll listener ask for
                    // the next one.
                    loading = false;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideScrollUpButton() {
        if (scrollUpButton.getVisibility() == View.VISIBLE)
            scrollUpButton.hide();
    }

    /**
     * Used for failed replies: hides the first-page spinner and shows the layout that holds the
     * retry button.
     */
    public void showNoResults() {
        progressBar.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.videolist);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        scrollUpButton = findViewById(R.id.fabuparrow);

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.mRecycleview);
        sortByLayout = findViewById(R.id.rlsortby);
        noResultView = findViewById(R.id.noresultfound);
        retryButton = findViewById(R.id.buttonretry);
        downloadLayout = findViewById(R.id.lldownloadfile);
        bannerContainer = findViewById(R.id.banner_container);
        // The scroll listener reads this same layoutManager for its positions and counts.
        layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(scrollListener);
        sortByLayout.setVisibility(View.GONE);
        setupBannerAd();
        // The launching intent must carry extras with a category string; it becomes both the
        // search keyword and the title.
        category = getIntent().getExtras().getString("category");
        getSupportActionBar().setTitle(category);
        // The listener is registered before the first request is sent, so the first reply cannot
        // be missed.
        registerSocketListener();
        loadVideos(0, category);

        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // If a tap is still waiting when the ad fails to load, the video opens without the
                // ad.
                if (pendingLaunch) {

                    pendingLaunch = false;
                    openRelatedVideo();
                }
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                // After the shown ad is dismissed, the waiting video opens once; clearing the flag
                // first prevents a second launch.
                if (pendingLaunch) {
                    pendingLaunch = false;
                    openRelatedVideo();
                }
            }
        });
        scrollUpButton.setOnClickListener(view -> onScrollUpClick(view));
        retryButton.setOnClickListener(view -> onRetryClick(view));
        loadInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        // Removes only this activity's listener from the shared application socket and leaves the
        // connection open for other screens.
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("relatedVideoSearchList", searchListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow enabled in onCreate closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Adapter over the activity's videoList with two row kinds: video rows and a single trailing
     * loading footer. It reads the outer hasMore flag and calls back into the activity for taps
     * and ad handling.
     */
    private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int videoViewType = 0;
        private final int footerViewType = 1;
        private ArrayList<VideoItem> videos;
        LayoutInflater inflater;

        private VideoListAdapter(Context context, ArrayList<VideoItem> list) {
            videos = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void onVideoClick(VideoItem videoItem, View view) {
            // Stored first because openRelatedVideo reads selectedVideo, possibly later from an ad
            // callback.
            selectedVideo = videoItem;
            if (showInterstitialIfReady())
                pendingLaunch = true;
            else {
                pendingLaunch = false;
                openRelatedVideo();
            }
        }

        private boolean isFooterPosition(int position) {
            // The footer sits one past the last video; with 20 videos it is position 20.
            return position == videos.size();
        }

        public int getVideoCount() {
            return videos.size();
        }

        @Override
        public int getItemCount() {
            // one extra row for the loading footer while more pages may follow
            if (videos.size() > 9 && hasMore)
                return videos.size() + 1;
            return videos.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isFooterPosition(position)) {
                // Same value as footerViewType, which onCreateViewHolder maps to the footer
                // layout.
                return 1;
            }
            return videoViewType;
        }

        /**
         * method to display the json async loaded list item values
         *
         * @param viewHolder RecyclerView.ViewHolder object
         * @param position   position value
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
                VideoItem videoItem = videos.get(position);
                // An empty new-thumbnail field falls back to the older thumbnail value prefixed
                // with StatusUtils.baseUrl.
                final String videoThumb = videoItem.getThumbnailNew().equals("") ? StatusUtils.baseUrl + videoItem.getUrl() : videoItem.getThumbnailNew();
                // Both listener methods return false, so Glide still handles success and failure
                // itself.
                Glide.with(getApplicationContext()).load(videoThumb).apply(StatusUtils.createImageOptions()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(videoViewHolder.thumbView);

                // The click listener is reset on every bind, so a recycled row opens the item it
                // currently shows.
                videoViewHolder.thumbView.setOnClickListener(view -> onVideoClick(videoItem, view));
                videoViewHolder.categoryView.setText(videoItem.getCategoryName());
                // The Html.fromHtml overload that takes flags exists from API 24; older versions
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoViewHolder.viewsView.setText(Html.fromHtml("<b><font color='#303F9F'>" + videoItem.getViewCount() + "</font></b> views", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    videoViewHolder.viewsView.setText(Html.fromHtml("<b><font color='#303F9F'>" + videoItem.getViewCount() + "</font></b> views"));
                }
                videoViewHolder.titleView.setText(videoItem.getName());
            } else {
                // Any other holder is the footer, created for view type 1.
                FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
                footerViewHolder.progressBar.setIndeterminate(true);
                footerViewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Any view type other than 0 gets the footer layout.
            if (viewType == videoViewType) {
                View view = inflater.inflate(R.layout.activity_video, viewGroup, false);
                return new VideoViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footerloading, viewGroup, false);
                return new FooterViewHolder(view);
            }
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public FooterViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.loading);
            }
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView categoryView;
            TextView viewsView;
            ImageView thumbView;

            private VideoViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.lyrics);
                thumbView = view.findViewById(R.id.i1);
                categoryView = view.findViewById(R.id.txtcname);
                viewsView = view.findViewById(R.id.txtviews);
            }
        }
    }
}
