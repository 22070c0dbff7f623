/*
 * Shows a paged list of popular videos fetched over the shared app socket, with a native ad row
 * and a tap-to-open flow gated by an interstitial. requestPopularVideos emits "getPopularVideo"
 * with a start offset, and the "popularVideo" listener moves each reply to the UI thread for
 * handleVideoJson. The first reply builds the list and adapter; later replies append to the same
 * list and notify the adapter. The scroll listener asks for the next page when the end is visible,
 * guarded by the loading and hasMore flags. Tapping a thumbnail shows a loaded interstitial first
 * and opens the video once it closes.
 */
package com.telvidor.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvidor.MainActivity;
import com.telvidor.RelatedVideo;
import com.telvidor.StatusUtils;
import com.telvidor.TamilStatusApp;
import com.telvidor.VideoItem;
import com.tamil.statusvideo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

public class PopularVideoFragment extends Fragment{
    private RecyclerView videoList;
    private VideoAdapter adapter;
    private List<VideoItem> videos;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private InterstitialAd mInterstitialAd;
    private FloatingActionButton scrollToTopButton;
    private TextView messageText;
    private SwipeRefreshLayout refreshLayout;
    private Button retryButton;
    private VideoItem selectedVideo;
    private LinearLayout errorLayout;
    /**
     * Set true by the scroll listener before a page request and cleared once an appended page is
     * parsed, so fast scrolling cannot queue duplicate requests.
     */
    private boolean loading = false;
    /**
     * Turns false when the server returns an empty page; this stops further paging and removes the
     * trailing loading row in getItemCount.
     */
    private boolean hasMore = true;
    /**
     * True while an interstitial is on screen for a tapped video, so the ad listener knows to open
     * selectedVideo once the ad ends.
     */
    private boolean pendingVideoOpen = false;
    /**
     * Counts only real videos added to the list, not the ad placeholder or skipped duplicates, and
     * is sent as the "start" offset of the next page.
     */
    private int loadedVideoCount = 0;
    /**
     * Kept in a field so the very same listener instance can be handed to off() in onDestroyView.
     */
    private final Emitter.Listener popularVideoListener = args -> onPopularVideoResponse(args);
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        private void loadNextPage() {
            PopularVideoFragment.this.requestPopularVideos(PopularVideoFragment.this.loadedVideoCount);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = PopularVideoFragment.this.layoutManager.getChildCount();
            int totalItemCount = PopularVideoFragment.this.layoutManager.getItemCount();
            int firstVisibleItemPosition = PopularVideoFragment.this.layoutManager.findFirstVisibleItemPosition();
            // Position 5 itself leaves the button unchanged; for example, a first visible row of 6
            // shows it and 4 hides it.
            if (firstVisibleItemPosition > 5) {
                PopularVideoFragment.this.showScrollTopButton();
            } else if (firstVisibleItemPosition < 5) {
                PopularVideoFragment.this.hideScrollTopButton();
            }
            // Fires when the last row is on screen. Example: 10 rows, 4 visible, first at 6 gives
            // 6 + 4 = 10 ≥ 10. The check firstVisibleItemPosition >= 0 rules out NO_POSITION (-1)
            // on an empty list, and totalItemCount > 9 mirrors the threshold in getItemCount.
            // loading is set before posting so later scroll events do not post again.
            if (!PopularVideoFragment.this.loading && PopularVideoFragment.this.hasMore && visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount > 9) {
                PopularVideoFragment.this.loading = true;
                // The request is posted 100 ms later on the handler of the current (UI) thread
                // rather than sent from inside the scroll callback.
                new Handler().postDelayed(() -> loadNextPage(), 100);
            }
        }
    };

    public void showScrollTopButton() {
        // Acts only when the button is GONE, so the scroll events that arrive while it is already
        // showing do not restart its animation.
        if (this.scrollToTopButton.getVisibility() == View.GONE) {
            this.scrollToTopButton.show();
        }
    }

    /**
     * Linear scan using VideoItem.equals, so each page of n items costs n times the list size in
     * comparisons.
     */
    private boolean containsVideo(VideoItem item) {
        for (int i = 0; i < this.videos.size(); i++) {
            if (this.videos.get(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * adapter == null marks the first load, which builds the list; once showVideoList has created
     * the adapter, every later reply takes the append branch.
     */
    public void handleVideoJson(String responseJson) {
        this.refreshLayout.setRefreshing(false);
        if (this.adapter == null) {
            this.errorLayout.setVisibility(View.GONE);
            // This list object is later passed to the adapter, which keeps the same reference, so
            // appends here show up after notifyDataSetChanged.
            this.videos = new ArrayList();
            try {
                // Replies must hold a "ResultData" array; a missing key throws JSONException,
                // which leaves the items parsed so far in the list.
                JSONArray data = new JSONObject(responseJson).getJSONArray("ResultData");
                int i = 0;
                while (i < data.length()) {
                    JSONObject result = data.getJSONObject(i);
                    VideoItem item = new VideoItem();
                    item.setId(result.getString("video_id"));
                    item.setName(result.getString("video_title"));
                    item.setUrl(result.getString("video_thumb"));
                    item.setLikeCount(result.getString("total_like"));
                    item.setVideoUrl(result.getString("video_url"));
                    item.setThumbnailNew(result.getString("video_thumb_new"));
                    item.setVideoUrlNew(result.getString("video_url_new"));
                    item.setCategoryName(result.getString("category_name"));
                    // The shown count is the sum of two string fields, for example "120" and "30"
                    // give "150".
                    int views = Integer.parseInt(result.getString("video_views")) + Integer.parseInt(result.getString("video_popular_views"));
                    item.setViewCount(views+"");
                    // The first list entry is a placeholder rendered as a native ad
                    if (i == 0) {
                        // Added before the first video so it sits at position 0. getItemViewType
                        // detects it by the name "ads_1". It is not counted in loadedVideoCount.
                        VideoItem ad = new VideoItem();
                        ad.setName("ads_1");
                        this.videos.add(ad);
                    }
                    // Duplicates are skipped and not counted, so the next offset matches what was
                    // actually listed.
                    if (!containsVideo(item)) {
                        this.loadedVideoCount++;
                        this.videos.add(item);
                    }
                    i++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a JSONException, so a partly parsed or empty list still replaces the
            // spinner.
            showVideoList();
        } else {
            try {
                int loadedItems = 0;
                JSONArray data = new JSONObject(responseJson).getJSONArray("ResultData");
                // An empty page ends paging. hasMore false drops the loading row from
                // getItemCount, and the notify redraws without it. loading is left true here.
                if (data.length() == 0) {
                    this.hasMore = false;
                    this.adapter.notifyDataSetChanged();
                    return;
                }
                while (loadedItems < data.length()) {
                    JSONObject result = data.getJSONObject(loadedItems);
                    VideoItem item = new VideoItem();
                    item.setId(result.getString("video_id"));
                    item.setName(result.getString("video_title"));
                    item.setUrl(result.getString("video_thumb"));
                    item.setLikeCount(result.getString("total_like"));
                    item.setVideoUrl(result.getString("video_url"));
                    item.setThumbnailNew(result.getString("video_thumb_new"));
                    item.setVideoUrlNew(result.getString("video_url_new"));
                    item.setCategoryName(result.getString("category_name"));
                    int views = Integer.parseInt(result.getString("video_views")) + Integer.parseInt(result.getString("video_popular_views"));
                    item.setViewCount(views+"");
                    if (!containsVideo(item)) {
                        this.loadedVideoCount++;
                        this.videos.add(item);
                    }
                    loadedItems++;
                }
                // Cleared only after a page has been parsed and appended, which lets the scroll
                // listener request the following page.
                this.loading = false;
                this.adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideScrollTopButton() {
        if (this.scrollToTopButton.getVisibility() == View.VISIBLE) {
            this.scrollToTopButton.hide();
        }
    }

    /**
     * Stops both spinners and shows the message with the retry button; the list, if any, stays as
     * it was.
     */
    public void showNoInternet() {
        this.refreshLayout.setRefreshing(false);
        this.progressBar.setVisibility(View.GONE);
        this.messageText.setText(getResources().getString(R.string.internetmesage));
        this.errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only once the list exists. The cast requires the host activity to be MainActivity.
     */
    private void onScrollTopClick(View v) {
        if (this.adapter != null) {
            ((MainActivity) getActivity()).showBottomNav();
            this.videoList.smoothScrollToPosition(0);
        }
    }

    /**
     * The full-screen spinner appears only for offset 0; later pages show the adapter's loading
     * row instead. With no socket nothing is sent and no error is shown.
     */
    private void requestPopularVideos(int currentSize) {
        if (currentSize == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("device_id", StatusUtils.deviceId);
            message.put("start", currentSize);
            if (TamilStatusApp.socket != null) {
                TamilStatusApp.socket.emit("getPopularVideo", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreateView before the first request, so the reply to that request finds a
     * listener.
     */
    private void subscribePopularVideos() {
        if (TamilStatusApp.socket != null) {
            TamilStatusApp.socket.on("popularVideo", popularVideoListener);
        }
    }

    /**
     * Replies with other than exactly one argument are ignored, and so are replies after the
     * fragment has left its activity. Views are touched only inside runOnUiThread because socket
     * callbacks are not on the UI thread.
     */
    private void onPopularVideoResponse(Object[] args) {
        if(args.length==1) {
            final JSONObject data = (JSONObject) args[0];
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any reply that StatusUtils.isSuccessResponse rejects is shown as the
                        // no-internet message.
                        if (StatusUtils.isSuccessResponse(data.toString())) {
                            PopularVideoFragment.this.handleVideoJson(data.toString());
                        } else {
                            PopularVideoFragment.this.showNoInternet();
                        }
                    }
                });
            }
        }
    }

    private void onRetryClick(View v) {
        // The error panel is hidden before the new request; a fresh failure shows it again through
        // showNoInternet.
        this.errorLayout.setVisibility(View.GONE);
        // Asks again for the page that failed: offset 0 before the list exists, else the one after
        // the videos already listed, which handleVideoJson appends.
        requestPopularVideos(this.adapter == null ? 0 : this.loadedVideoCount);
    }

    private void refreshVideos() {
        // Before the first reply there is no list, so a pull does nothing; the indicator is later
        // cleared by handleVideoJson or showNoInternet.
        if (this.videos != null) {
            this.refreshLayout.setRefreshing(true);
            // The offset sent counts only real videos, not the ad placeholder row; the reply is
            // appended.
            requestPopularVideos(this.loadedVideoCount);
        }
    }

    /**
     * Called only from onCreateView, so one interstitial is requested each time the view is
     * created.
     */
    private void loadInterstitialAd() {
        // Java asserts run only when assertions are enabled; this states the precondition that
        // onCreateView has created the ad.
        assert(this.mInterstitialAd != null);
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A true return means the ad is now covering the screen, so the caller defers opening the
     * video to onAdClosed.
     */
    private boolean showInterstitialIfReady() {
        assert(this.mInterstitialAd != null);
        if (!this.mInterstitialAd.isLoaded()) {
            return false;
        }
        this.mInterstitialAd.show();
        return true;
    }

    private void showVideoList() {
        this.progressBar.setVisibility(View.GONE);
        // The adapter is made once and shares the fragment's list; its existence switches
        // handleVideoJson into append mode.
        this.adapter = new VideoAdapter(this.videos, getActivity());
        this.videoList.setAdapter(this.adapter);
    }

    private void openRelatedVideo() {
        // Carries the tapped item as the "videodatalist" extra and "isFroma" as false;
        // selectedVideo must have been set by onVideoClick first.
        Intent i = new Intent(getActivity(), RelatedVideo.class);
        i.putExtra("videodatalist", this.selectedVideo);
        i.putExtra("isFroma", false);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.latestdownladfragment, container, false);
        this.videoList = root.findViewById(R.id.mRecycleview);
        this.scrollToTopButton = root.findViewById(R.id.fabuparrow);
        this.progressBar = root.findViewById(R.id.progressBar);
        this.errorLayout = root.findViewById(R.id.lldownloadfile);
        this.messageText = root.findViewById(R.id.txtfragment);
        this.retryButton = root.findViewById(R.id.buttonretry);
        this.refreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        // Stored in a field because the scroll listener reads child and item counts from it on
        // every scroll.
        this.layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.videoList.setLayoutManager(this.layoutManager);
        this.videoList.addOnScrollListener(this.scrollListener);
        this.videoList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        this.mInterstitialAd = new InterstitialAd(getActivity());
        this.mInterstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        // Closing or failing both open a pending video. Each path clears the flag first, so the
        // video opens once per tap.
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (PopularVideoFragment.this.pendingVideoOpen) {
                    PopularVideoFragment.this.pendingVideoOpen = false;
                    PopularVideoFragment.this.openRelatedVideo();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (PopularVideoFragment.this.pendingVideoOpen) {
                    PopularVideoFragment.this.pendingVideoOpen = false;
                    PopularVideoFragment.this.openRelatedVideo();
                }
            }

            @Override
            public void onAdLoaded() {
            }
        });
        this.scrollToTopButton.setOnClickListener((View.OnClickListener) view -> onScrollTopClick(view));
        loadInterstitialAd();
        // A pull to refresh requests the next offset and appends; it does not reload the list from
        // the start.
        this.refreshLayout.setOnRefreshListener(() -> refreshVideos());
        this.retryButton.setOnClickListener((View.OnClickListener) view -> onRetryClick(view));
        // Subscribing before the first request keeps that reply from arriving with no listener
        // attached.
        subscribePopularVideos();
        requestPopularVideos(0);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener means replies after the view is gone no longer reach views that
        // have been released; onCreateView subscribes again if the view is recreated.
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("popularVideo", popularVideoListener);
        super.onDestroyView();
    }

    /**
     * Renders the shared video list plus, when paging is on, one extra loading row past its end.
     * Entries named "ads_1" are native ad slots.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The value 1 doubles as the number of extra rows that getItemCount adds for the loading
         * indicator.
         */
        private final int TYPE_LOADING = 1;
        private final int TYPE_VIDEO = 0;
        private final int TYPE_AD = 2;
        private Context context;
        private List<VideoItem> videos;

        class VideoViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView categoryText;
            TextView titleText;
            TextView languageText;
            TextView likesText;
            TextView viewsText;

            VideoViewHolder(View convertView) {
                super(convertView);
                thumbnail = convertView.findViewById(R.id.i1);
                titleText = convertView.findViewById(R.id.lyrics);
                likesText = convertView.findViewById(R.id.txttotallike);
                // The like count is forced visible. The language field is made INVISIBLE, which
                // keeps its space in the row.
                likesText.setVisibility(View.VISIBLE);
                categoryText = convertView.findViewById(R.id.txtcname);
                viewsText = convertView.findViewById(R.id.txtviews);
                languageText = convertView.findViewById(R.id.txtlanguage);
                languageText.setVisibility(View.INVISIBLE);
            }
        }

        private class NativeAdViewHolder extends RecyclerView.ViewHolder {
            UnifiedNativeAdView adView;
            TextView placeholderText;

            NativeAdViewHolder(View convertView) {
                super(convertView);
                // Each asset view is registered with the UnifiedNativeAdView so the ad can track
                // it; the placeholder text shows until an ad is bound.
                this.adView = convertView.findViewById(R.id.ad_view);
                this.adView.setMediaView((MediaView) this.adView.findViewById(R.id.ad_media));
                this.placeholderText = this.adView.findViewById(R.id.txtplaceholder);
                this.adView .setHeadlineView(this.adView.findViewById(R.id.ad_headline));
                this.adView.setBodyView(this.adView.findViewById(R.id.ad_body));
                this.adView.setCallToActionView(this.adView.findViewById(R.id.ad_call_to_action));
                this.adView.setIconView(this.adView.findViewById(R.id.ad_icon));
                this.adView.setPriceView(this.adView.findViewById(R.id.ad_price));
                this.adView.setStarRatingView(this.adView.findViewById(R.id.ad_stars));
                this.adView.setStoreView(this.adView.findViewById(R.id.ad_store));
                this.adView.setAdvertiserView(this.adView.findViewById(R.id.ad_advertiser));
            }
        }

        class ProgressViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            ProgressViewHolder(View convertView) {
                super(convertView);
                this.progressBar = convertView.findViewById(R.id.progbar);
            }
        }

        private VideoAdapter(List<VideoItem> videos, Context context) {
            this.context = context;
            this.videos = videos;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The three types from getItemViewType each map to a layout; any other value returns
            // null.
            if (viewType == TYPE_VIDEO) {
                return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_video, parent, false));
            } else if (viewType == TYPE_LOADING) {
                return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loadingprogress, parent, false));
            } else if (viewType == TYPE_AD) {
                return new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.unifiednativeads, parent, false));
            } else {
                return null;
            }
        }

        /**
         * Remembers the tapped item. If an interstitial can be shown, opening waits for the ad
         * listener; otherwise the video opens at once.
         */
        private void onVideoClick(VideoItem data, View v) {
            PopularVideoFragment.this.selectedVideo = data;
            if (PopularVideoFragment.this.showInterstitialIfReady()) {
                PopularVideoFragment.this.pendingVideoOpen = true;
                return;
            }
            PopularVideoFragment.this.pendingVideoOpen = false;
            PopularVideoFragment.this.openRelatedVideo();
        }

        /**
         * True for the index one past the last list entry, which is the extra loading row counted
         * by getItemCount.
         */
        private boolean isLoadingPosition(final int viewType) {
            return viewType == this.videos.size();
        }

        private boolean hasMoreItems=true;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                VideoItem item = this.videos.get(position);
                // The full thumbnail URL is used when it is non-empty; otherwise the relative path
                // is joined to StatusUtils.baseUrl.
                String imageUrl = StatusUtils.baseUrl + item.getUrl();
                if (!item.getThumbnailNew().equals("")) {
                    imageUrl = item.getThumbnailNew();
                }
                // Both callbacks return false, so Glide still handles the image and any error
                // display itself.
                Glide.with(this.context).load(imageUrl).apply(StatusUtils.createImageOptions()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(videoHolder.thumbnail);
                videoHolder.titleText.setText(item.getName());
                videoHolder.likesText.setText(item.getLikeCount());
                // Only the thumbnail responds to taps, not the whole row.
                videoHolder.thumbnail.setOnClickListener((View.OnClickListener) view -> onVideoClick(item, view));
                videoHolder.categoryText.setText(item.getCategoryName());
                // API 24 and up use the flags overload of fromHtml, older versions the
                // single-argument form; both render, for example, a bold coloured "150" followed
                // by " views".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String hexColor = "#303F9F";
                    videoHolder.viewsText.setText(Html.fromHtml("<b><font color='" + hexColor + "'>" + item.getViewCount() + "</font></b> views", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    String hexColor = "#303F9F";
                    videoHolder.viewsText.setText(Html.fromHtml("<b><font color='" + hexColor + "'>" + item.getViewCount() + "</font></b> views"));
                }
            } else if (holder instanceof ProgressViewHolder) {
                ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
                // The spinner in the loading row is shown while hasMoreItems is true and hidden
                // otherwise.
                loadingViewHolder.progressBar.setIndeterminate(true);
                int visibility = View.VISIBLE;
                if (!hasMoreItems) {
                    visibility = View.GONE;
                }
                loadingViewHolder.progressBar.setVisibility(visibility);
            } else if (holder instanceof NativeAdViewHolder) {
                // Every bind of an ad row starts a new ad request, so scrolling back to position 0
                // loads a new ad. Video ads start muted.
                NativeAdViewHolder adViewholder = (NativeAdViewHolder) holder;
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                // Failures are ignored, so the placeholder text stays visible when no ad loads.
                AdLoader adLoader = new AdLoader.Builder(getActivity(), getResources().getString(R.string.admob_app_id_native)).forUnifiedNativeAd(nativeAd -> bindAdHolder(adViewholder, nativeAd)).withNativeAdOptions(adOptions).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                }).build();
                // Extra options for the Facebook mediation adapter that keep its AdChoices icon
                // from expanding.
                Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                        .setNativeAdChoicesIconExpandable(false)
                        .build();
                adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(FacebookAdapter.class, extras).build());
            }
        }

        private void bindAdHolder(NativeAdViewHolder adViewholder, UnifiedNativeAd nativeAd) {
            // The placeholder text is hidden only once an ad has actually arrived.
            adViewholder.placeholderText.setVisibility(View.GONE);
            populateNativeAd(nativeAd, adViewholder.adView);
        }

        /**
         * Headline, body and call to action are always filled. Price and store collapse with GONE
         * when absent, while rating and advertiser keep their space with INVISIBLE. setNativeAd
         * comes last, after every asset view holds its content.
         */
        private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
            adView.setNativeAd(nativeAd);
        }

        @Override
        public int getItemViewType(int position) {
            // The loading check must come first: position == size has no list entry, so
            // get(position) would throw.
            if (isLoadingPosition(position)) {
                return TYPE_LOADING;
            }
            // Any entry titled "ads_1" renders as an ad, including a real video with that title.
            if (this.videos.get(position).getName().equals("ads_1")) {
                return TYPE_AD;
            }
            return TYPE_VIDEO;
        }

        @Override
        public int getItemCount() {
            // The loading row is added only with more than 9 entries and more pages expected.
            // Example: 9 videos plus the ad placeholder make 10 entries, giving 11 rows; with 9
            // entries or hasMore false the count is the list size.
            if (this.videos.size() <= 9 || !PopularVideoFragment.this.hasMore) {
                return this.videos.size();
            }
            return this.videos.size() + TYPE_LOADING;
        }
    }
}
