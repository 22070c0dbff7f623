/*
 * Shows a paged feed of videos and, above it, a horizontal strip of status images or videos found
 * in external storage. The feed is requested over the shared socket in TamilStatusApp: loadVideos
 * emits a request with a start offset, latestVideoListener receives the reply on the socket
 * thread, and parseVideos runs on the UI thread to build or extend the list behind VideoAdapter.
 * Scrolling near the end asks for the next page, and loading, loadmore and videoCount hold the
 * paging state between requests. Tapping a video may first show an interstitial ad, and
 * isOpenRelated carries the pending open into the ad listener. The status strip is filled by
 * StatusFileLoader in the background, filtered by videoMode, and shown through StatusImageAdapter.
 */
package com.telvidor.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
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
import com.telvidor.ActivityImageDisplay;
import com.telvidor.DisplayDownloadedStatus;
import com.telvidor.MainActivity;
import com.telvidor.RelatedVideo;
import com.telvidor.StatusUtils;
import com.telvidor.TamilStatusApp;
import com.telvidor.VideoItem;
import com.telvidor.util.PrefsHelper;
import com.tamil.statusvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

/**
 * Fragment that owns both lists, all paging and ad state, and the socket listener, which it
 * registers in onCreateView and removes in onDestroyView.
 */
public class StatusFragment extends Fragment {

    private RecyclerView videoRecycler, statusRecycler;
    private InterstitialAd interstitialAd;
    private TextView messageText, statusMessageText;
    private LinearLayout errorPanel;
    private FloatingActionButton scrollUpButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list for VideoAdapter, shared by reference, so appending here and calling
     * notifyDataSetChanged is how new pages appear; it stays null until the first response is
     * parsed, which onRefreshSwipe relies on.
     */
    private List<VideoItem> videos;
    /**
     * Set on each thumbnail tap and read later by openRelatedVideo, which may run only after an
     * interstitial closes.
     */
    private VideoItem selectedVideo;
    private VideoAdapter videoAdapter;
    private LinearLayoutManager videoLayoutManager;
    private ProgressBar progressBar, statusProgressBar;
    private RelativeLayout statusContainer;
    /**
     * True while a next-page request is outstanding, so further scroll events do not send
     * duplicate requests; only a non-empty appended page sets it back to false.
     */
    private boolean loading = false;
    /**
     * Cleared when a page comes back empty; it stops scroll paging and removes the trailing
     * loading row from VideoAdapter.getItemCount.
     */
    private boolean loadmore = true;
    /**
     * Number of real videos parsed so far, used as the start offset of the next request; the ad
     * marker is never counted, so 10 parsed videos give offset 10 even though the list holds 11
     * items.
     */
    private int videoCount = 0;
    private RecyclerView.OnScrollListener videoScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Paging check: for example, with 11 list items plus the loading row the layout
            // reports 12 items, and once the first visible position is 8 with 4 rows on screen, 8
            // + 4 >= 12 triggers the next request.
            int visibleItemCount = videoLayoutManager.getChildCount();
            int totalItemCount = videoLayoutManager.getItemCount();
            int pastVisibleItems = videoLayoutManager.findFirstVisibleItemPosition();
            // A first visible position of exactly 5 matches neither branch, so the button and
            // bottom bar keep whatever state they had.
            if (pastVisibleItems > 5) {
                showScrollUpButton();
                ((MainActivity) getActivity()).hideBottomNav();
            } else if (pastVisibleItems < 5) {
                hideScrollUpButton();
                ((MainActivity) getActivity()).showBottomNav();
            }

