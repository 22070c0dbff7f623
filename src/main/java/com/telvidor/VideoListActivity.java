/*
 * Shows a paged, sortable list of videos for one category and opens a selected video after an
 * optional interstitial ad. Requests go out over the shared socket as "getVideoList" events, and
 * replies come back on a "videoList" listener that populateList handles on the UI thread. A
 * request with start 0 drops the adapter, so the reply builds a new list and adapter; any other
 * start appends to the list the adapter already holds. The flags loadingMore and hasMoreVideos,
 * set by the scroll listener, fetchVideos and populateList, decide whether the end of the list
 * asks for another page and whether a loading footer row is shown.
 */
package com.telvidor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects launch extras "category", the id sent with each request, and "category_name", used as
 * the toolbar title; getExtras must not be null.
 */
public class VideoListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VideoAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The same list object the current adapter holds, so items added here in populateList show up
     * after notifyDataSetChanged.
     */
    private ArrayList<VideoItem> videos;
    private String categoryId;
    private TextView noResultText;
    private LinearLayout errorLayout;
    private FloatingActionButton scrollUpFab;
    private InterstitialAd interstitialAd;
    /**
     * True while an interstitial is on screen for a tapped video; the ad listener then opens
     * selectedVideo once the ad closes or fails.
     */
    private boolean playAfterAd = false;
    /**
     * True from the moment a next-page fetch is scheduled until a non-empty page is appended or a
     * reload from the top resets it; while true the scroll listener asks for nothing more.
     */
    private boolean loadingMore = false;
    /**
     * Cleared by an empty page; while false the adapter shows no footer row and scrolling fetches
     * nothing more.
     */
    private boolean hasMoreVideos = true;
    /**
     * Never changed in this class, so the check that uses it in the scroll listener passes for any
     * non-negative item count.
     */
    private int pageCount = 1;
    /**
     * Set when a thumbnail is tapped, then passed to RelatedVideo by openRelatedVideo, either at
     * once or after the interstitial.
     */
    private VideoItem selectedVideo;
    private CheckBox oldToNewCheck, popularCheck;
    private final String sortNewToOld="new_to_old";
    private final String sortOldToNew="old_to_new";
    private final String sortPopularAsc="popular_asc";
    private final String sortPopularDesc="popular_desc";
    /**
     * Sent as sort_by with every request; the two checkboxes switch it, and scroll paging reuses
     * it so appended pages follow the same order.
     */
    private String sortOrder=sortNewToOld;
    private LinearLayout bannerContainer;
    /**
     * Kept so onDestroy can remove exactly this listener from the shared socket.
     */
    private Emitter.Listener videoListListener;


    /**
     * Drives the scroll-to-top button and infinite paging from the linear layout manager's
     * positions.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final int visibleItemCount = layoutManager.getChildCount();
            final int totalItemCount = layoutManager.getItemCount();
            final int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

            // A first visible position of exactly 5 leaves the button as it is, giving a small
            // band where it neither shows nor hides.
            if (pastVisiblesItems > 5) {
                showFab();
            } else if (pastVisiblesItems<5){
                hideFab();
            }
            // Requests the next page once the end of the list is visible
            if (!loadingMore && hasMoreVideos){
                if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    // findFirstVisibleItemPosition gives -1 when no rows are laid out, so the
                    // first test skips that case; totalItemCount above 9 means only a first page
                    // of at least 10 videos, which also gets a footer row, can page. For example,
                    // 21 items with first visible 15 and 6 visible gives 21 >= 21 and a fetch is
                    // scheduled.
                    if (pastVisiblesItems>=0 && totalItemCount>=(pageCount-2) && totalItemCount>9) {
                        // Set before posting the delayed fetch so that further onScrolled calls
                        // during the 100 ms wait, or before the reply, do not queue duplicate
                        // requests. A non-empty appended page or a reload from the top resets it.
                        loadingMore=true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is the count of real videos, not totalItemCount,
                                // because totalItemCount includes the footer row. For example, 20
                                // videos plus the footer give 21 items, and the request sends
                                // start 20. A reload in the meantime has dropped the adapter and
                                // asked for the first page itself.
                                if (adapter != null)
                                    fetchVideos(adapter.getVideoCount(),sortOrder);
                            }
                        },100);
                    }
                }
            }
        }
    };


    /**
     * Binds views, wires the scroll listener, registers the reply listener, sends the first
     * request, then sets up the interstitial, the sort checkboxes and the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button itself is disabled while the up arrow is shown; taps on the arrow arrive
        // as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.mRecycleview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultText = (TextView) findViewById(R.id.noresultfound);
        Button retry = (Button) findViewById(R.id.buttonretry);
        errorLayout = (LinearLayout) findViewById(R.id.lldownloadfile);
        scrollUpFab = (FloatingActionButton) findViewById(R.id.fabuparrow);
        oldToNewCheck=(CheckBox) findViewById(R.id.checkoldtonew);
        popularCheck=(CheckBox) findViewById(R.id.checkpopular);
        layoutManager = new LinearLayoutManager(getApplicationContext(),OrientationHelper.VERTICAL, false);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(scrollListener);
        bannerContainer=(LinearLayout)findViewById(R.id.banner_container);
        loadBannerAd();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        categoryId = extras.getString("category");
        getSupportActionBar().setTitle(extras.getString("category_name"));
        // Registered before the first request is emitted, so the first reply already has a
        // handler.
        listenForVideoList();
        fetchVideos(0,sortOrder);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        // Both the closed and the failed callback open the tapped video only when playAfterAd is
        // set, and clear the flag first so the video opens once per tap.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (playAfterAd) {
                    playAfterAd = false;
                    openRelatedVideo();
                }
            }

            @Override
            public void onAdClosed() {
                if (playAfterAd) {
                    playAfterAd = false;
                    openRelatedVideo();
                }
            }

        });
        oldToNewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The checkbox that was just changed gets the selected colour and the other goes
                // grey, marking which sort is active.
                oldToNewCheck.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_selected));
                popularCheck.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_grey));
                // Checked means oldest first and unchecked newest first; either way the list
                // reloads from the top in the new order.
                if (isChecked){
                    Toast.makeText(getApplicationContext(),"Old To New",Toast.LENGTH_SHORT).show();
                    oldToNewCheck.setText(" Old To New");
                    sortOrder=sortOldToNew;
                }else {
                    Toast.makeText(getApplicationContext(),"New To Old",Toast.LENGTH_SHORT).show();
                    oldToNewCheck.setText(" New To Old");
                    sortOrder=sortNewToOld;
                }
                fetchVideos(0,sortOrder);
            }
        });
        // Checked asks for popular_desc and unchecked for popular_asc, replacing whatever order
        // the other checkbox had set.
        popularCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                popularCheck.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_selected));
                oldToNewCheck.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_grey));
                if (isChecked){
                    Toast.makeText(getApplicationContext(),"Most Popular",Toast.LENGTH_SHORT).show();
                    sortOrder=sortPopularDesc;
                }else {
                    Toast.makeText(getApplicationContext(),"Least Popular",Toast.LENGTH_SHORT).show();
                    sortOrder=sortPopularAsc;
                }
                fetchVideos(0,sortOrder);
            }
        });
        loadInterstitial();
        // Scrolls only when an adapter exists; between a reload and its reply there is no adapter
        // to scroll.
        scrollUpFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter!=null){
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });
        // Hides the error panel and asks for the first page again with the current sort order.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLayout.setVisibility(View.GONE);
                fetchVideos(0,sortOrder);
            }
        });
    }

    /**
     * total is the number of videos already listed and is sent as the start offset; 0 means reload
     * from the top.
     */
    private void fetchVideos(int total,String sortBy) {
        // Clearing and dropping the adapter makes populateList treat the next reply as a fresh
        // first page, and resetting both flags reopens paging, which an empty page or a pending
        // fetch may have blocked.
        if (total == 0) {
            if (adapter != null) {
                adapter.clearVideos();
                adapter = null;
            }
            hasMoreVideos = true;
            loadingMore = false;
            progressBar.setVisibility(View.VISIBLE);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("category_id", categoryId);
            obj.put("type", "");
            obj.put("sort_by", sortBy);
            obj.put("start", total);
            obj.put("device_id", StatusUtils.deviceId);
            // With no socket nothing is sent; on a reload the progress bar then stays visible with
            // no reply to hide it.
            if (TamilStatusApp.socket != null) {
                TamilStatusApp.socket.emit("getVideoList", obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this activity's listener from the shared socket so replies no longer reach a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("videoList", videoListListener);
        super.onDestroy();
    }

    /**
     * Builds a publisher banner view in code, starts its load and adds it to the banner container
     * from the layout.
     */
    private void loadBannerAd() {
        PublisherAdView mAdView = new PublisherAdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        mAdView.setAdSizes(AdSize.g);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        bannerContainer.addView(mAdView);
    }

    /**
     * The socket invokes call off the UI thread, so the reply is handed to runOnUiThread before
     * any view is touched.
     */
    private void listenForVideoList() {
        if (TamilStatusApp.socket != null) {
            TamilStatusApp.socket.on("videoList", videoListListener = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Replies with any other number of arguments are ignored; a single argument
                    // must be a JSONObject or the cast throws.
                    if (args.length == 1) {
                        final JSONObject json = (JSONObject) args[0];
                        // Skips replies that arrive while the activity is finishing.
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply that StatusUtils.isSuccessResponse rejects shows the
                                    // retry panel instead of changing the list.
                                    if (StatusUtils.isSuccessResponse(json.toString())) {
                                        populateList(json.toString());
                                    } else {
                                        showErrorLayout();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Wraps the current videos list, so later appends to that list reach this adapter.
     */
    private void setupAdapter() {
        adapter = new VideoAdapter(getApplicationContext(), videos);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Parses the ResultData array of a reply into VideoItem objects; with no adapter it builds a
     * new first page, otherwise it appends a page.
     */
    public void populateList(String responseFromServer) {
        if (adapter == null) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // A new list for each first page; the old list was already cleared by fetchVideos.
            videos = new ArrayList<>();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(responseFromServer);
                JSONArray m_jArry = jsonObj.getJSONArray("ResultData");
                // An empty first page shows the no-result text; an adapter is still set up over
                // the empty list below.
                if (m_jArry.length() == 0) {
                    noResultText.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < m_jArry.length(); i++) {
                        JSONObject jo_inside = m_jArry.getJSONObject(i);
                        VideoItem ii = new VideoItem();
                        ii.setId(jo_inside.getString("video_id"));
                        ii.setName(jo_inside.getString("video_title"));
                        ii.setUrl(jo_inside.getString("video_thumb"));
                        ii.setVideoUrl(jo_inside.getString("video_url"));
                        ii.setThumbnailNew(jo_inside.getString("video_thumb_new"));
                        ii.setVideoUrlNew(jo_inside.getString("video_url_new"));
                        ii.setCategoryName(jo_inside.getString("category_name"));
                        // The shown count is the sum of both numeric string fields, for example
                        // "120" and "30" give "150".
                        int views = Integer.parseInt(jo_inside.getString("video_views")) + Integer.parseInt(jo_inside.getString("video_popular_views"));
                        ii.setViewCount(""+views);
                        videos.add(ii);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after the catch too, so if a JSONException stops parsing partway, the items
            // parsed before it are still shown.
            setupAdapter();
        } else {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(responseFromServer);
                JSONArray m_jArry = jsonObj.getJSONArray("ResultData");
                if (m_jArry.length() == 0) {
                    // An empty page ends paging until the next reload from the top. loadingMore
                    // stays true and the footer row disappears from getItemCount.
                    hasMoreVideos = false;
                    adapter.notifyDataSetChanged();
                } else {
                    // Same field mapping as the first-page branch, but items go onto the existing
                    // list.
                    for (int i = 0; i < m_jArry.length(); i++) {
                        JSONObject jo_inside = m_jArry.getJSONObject(i);
                        VideoItem ii = new VideoItem();
                        ii.setId(jo_inside.getString("video_id"));
                        ii.setName(jo_inside.getString("video_title"));
                        ii.setUrl(jo_inside.getString("video_thumb"));
                        ii.setVideoUrl(jo_inside.getString("video_url"));
                        ii.setThumbnailNew(jo_inside.getString("video_thumb_new"));
                        ii.setVideoUrlNew(jo_inside.getString("video_url_new"));
                        ii.setCategoryName(jo_inside.getString("category_name"));
                        int views = Integer.parseInt(jo_inside.getString("video_views")) + Integer.parseInt(jo_inside.getString("video_popular_views"));
                        ii.setViewCount(""+views);
                        videos.add(ii);
                    }
                    // Cleared only after a non-empty page is appended; if parsing throws first,
                    // loadingMore stays true, no refresh is made and paging stops until a reload.
                    loadingMore = false;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Asks the interstitial to load; showInterstitialIfReady can show it only once this load has
     * finished.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when an ad was loaded and shown; on false the caller opens the video
     * directly.
     */
    private boolean showInterstitialIfReady() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes the tapped VideoItem as an extra, so VideoItem must be Serializable or Parcelable for
     * this putExtra call to compile, plus the boolean flag "isFroma".
     */
    private void openRelatedVideo() {
        Intent i = new Intent(VideoListActivity.this, RelatedVideo.class);
        i.putExtra("videodatalist", selectedVideo);
        i.putExtra("isFroma", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }


    /**
     * Checks visibility first so repeated scroll callbacks do not call show again on an already
     * visible button.
     */
    public void showFab() {
        if (scrollUpFab.getVisibility() == View.GONE) {
            scrollUpFab.show();
        }
    }

    /**
     * Hides only a visible button, the mirror of showFab.
     */
    public void hideFab() {
        if (scrollUpFab.getVisibility() == View.VISIBLE) {
            scrollUpFab.hide();
        }
    }

    /**
     * Used for a reply that is not a success: hides the spinner and shows the retry panel.
     */
    public void showErrorLayout() {
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * There is no break, but the switch has a single case, so after finish the call still falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lays out one row per video plus, while more pages may come, a loading footer row at position
     * videos.size().
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_FOOTER = 1;
        /**
         * A reference to the activity's list at construction, not a copy.
         */
        private ArrayList<VideoItem> videos;
        LayoutInflater inflater;

        /**
         * Only reachable when getItemCount counts the footer, since otherwise the last position is
         * videos.size() - 1.
         */
        private boolean isFooter(int pos) {
            return pos == videos.size();
        }

        private VideoAdapter(Context context, ArrayList<VideoItem> videos) {
            this.videos = videos;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empties the shared list, which is also the activity's videos field at that time, and
         * refreshes the view.
         */
        public void clearVideos() {
            videos.clear();
            notifyDataSetChanged();
        }

        public int getVideoCount() {
            return videos.size();
        }

        /**
         * The footer is added only when there are more than 9 videos and more may come; for
         * example 10 videos give 11 rows, 9 videos give 9 rows and no footer.
         */
        @Override
        public int getItemCount() {
            if (videos.size()>9 && hasMoreVideos) {
                return videos != null ? videos.size() + 1 : 0;
            } else {
                return videos != null ? videos.size() : 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isFooter(position)) {
                return VIEW_TYPE_FOOTER;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * Video rows bind the thumbnail, click handling and texts; any other holder is the footer
         * and only shows its spinning progress bar.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof VideoHolder) {
                final VideoHolder videoHolder = (VideoHolder) holder;
                final VideoItem video = videos.get(position);
                // An empty thumbnail_new falls back to StatusUtils.baseUrl joined to the stored
                // thumb path; otherwise thumbnail_new is used as it is.
                String imgUrl = (video.getThumbnailNew().equals("")) ? StatusUtils.baseUrl + video.getUrl() : video.getThumbnailNew();
                // Both callbacks return false, so Glide goes on to set the image or the error
                // placeholder itself.
                Glide.with(getApplicationContext()).load(imgUrl).apply(StatusUtils.createImageOptions()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(videoHolder.thumbImage);
                // Records the tapped video first, since both openRelatedVideo and the ad callbacks
                // read selectedVideo.
                videoHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedVideo = video;
                        if (showInterstitialIfReady()) {
                            playAfterAd = true;
                        } else {
                            playAfterAd = false;
                            openRelatedVideo();
                        }
                    }
                });
                videoHolder.categoryView.setText(video.getCategoryName());
                // The flags argument to Html.fromHtml exists from API 24; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoHolder.viewsView.setText(Html.fromHtml("<b><font color='#303F9F'>" + video.getViewCount() + "</font></b> views", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    videoHolder.viewsView.setText(Html.fromHtml("<b><font color='#303F9F'>" + video.getViewCount() + "</font></b> views"));
                }
                videoHolder.titleView.setText(video.getName());
            } else {
                LoadingHolder loadingHolder = (LoadingHolder) holder;
                loadingHolder.progressBar.setIndeterminate(true);
                loadingHolder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Video rows use the inflater built from the context given to the adapter; the footer
         * inflates from the parent's context.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = inflater.inflate(R.layout.activity_video, parent, false);
                return new VideoHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footerloading, parent, false);
                return new LoadingHolder(view);
            }
        }

        private class VideoHolder extends RecyclerView.ViewHolder {

            TextView titleView, categoryView, languageView, viewsView;
            ImageView thumbImage;

            private VideoHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.lyrics);
                thumbImage = (ImageView) itemView.findViewById(R.id.i1);
                categoryView = (TextView) itemView.findViewById(R.id.txtcname);
                viewsView = (TextView) itemView.findViewById(R.id.txtviews);
                languageView = (TextView) itemView.findViewById(R.id.txtlanguage);
                // INVISIBLE keeps the language field's space in the row layout while hiding its
                // text.
                languageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Holds the footer's progress bar, which onBindViewHolder sets to indeterminate and
         * visible.
         */
        private class LoadingHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public LoadingHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.loading);
            }
        }
    }

}
