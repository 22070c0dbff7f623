/*
 * Activity that lists downloaded .mp4 files from the video folder on external storage, newest
 * first. It has a banner ad, swipe refresh, a delete action and a tap that opens RelatedVideo. A
 * tap first tries to show an interstitial: if one is loaded it is shown and loadAd is set, and the
 * ad listener opens the video when the ad closes or fails; otherwise the video opens at once. The
 * tapped file's name, URL and File are kept in fields so that openRelatedVideo can read them after
 * the ad. loadVideos rebuilds the adapter from a fresh directory scan on create and on each
 * refresh.
 */
package com.telvidor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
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
import com.telvidor.BaseActivity;
import com.telvidor.RelatedVideo;
import com.telvidor.StatusUtils;
import com.tamil.statusvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadFragment extends BaseActivity {
    /**
     * Set by the tap handler and read by openRelatedVideo; videoUrl is the absolute path with
     * "file:" in front.
     */
    private String fileName, videoUrl;
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private InterstitialAd interstitialAd;

    private File selectedFile;
    /**
     * True only while an interstitial shown for a tap is pending; the ad listener clears it before
     * opening the video, so one tap opens at most one screen.
     */
    private boolean loadAd = false;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Each call rescans the folder and installs a new adapter, so files changed outside the app
     * show up after a refresh. An empty result, including one from a missing folder, shows the
     * empty message.
     */
    private void loadVideos(){
        // The folder string is appended straight onto the storage root with no separator added, so
        // it must begin with one.
        File file = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder);
        ArrayList<File> files = listVideos(file);
        DownloadedVideoAdapter adapter = new DownloadedVideoAdapter(this, files);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
        if(files.size()==0)
            emptyMessage.setVisibility(View.VISIBLE);
        else
            emptyMessage.setVisibility(View.GONE);
    }

    /**
     * Called only from onCreate.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The return value tells the caller whether the ad listener will open the video later or
     * whether the caller must open it now.
     */
    private boolean showInterstitialIfLoaded() {
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * fname is the file name with its extension, vurl is the file: URL, category carries the File
     * itself as a Serializable extra, and fromdownload marks where the screen was opened from.
     */
    private void openRelatedVideo(){
        Intent intent = new Intent(DownloadFragment.this,RelatedVideo.class);
        intent.putExtra("fname",fileName);
        intent.putExtra("vurl",videoUrl);
        intent.putExtra("category",selectedFile);
        intent.putExtra("fromdownload",true);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchhistory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Downloaded Videos");
        emptyMessage = findViewById(R.id.txtdownloadmessage);
        recyclerView = findViewById(R.id.mRecycleview);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        LinearLayoutManager  mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        AdView ad = findViewById(R.id.adView);
        ad.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        // Both the close and the load-failure callbacks resume a pending tap, so the video still
        // opens whichever way the ad ends.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                if(loadAd){
                    loadAd = false;
                    openRelatedVideo();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(loadAd){
                    loadAd = false;
                    openRelatedVideo();
                }
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // The list is filled before the interstitial is requested; until the ad loads, taps open
        // videos without an ad.
        loadVideos();
        loadInterstitialAd();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadVideos runs synchronously and turns the indicator off when it finishes.
                swipeRefresh.setRefreshing(true);
                loadVideos();
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; the call still falls through to the superclass.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private class DownloadedVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<File> files;
        LayoutInflater inflater;
        private DownloadedVideoAdapter(Context context, ArrayList<File> files){
            this.files = files;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getItemCount() {
            return files.size();
        }

        /**
         * The click and delete listeners capture this row's file and the position at bind time.
         */
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final File file = files.get(position);
            // The file's absolute path is given to Glide for the thumbnail. The row's spinner is
            // hidden on success and on failure, and returning false lets Glide continue with its
            // default handling.
            Glide.with(DownloadFragment.this).load(file.getAbsolutePath()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(viewHolder.thumbnail);

            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are set before the ad decision so that either path finds them
                    // filled.
                    videoUrl = "file:"+file.getAbsolutePath();
                    selectedFile = file;
                    fileName = file.getName();
                    if(showInterstitialIfLoaded()){
                        loadAd = true;
                    }else{
                        loadAd = false;
                        openRelatedVideo();
                    }
                }
            });

            // The TextView found by the txtlanguage id serves as the delete button.
            viewHolder.deleteButton.setText("Delete");
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(DownloadFragment.this).create();
                    alertDialog.setTitle("Delete");
                    alertDialog.setMessage("Are you sure you want to delete video?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Deletion is tried only if the file still exists, but the row is
                            // removed from the list either way.
                            if (file.exists())
                                file.delete();

                            // Uses the position captured at bind time; the notifyDataSetChanged
                            // call below rebinds every row, so each row gets its new position.
                            files.remove(position);
                            if (files.size() == 0)
                                emptyMessage.setVisibility(View.VISIBLE);
                            // The media-scanner broadcast for the removed path lets the system
                            // media store update its entry.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            notifyDataSetChanged();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            viewHolder.nameView.setText(file.getName());
            // The extension is cut at the last dot only when a dot appears after the first
            // character. Example: "clip.final.mp4" shows as "clip.final", while a file named
            // ".mp4" keeps its full name because indexOf returns 0.
            if(file.getName().indexOf(".")>0)
                viewHolder.nameView.setText(file.getName().substring(0, file.getName().lastIndexOf(".")));
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.watchhistoryitem, parent, false);
            VideoViewHolder holder = new VideoViewHolder(view);
            return holder;
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, deleteButton;
            ImageView thumbnail;
            ProgressBar progressBar;

            private VideoViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar);
                nameView = view.findViewById(R.id.lyrics);
                thumbnail = view.findViewById(R.id.i1);
                deleteButton = view.findViewById(R.id.txtlanguage);
            }
        }
    }

    /**
     * Keeps files whose path ends in .mp4 in any letter case and whose size is at least 1024
     * bytes: the integer division gives 0 for 1023 bytes and 1 for 1024. A null listFiles result,
     * as for a missing or unreadable folder, gives an empty list.
     */
    public ArrayList<File> listVideos(File targetDirectory) {
        ArrayList < File > videos = new ArrayList< File >();
        File[] fileList = targetDirectory.listFiles();
        if(fileList!=null && fileList.length>0)
            for (File file: fileList) {
                if (file.getAbsolutePath().toLowerCase().endsWith(".mp4") && file.length() / 1024 > 0) {
                    videos.add(file);
                }
            }
        // Newest files first
        Collections.sort(videos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // The times are boxed to Long so compareTo can be used, and comparing the second
                // value to the first reverses the natural order.
                Long firstValue = ((File) o1).lastModified();
                Long secondValue = ((File) o2).lastModified();
                return secondValue.compareTo(firstValue);
            }
        });
        return videos;
    }
}