            if (!loading && loadmore) {
                // findFirstVisibleItemPosition gives -1 when nothing is laid out, and the
                // requirement of more than 9 items means a short first page never starts paging.
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems >= 0 && totalItemCount > 9) {
                    // Set before the delayed post, so scroll events in the next 100 ms see loading
                    // and do not schedule a second request.
                    loading = true;
                    new Handler().postDelayed(() -> loadNextPage(), 100);
                }
            }
        }

        private void loadNextPage() {
            // videoCount is read only when the posted task runs, so it is the offset after any
            // parsing done before then.
            loadVideos(videoCount);
        }
    };
    /**
     * Set when a tap showed an interstitial; whichever ad callback fires first clears it and opens
     * the related video, so the open happens once the ad goes away.
     */
    private boolean isOpenRelated = false;
    /**
     * Chooses which files StatusFileLoader keeps: .mp4 when true, .jpg and .jpeg when false; it is
     * also passed on to the image display screen.
     */
    private boolean videoMode = false;
    /**
     * Held in a field so that off() in onDestroyView removes the same listener object that
     * fetchLatestVideos registered.
     */
    private final Emitter.Listener latestVideoListener = args -> onVideoListResult(args);

    private void loadVideos(int start) {
        // Only the first page shows the full-screen progress bar; later pages rely on the loading
        // row at the end of the list.
        if (start == 0)
            progressBar.setVisibility(View.VISIBLE);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("start", start);
            // With no socket nothing is sent and no reply comes, so the progress bar stays visible
            // and no error panel appears.
            if (TamilStatusApp.socket != null) {
                TamilStatusApp.socket.emit("getLatestVideo", jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRefreshClick(View view) {
        loadStatusFiles();
    }

    private void onStatusBarToggled(CompoundButton buttonView, boolean isChecked) {
        // A checked box hides the status strip and an unchecked one shows it.
        statusContainer.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    private void onMediaTypeChanged(RadioGroup radioGroup, int i) {
        // Each case sets the mode and reloads the strip; any other id returns before the reload.
        switch (i) {
            case R.id.radio_image:
                Toast.makeText(getActivity(), "Status Images", Toast.LENGTH_SHORT).show();
                videoMode = false;
                break;
            case R.id.radio_video:
                Toast.makeText(getActivity(), "Status Videos", Toast.LENGTH_SHORT).show();
                videoMode = true;
                break;
            default:
                return;
        }
        loadStatusFiles();
    }

    private void handleVideoResponse(JSONObject responseData) {
        // The check is made on the serialized response, and parseVideos parses that same string
        // again.
        if (StatusUtils.isSuccessResponse(responseData.toString())) {
            parseVideos(responseData.toString());
        } else {
            showNetworkError();
        }
    }

    private void onVideoListResult(Object[] args) {
        // Replies with any other argument count are dropped without a UI change.
        if (args.length == 1) {
            JSONObject jsonObject = (JSONObject) args[0];
            // The reply arrives off the UI thread, so view work is posted to it; if the fragment
            // is no longer attached there is no activity and the reply is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> handleVideoResponse(jsonObject));
            }
        }
    }

    private void openDownloads(View view) {
        startActivity(new Intent(getActivity(), DisplayDownloadedStatus.class));
    }

    private boolean isPackageInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // is turned into false.
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private void onRetryClick(View view) {
        // This hides the error panel and asks again for the page that failed: the first one, or
        // the one after the videos already listed.
        errorPanel.setVisibility(View.GONE);
        loadVideos(videoAdapter == null ? 0 : videoCount);
    }

    private void fetchLatestVideos() {
        // Must run before loadVideos(0) in onCreateView, or the reply to the first request could
        // arrive with no listener registered.
        if (TamilStatusApp.socket != null) {
            TamilStatusApp.socket.on("latestVideo", latestVideoListener);
        }
    }

    private void scrollToTop(View view) {
        // Without an adapter the list has no items to scroll through.
        if (videoAdapter != null) {
            videoRecycler.smoothScrollToPosition(0);
        }
    }

    private void loadInterstitialAd() {
        // Requested once, from onCreateView; whether a tap shows an ad depends on this load having
        // finished by then.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private boolean showInterstitialIfLoaded() {
        // This returns true only when interstitialAd.isLoaded() reports true, and in that case
        // show() is called first.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Adapter for the video feed, which mixes three row kinds: videos, ad markers and a trailing
     * loading row. It reads loadmore and calls back into the fragment for clicks.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
         /**
          * The view type constants, returned by getItemViewType and matched in onCreateViewHolder.
          */
         private final int TYPE_VIDEO = 0;
         private final int TYPE_LOADING = 1;
         private final int TYPE_AD = 2;
         private Context context;
         private List<VideoItem> videos;
         /**
          * Never changed in this code, so the loading row's spinner is always shown.
          */
         private boolean showProgress = true;

        private VideoAdapter(List<VideoItem> videos, Context context) {
            this.context = context;
            this.videos = videos;
        }

        /**
         * Fills each asset view of the native ad. Assets the ad lacks are hidden: icon, price and
         * store with GONE, so they take no space, and rating and advertiser with INVISIBLE, so the
         * layout keeps their room. setNativeAd comes last, after the asset views hold their
         * content.
         */
        private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            NativeAd.Image icon = nativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        icon.getDrawable());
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
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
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

        private void bindAdHolder(AdViewHolder holder, UnifiedNativeAd nativeAd) {
            // The placeholder stays visible until an ad has actually arrived for this row.
            holder.placeholderText.setVisibility(View.GONE);
            populateAdView(nativeAd, holder.adView);
        }

        /**
         * Called only from a video row's thumbnail. When an ad is shown, opening is left to the
         * interstitial listener in onCreateView; otherwise the related screen opens at once.
         */
        private void onVideoClick(VideoItem video, View view) {
            selectedVideo = video;
            if (showInterstitialIfLoaded()) {
                isOpenRelated = true;
            } else {
                isOpenRelated = false;
                openRelatedVideo();
            }
        }

        private boolean isLoadingPosition(int position) {
            // The position one past the last list item is the loading row, which exists only when
            // getItemCount adds it.
            return position == videos.size();
        }

        @Override
        public int getItemCount() {
            // With more than 9 items and more pages possible, one extra row is counted for the
            // loading row; for example, 11 items give 12 rows.
            if (videos.size() > 9 && loadmore)
                return videos.size() + 1;
            return videos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Checked first because the loading row's position is past the end of the list, where
            // videos.get would fail.
            if (isLoadingPosition(position)) {
                return TYPE_LOADING;
            } else if (videos.get(position).getName().equals("ads_1")) {
                return TYPE_AD;
            } else {
                return TYPE_VIDEO;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            if (viewHolder instanceof VideoViewHolder) {
                VideoViewHolder holder = (VideoViewHolder) viewHolder;
                VideoItem videoItem = videos.get(position);

                // An empty new thumbnail falls back to the base URL plus the item's url; for
                // example, an item with url "thumbs/a.jpg" and no new thumbnail loads
                // StatusUtils.baseUrl + "thumbs/a.jpg".
                String thumbnailUrl = videoItem.getThumbnailNew().equals("") ? StatusUtils.baseUrl + videoItem.getUrl() : videoItem.getThumbnailNew();
                Glide.with(context)
                        .load(thumbnailUrl)
                        .apply(StatusUtils.createImageOptions())
                        .listener(new RequestListener<Drawable>() {
                            // Both callbacks return false, so Glide still handles setting the
                            // image or the error result on the target.
                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource c, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                return false;
                            }
                        })
                        .into(holder.thumbnail);
                holder.titleText.setText(videoItem.getName());
                holder.categoryText.setText(videoItem.getCategoryName());
                // From API 24 the flagged overload of Html.fromHtml is used; older devices get the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.viewsText.setText(Html.fromHtml("<b>" + "<font color='#303F9F'>" + videoItem.getViewCount() + "</font>" + "</b>" + " views", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.viewsText.setText(Html.fromHtml("<b>" + "<font color='#303F9F'>" + videoItem.getViewCount() + "</font>" + "</b>" + " views"));
                }
                // Only the thumbnail is clickable; the lambda keeps the item bound here, so a
                // recycled holder gets a fresh listener on each bind.
                holder.thumbnail.setOnClickListener((view) -> onVideoClick(videoItem, view));

            } else if (viewHolder instanceof LoadingViewHolder) {
                LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
                holder.progressBar.setIndeterminate(true);
                holder.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            } else if (viewHolder instanceof AdViewHolder) {
                AdViewHolder holder = (AdViewHolder) viewHolder;

                // Ad video starts muted.
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();

                // Each bind of an ad row builds a new loader and requests a fresh native ad, so
                // scrolling an ad row back into view loads another ad into that holder.
                AdLoader adLoader = new AdLoader.Builder(getActivity(), getResources().getString(R.string.admob_app_id_native))
                        .forUnifiedNativeAd(nativeAd -> bindAdHolder(holder, nativeAd))
                        .withNativeAdOptions(adOptions)
                        .withAdListener(new AdListener() {
                            // Failure is ignored, which leaves the placeholder text visible in the
                            // row.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {

                            }
                        })
                        .build();
                // Extras for the mediated network, keeping its ad-choices icon collapsed.
                Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                        .setNativeAdChoicesIconExpandable(false)
                        .build();

                adLoader.loadAd(new AdRequest.Builder()
                        .addNetworkExtrasBundle(FacebookAdapter.class, extras)
                        .build());


            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each type from getItemViewType has its own layout; the trailing null return is
            // reached only for a type this adapter never produces.
            if (viewType == TYPE_VIDEO) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_video, parent, false);
                return new VideoViewHolder(view);
            } else if (viewType == TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loadingprogress, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unifiednativeads, parent, false);
                return new AdViewHolder(view);
            }
            return null;

        }

        /**
         * Caches a video row's views; the language label is hidden with INVISIBLE, so it keeps its
         * space.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            TextView titleText, categoryText, viewsText, languageText;

            VideoViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.i1);
                titleText = (TextView) itemView.findViewById(R.id.lyrics);
                categoryText = (TextView) itemView.findViewById(R.id.txtcname);
                viewsText = (TextView) itemView.findViewById(R.id.txtviews);
                languageText = (TextView) itemView.findViewById(R.id.txtlanguage);
                languageText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Registers each asset view with the UnifiedNativeAdView; populateAdView reads them back
         * through the adView getters.
         */
        private class AdViewHolder extends RecyclerView.ViewHolder {

            UnifiedNativeAdView adView;

            TextView placeholderText;

            AdViewHolder(View itemView) {
                super(itemView);
                adView = (UnifiedNativeAdView) itemView.findViewById(R.id.ad_view);
                adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
                placeholderText = adView.findViewById(R.id.txtplaceholder);
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_icon));
                adView.setPriceView(adView.findViewById(R.id.ad_price));
                adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
                adView.setStoreView(adView.findViewById(R.id.ad_store));
                adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
            }
        }

        /**
         * Holds the spinner shown in the trailing loading row.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progbar);
            }
        }

    }

    /**
     * Opens the related screen for selectedVideo, which must already be set by onVideoClick.
     */
    private void openRelatedVideo() {
        Intent intent = new Intent(getActivity(), RelatedVideo.class);
        intent.putExtra("videodatalist", selectedVideo);
        intent.putExtra("isFroma", true);
        // The new-task flag lets this start work even when called from an ad callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void loadStatusFiles() {
        // The folder path is built from the external storage root; a missing folder ends with an
        // empty list rather than an error.
        File file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/");
        // A new task is made for each load, since an AsyncTask instance can run only once; its own
        // file list then starts empty every time.
        StatusFileLoader statusFileLoader = new StatusFileLoader();
        statusFileLoader.execute(new File[]{file});
    }

    private Animation createSlideInAnimation() {
        // Slides the view in horizontally from one parent width to the right back to its place,
        // with no vertical move.
        Animation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        // Lasts 500 ms and speeds up as it goes.
        animate.setDuration(500);
        animate.setInterpolator(new AccelerateInterpolator());
        return animate;
    }

    /**
     * Background loader for the status strip: onPreExecute shows the strip's spinner,
     * doInBackground scans the folder, and onPostExecute installs a new adapter on the UI thread.
     */
    private class StatusFileLoader extends AsyncTask {

        /**
         * Filled on the background thread and read in onPostExecute, which runs after
         * doInBackground finishes.
         */
        List<File> files = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            statusProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] files) {
            return collectStatusFiles((File[]) files);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The string result is not used for display; the list gathered in the files field is.
            showStatusFiles((String) result);
        }

        protected String collectStatusFiles(File... files) {
            // listFiles returns null for a missing folder or a path that is not a directory, and
            // that case leaves the list empty.
            File[] f2 = files[0].listFiles();
            if (f2 != null && f2.length > 0) {
                for (File file : f2) {
                    // videoMode is read when the scan runs, so a mode change during a scan is
                    // picked up by the reload it triggers.
                    if (videoMode) {
                        // Paths are lower-cased first, so "CLIP.MP4" and "IMG.JPG" match as well.
                        if (file.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                            this.files.add(file);
                        }
                    } else {
                        if (file.getAbsolutePath().toLowerCase().endsWith(".jpg") || file.getAbsolutePath().toLowerCase().endsWith(".jpeg")) {
                            this.files.add(file);
                        }
                    }
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            onStatusProgress((String[]) values);
        }

        protected void onStatusProgress(String... values) {

        }

        protected void showStatusFiles(String result) {
            statusProgressBar.setVisibility(View.GONE);
            StatusImageAdapter adapter;
            // Each load replaces the adapter instead of updating the old one, so the strip always
            // shows only the latest scan.
            adapter = new StatusImageAdapter(this.files, getActivity());
            statusRecycler.setAdapter(adapter);
            statusRecycler.startAnimation(createSlideInAnimation());
            // An empty result shows a message that depends on the mode, and a non-empty one hides
            // any earlier message.
            if (files.size() == 0) {
                if (videoMode) {
                    statusMessageText.setVisibility(View.VISIBLE);
                    statusMessageText.setText("No Status Video Available");
                } else {
                    statusMessageText.setVisibility(View.VISIBLE);
                    statusMessageText.setText("No Status Images Available");
                }
            } else {
                statusMessageText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adapter for the horizontal status strip: one round thumbnail per file, and a tap opens the
     * display screen at that file.
     */
    private class StatusImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private List<File> files;
        private final int viewType = 0;

        private StatusImageAdapter(List<File> files, Context context) {
            this.context = context;
            this.files = files;
        }

        private void openStatusImage(int position, View view) {
            // The display screen gets the whole file list through this static field; only the
            // position and flags go in the intent.
            TamilStatusApp.fileList = files;
            Intent intent = new Intent(getActivity(), ActivityImageDisplay.class);
            intent.putExtra("position", position);
            intent.putExtra("selectedStatus", videoMode);
            // Flags read by ActivityImageDisplay: whether the list is videos and that a download
            // button is wanted.
            intent.putExtra("isdowaloadbutton", true);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            if (viewHolder instanceof StatusImageViewHolder) {
                StatusImageViewHolder holder = (StatusImageViewHolder) viewHolder;
                File file = files.get(position);
                Glide.with(context)
                        .load(file.getAbsolutePath())
                        .apply(RequestOptions.circleCropTransform()
                                .override((int) getResources().getDimension(R.dimen.fourzero), (int) getResources().getDimension(R.dimen.fourzero)))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource c, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                return false;
                            }
                        })
                        .into(holder.imageView);

                // The position captured at bind time is passed on, so it matches the list stored
                // into TamilStatusApp.fileList when tapped.
                holder.imageView.setOnClickListener((view) -> openStatusImage(position, view));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only type 0 exists here, because getItemViewType is not overridden and the default
            // is 0.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statusimagesview, parent, false);
                return new StatusImageViewHolder(view);
            }
            return null;
        }

        class StatusImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            StatusImageViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imstatus);
            }
        }

    }

    public void showScrollUpButton() {
        // onScrolled fires for every scroll step, so these visibility checks limit show() to a
        // GONE button and hide() to a VISIBLE one.
        if (scrollUpButton.getVisibility() == View.GONE) {
            scrollUpButton.show();
        }
    }

    public void hideScrollUpButton() {
        if (scrollUpButton.getVisibility() == View.VISIBLE) {
            scrollUpButton.hide();
        }
    }

    /**
     * Called once, after the first page is parsed; it hides the first-load progress bar and
     * attaches the adapter.
     */
    private void setupVideoAdapter() {
        progressBar.setVisibility(View.GONE);
        videoAdapter = new VideoAdapter(videos, getActivity());
        videoRecycler.setAdapter(videoAdapter);
    }

    public void parseVideos(String jsonString) {
        // Stops the swipe spinner for every parsed response, whichever path follows.
        refreshLayout.setRefreshing(false);
        // The first response that reaches here builds the list and the adapter. Every later one,
        // a retry or a swipe included, is appended to the existing list.
        if (videoAdapter == null) {
            errorPanel.setVisibility(View.GONE);
            VideoItem videoItem;
            videos = new ArrayList<>();
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                // A missing ResultData array throws JSONException, which is caught below; the
                // adapter is still set up with whatever was parsed before it.
                JSONArray resultArr = jsonObj.getJSONArray("ResultData");
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject videoObj = resultArr.getJSONObject(i);
                    videoItem = new VideoItem();
                    videoItem.setId(videoObj.getString("video_id"));
                    videoItem.setName(videoObj.getString("video_title"));
                    videoItem.setUrl(videoObj.getString("video_thumb"));
                    videoItem.setVideoUrl(videoObj.getString("video_url"));
                    videoItem.setThumbnailNew(videoObj.getString("video_thumb_new"));
                    videoItem.setVideoUrlNew(videoObj.getString("video_url_new"));
                    videoItem.setCategoryName(videoObj.getString("category_name"));
                    // The count shown is the sum of both counters; for example, "120" and "30"
                    // give "150".
                    String viewCount = "" + (Integer.parseInt(videoObj.getString("video_views")) + Integer.parseInt(videoObj.getString("video_popular_views")));
                    videoItem.setViewCount(viewCount);
                    videoCount = videoCount + 1;

                    // marker item that the adapter shows as a native ad
                    if (i == 2) {
                        VideoItem adItem = new VideoItem();
                        adItem.setName("ads_1");
                        videos.add(adItem);
                    }
                    videos.add(videoItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setupVideoAdapter();
        } else {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONArray resultArr = jsonObj.getJSONArray("ResultData");
                // An empty page ends paging: with loadmore false the loading row drops out of
                // getItemCount, and notifyDataSetChanged removes it from the screen.
                if (resultArr.length() == 0) {
                    loadmore = false;
                    videoAdapter.notifyDataSetChanged();
                    return;
                }

                VideoItem videoItem;
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject videoObj = resultArr.getJSONObject(i);
                    videoItem = new VideoItem();
                    videoItem.setId(videoObj.getString("video_id"));
                    videoItem.setName(videoObj.getString("video_title"));
                    videoItem.setUrl(videoObj.getString("video_thumb"));
                    videoItem.setVideoUrl(videoObj.getString("video_url"));
                    videoItem.setThumbnailNew(videoObj.getString("video_thumb_new"));
                    videoItem.setVideoUrlNew(videoObj.getString("video_url_new"));
                    videoItem.setCategoryName(videoObj.getString("category_name"));
                    String viewCount = "" + (Integer.parseInt(videoObj.getString("video_views")) + Integer.parseInt(videoObj.getString("video_popular_views")));
                    videoItem.setViewCount(viewCount);
                    videoCount = videoCount + 1;
                    videos.add(videoItem);
                }
                loading = false;
                // The whole list is redrawn, including the loading row that stays at the end while
                // loadmore holds.
                videoAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void showNetworkError() {
        // Clears both the swipe spinner and the first-load progress bar before showing the error
        // panel.
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        messageText.setText(getResources().getString(R.string.internetmesage));
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.categoryfragment, container, false);

        videoRecycler = (RecyclerView) view.findViewById(R.id.mRecycleview);
        statusRecycler = view.findViewById(R.id.statusRecycleview);
        messageText = view.findViewById(R.id.txtfragment);
        Button button = (Button) view.findViewById(R.id.buttonretry);
        errorPanel = (LinearLayout) view.findViewById(R.id.lldownloadfile);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        scrollUpButton = (FloatingActionButton) view.findViewById(R.id.fabuparrow);
        statusMessageText = view.findViewById(R.id.video_messgae);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        statusContainer = view.findViewById(R.id.rlrecyclerstatus);
        statusProgressBar = view.findViewById(R.id.progressBarStatus);
        ImageView imReferesh = view.findViewById(R.id.imgreferesh);
        ImageView imDownload = view.findViewById(R.id.imgdowload);
        RelativeLayout statuswhasatpp = view.findViewById(R.id.statuswhasatpp);
        // The video feed scrolls vertically with dividers, and the status strip below scrolls
        // horizontally.
        videoLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        videoRecycler.setLayoutManager(videoLayoutManager);
        videoRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        videoRecycler.addOnScrollListener(videoScroll);
        LinearLayoutManager statusLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        statusRecycler.setLayoutManager(statusLayoutManager);
        // The interstitial is built and its listener set before loadInterstitialAd runs, so load
        // callbacks reach this listener.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The flag is cleared before opening, so only one of onAdFailedToLoad and
                // onAdClosed starts the related screen for a single click.
                if (isOpenRelated) {
                    isOpenRelated = false;
                    openRelatedVideo();
                }

            }

            @Override
            public void onAdClosed() {
                if (isOpenRelated) {
                    isOpenRelated = false;
                    openRelatedVideo();
                }
            }
        });
        scrollUpButton.setOnClickListener(this::scrollToTop);
        loadInterstitialAd();
        refreshLayout.setOnRefreshListener(() -> onRefreshSwipe());
        button.setOnClickListener(this::onRetryClick);
        fetchLatestVideos();
        loadVideos(0);
        imDownload.setOnClickListener(this::openDownloads);
        CheckBox statusBarHideShow = view.findViewById(R.id.checkstatusbarhideshow);
        RadioGroup radioGroup = view.findViewById(R.id.radioimagesvideos);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onMediaTypeChanged(group, checkedId));
        statusBarHideShow.setOnCheckedChangeListener((buttonView, isChecked) -> onStatusBarToggled(buttonView, isChecked));
        // The status strip is set up only when the package named in the check is installed and the
        // app-wide permission flag is set; otherwise its whole container is hidden.
        if (isPackageInstalled("com.whatsapp") && TamilStatusApp.permissionGranted) {
            loadStatusFiles();
            // The hint on the downloads icon is shown until the user dismisses it once; the
            // listener then stores the preference that skips it on later views.
            if (!PrefsHelper.getBoolean(getActivity(), "isStatusT")) {
                TapTargetView.showFor(getActivity(),
                        TapTarget.forView(imDownload, "Downloaded Status", "Show Downloaded Status")
                                .outerCircleColor(R.color.colorAccent)
                                .outerCircleAlpha(0.96f)
                                .targetCircleColor(R.color.white)
                                .titleTextSize(20)
                                .titleTextColor(R.color.white)
                                .descriptionTextSize(10)
                                .descriptionTextColor(android.R.color.white)
                                .textColor(android.R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .dimColor(android.R.color.black)
                                .drawShadow(true)
                                .cancelable(true)
                                .tintTarget(true)
                                .transparentTarget(false)
                                .icon(imDownload.getDrawable())
                                .targetRadius(50),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetDismissed(TapTargetView showcaseView, boolean fromUser) {
                                PrefsHelper.putBoolean(StatusFragment.this.getActivity(), "isStatusT", true);
                                super.onTargetDismissed(showcaseView, fromUser);
                            }
                        }
                );
            }
        } else {
            statuswhasatpp.setVisibility(View.GONE);
        }
        imReferesh.setOnClickListener(this::onRefreshClick);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so a recreated view does not add a second
        // listener for the same event.
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("latestVideo", latestVideoListener);
        super.onDestroyView();
    }

    private void onRefreshSwipe() {
        // A swipe before any page has been parsed is ignored, and the refresh spinner is left as
        // the layout set it.
        if (videos != null) {
            refreshLayout.setRefreshing(true);
            // Like scroll paging, this offset counts only parsed videos, never the ad marker.
            loadVideos(videoCount);
        }
    }
}
