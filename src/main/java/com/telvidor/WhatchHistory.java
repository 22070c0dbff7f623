/*
 * Screen that lists the videos saved in watch history, sorted by id with the highest first, and
 * lets the user play, remove or clear them. onCreate sets up the toolbar, the banner ad, the list
 * and the interstitial. It then loads the list once from TamilStatusApp.helper into videos, which
 * the inner adapter shares by reference, so removing or clearing changes the store and that list
 * together. Tapping a thumbnail records selectedVideo and opens the player at once, or, when an
 * interstitial is shown, sets playAfterAd so the ad listener opens the player after the ad closes
 * or fails. A scroll listener shows a scroll-to-top button once the first visible position passes
 * 5.
 */
package com.telvidor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tamil.statusvideo.R;

import java.util.List;

public class WhatchHistory extends BaseActivity {
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton scrollTopButton;
    /**
     * Filled by loadVideos and shared with the adapter; removing from or clearing this list
     * changes what the rows show after a notify.
     */
    private List<VideoItem> videos;
    private ProgressBar progressBar;
    private InterstitialAd interstitialAd;
    // Set when the interstitial is showing, so the video opens once it is closed or fails
    private boolean playAfterAd = false;
    private TextView emptyMessage;
    /**
     * The video the player should open; playVideo sets it before any ad is shown, so the ad
     * callbacks know what to open.
     */
    private VideoItem selectedVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchhistory);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its tap arrives as android.R.id.home and finishes the screen.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Watch History");


        AdView ad = findViewById(R.id.adView);
        ad.loadAd(new AdRequest.Builder().build());

        // The empty-state view gets this screen's text here; loadVideos and the remove and clear
        // paths switch its visibility.
        emptyMessage = findViewById(R.id.txtdownloadmessage);
        emptyMessage.setText("You have no watch history");


        recyclerView = findViewById(R.id.mRecycleview);
        scrollTopButton = findViewById(R.id.fabuparrow);
        progressBar = findViewById(R.id.progressBar);


        recyclerView.addOnScrollListener(scrollListener);

        layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

        // The interstitial is requested once, from onCreate through loadAd. Its callbacks act only
        // while playAfterAd is set, and they clear it before opening the player so one tap opens
        // the player only once.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Opens the video that is waiting, if there is one, so the tap is not lost when no
                // ad appears.
                if (playAfterAd) {
                    playAfterAd = false;
                    openVideoPlayer();
                }

            }

            @Override
            public void onAdClosed() {
                if (playAfterAd) {
                    playAfterAd = false;
                    openVideoPlayer();
                }
            }
        });


        scrollTopButton.setOnClickListener(this::scrollToTop);

        // Requesting the interstitial first gives it time to be ready by the first tap; loadVideos
        // then fills the list.
        loadAd();
        loadVideos();

    }

    /**
     * Does nothing until an adapter exists; after loadVideos it smoothly scrolls back to the first
     * row.
     */
    private void scrollToTop(View v) {
        if (adapter != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }


    private void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns true only when an ad was ready and show was called; playVideo uses this to decide
     * whether to wait for the ad callbacks.
     */
    private boolean showAdIfLoaded() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_clear) {
            // Clearing everything asks first; NO only dismisses the dialog.
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Delete");
            alert.setMessage("Are you sure you want to clear all history?");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Deletes the stored rows first, then empties videos, which is the same list
                    // the adapter reads, so the notify shows no rows.
                    TamilStatusApp.helper.clearHistory();
                    videos.clear();
                    adapter.notifyDataSetChanged();
                    // Rebuilds the adapter over the same, now empty, list and shows the empty
                    // message.
                    setupAdapter();
                    emptyMessage.setVisibility(View.VISIBLE);
                }
            });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the loading spinner and binds a new adapter that wraps the current videos list,
     * holding the same list rather than a copy.
     */
    private void setupAdapter() {
        progressBar.setVisibility(View.GONE);
        adapter = new HistoryAdapter(videos, getApplicationContext());
        recyclerView.setAdapter(adapter);
    }

    private void loadVideos() {
        // Loads directly during onCreate; an empty history gives an empty list and shows the empty
        // message.
        videos = TamilStatusApp.helper.loadHistory();
        setupAdapter();
        emptyMessage.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openVideoPlayer() {
        // Passes selectedVideo to RelatedVideo as a Serializable extra under the key
        // videodatalist, so playVideo must set it first.
        Intent videoIntent = new Intent(getApplicationContext(), RelatedVideo.class);
        videoIntent.putExtra("videodatalist", selectedVideo);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(videoIntent);
    }

    /**
     * onScrolled calls this many times during one scroll, so the visibility check means only the
     * change from hidden actually shows the button.
     */
    public void showScrollTopButton() {
        if (scrollTopButton.getVisibility() == View.GONE) {
            scrollTopButton.show();
        }
    }

    public void hideScrollTopButton() {
        if (scrollTopButton.getVisibility() == View.VISIBLE) {
            scrollTopButton.hide();
        }

    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Positions start at zero. A first visible position of 6 shows the button and 4 hides
            // it, while exactly 5 changes nothing, so the button keeps its last state there.
            if (firstVisibleItem > 5) {
                showScrollTopButton();
            } else if (firstVisibleItem < 5) {
                hideScrollTopButton();
            }
        }
    };

    /**
     * Binds each history item to one row layout; items is the activity's videos list, and removals
     * change it in place.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<VideoItem> items;
        private Context context;
        private final int viewType = 0;

        private HistoryAdapter(List<VideoItem> items, Context context) {
            this.context = context;
            this.items = items;
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Deletes the stored row by id, then removes the list entry at position, the index saved
         * when this row was last bound. notifyDataSetChanged rebinds every visible row, so each
         * row's click handlers get its new position after the shift.
         */
        private void removeFromHistory(VideoItem video, int position, DialogInterface dialog, int which) {
            dialog.dismiss();
            TamilStatusApp.helper.removeFromHistory(video.getId());
            items.remove(position);
            emptyMessage.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
            notifyDataSetChanged();
        }

        /**
         * Asks before removing; YES runs removeFromHistory with the video and position from the
         * row's last bind, and NO only dismisses.
         */
        private void confirmRemove(final VideoItem video, final int position, View view) {
            final AlertDialog alert = new AlertDialog.Builder(WhatchHistory.this).create();
            alert.setTitle("Delete");
            alert.setMessage("Are you sure you want to remove video from watch history?");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "YES", (dialog, which) -> removeFromHistory(video, position, dialog, which));

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", (dialog, which) -> dismissDialog(dialog, which));
            alert.show();

        }

        /**
         * selectedVideo must be set before the ad is shown, because the ad callbacks open whatever
         * it holds when they run.
         */
        private void playVideo(VideoItem video, View view) {
            selectedVideo = video;
            if (showAdIfLoaded()) {
                playAfterAd = true;
            } else {
                playAfterAd = false;
                openVideoPlayer();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // onCreateViewHolder only ever returns a HistoryViewHolder, so this check passes for
            // every bound row.
            if (holder instanceof HistoryViewHolder) {
                HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
                VideoItem video = items.get(position);


                // Fall back to the server thumbnail path when no new thumbnail is set
                String image = video.getThumbnailNew().equals("") ? StatusUtils.baseUrl + video.getUrl() : video.getThumbnailNew();
                // For example, an empty thumbnailNew with url thumbs/1.jpg loads baseUrl followed
                // by thumbs/1.jpg. The listener hides this row's spinner on success or on failure,
                // and returning false lets Glide handle the thumbnail as usual.
                Glide.with(context).load(image).apply(StatusUtils.createImageOptions()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable d, Object o, Target<Drawable> t, DataSource dataSource, boolean isFirst) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> t, boolean isFirst) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(viewHolder.thumbnail);


                viewHolder.titleText.setText(video.getName());
                viewHolder.actionText.setText("Remove");

                // Both handlers keep the video and position from this bind; a rebind after a
                // removal replaces them with current values.
                viewHolder.actionText.setOnClickListener(v -> confirmRemove(video, position, v));
                viewHolder.thumbnail.setOnClickListener(v -> playVideo(video, v));


            }

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.watchhistoryitem, parent, false);
            return new HistoryViewHolder(view);
        }


        class HistoryViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView titleText;
            TextView actionText;
            ProgressBar progressBar;


            HistoryViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.i1);
                titleText = view.findViewById(R.id.lyrics);
                actionText = view.findViewById(R.id.txtlanguage);
                progressBar = view.findViewById(R.id.progressBar);

            }


        }


    }


}
