/*
 * Shows .jpg files from the status folder on external storage in a two-column grid, newest first,
 * and opens ActivityImageDisplay for the tapped image, sometimes after an interstitial ad. The
 * folder is scanned on a background AsyncTask, and its list is handed to a new adapter on the main
 * thread; swipe refresh starts another scan. A tap publishes the adapter's list to
 * TamilStatusApp.fileList and stores the index in the position field. It then either shows a
 * loaded interstitial and sets pendingShow so that the ad listener opens the display later, or
 * opens the display at once.
 */
package com.telvidor.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telvidor.ActivityImageDisplay;
import com.telvidor.StatusUtils;
import com.telvidor.TamilStatusApp;
import com.tamil.statusvideo.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadedImageFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    /**
     * Set only when a tap has shown an ad; cleared by whichever ad callback opens the display.
     */
    private boolean pendingShow = false;

    /**
     * Index of the tapped image in the list placed in TamilStatusApp.fileList; the display screen
     * gets only this index, so the two must be set together.
     */
    private int position = 0;
    private InterstitialAd interstitialAd;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Each call starts a new task with its own list and adapter; when scans overlap, the last one
     * to finish sets the grid.
     */
    private void loadImages(){
        File file = new File(Environment.getExternalStorageDirectory() + StatusUtils.statusFolder);
        new LoadImagesTask().execute(new File[]{file});
    }

    private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    private boolean showAdIfLoaded() {
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Sends only the index; the images themselves are read from TamilStatusApp.fileList.
     */
    private void openImageDisplay(){
        Intent intent = new Intent(getActivity(), ActivityImageDisplay.class);
        intent.putExtra("position", position);
        intent.putExtra("selectedStatus", false);
        intent.putExtra("isdowaloadbutton", false);
        startActivity(intent);
    }

    /**
     * Runs a new scan; showImages turns the indicator off when it completes.
     */
    private void onSwipeRefresh(){
        swipeRefresh.setRefreshing(true);
        loadImages();
    }

    /**
     * A raw AsyncTask: the overridden callbacks cast their Object arguments and forward them to
     * the typed helpers. The images field is filled on the worker thread and read on the main
     * thread only after doInBackground has returned.
     */
    private class LoadImagesTask extends AsyncTask {
        ArrayList<File> images = new ArrayList<>();

        /**
         * Keeps files whose path ends in .jpg in any letter case and whose size is at least 1024
         * bytes, so .jpeg and .png files are skipped. A null listFiles result gives an empty grid.
         * The empty string it returns carries no data, because the result is in images.
         */
        protected String scanImages(File... params) {
            File targetDirectoryImages = params[0];
            File[] fileListImages = targetDirectoryImages.listFiles();
            if(fileListImages!=null && fileListImages.length>0)
                for (File file : fileListImages) {
                    if (file.getAbsolutePath().toLowerCase().endsWith(".jpg") && file.length() / 1024 > 0) {
                        images.add(file);
                    }
                }
            // Newest files first
            Collections.sort(images, (o1, o2) -> {
                Long firstValue = o1.lastModified();
                Long secondValue = o2.lastModified();
                return secondValue.compareTo(firstValue);
            });
            return "";
        }

        protected void ignoreProgress(String... text) {
        }

        /**
         * Builds a new adapter over the scanned list and ends the refresh indicator, then shows
         * the empty message only when no image was found.
         */
        protected void showImages(String result) {
            ImageAdapter imageAdapter = new ImageAdapter(getActivity(), images);
            recyclerView.setAdapter(imageAdapter);
            swipeRefresh.setRefreshing(false);
            if(images.size()==0)
                emptyMessage.setVisibility(View.VISIBLE);
            else
                emptyMessage.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because loadImages passes a File[] as the varargs array itself, so
            // objects is that same array.
            return scanImages((File[])objects);
        }

        @Override
        protected void onPostExecute(Object s) {
            // A scan that ends after the fragment has left its activity has no list to fill.
            if (getActivity() != null)
                showImages((String)s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            ignoreProgress((String[])values);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.displaydownloadedstatus, container, false);
        emptyMessage = view.findViewById(R.id.txtdownloadmessage);
        recyclerView = view.findViewById(R.id.mRecycleview);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

        // Two columns, scrolling vertically.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Allow file:// URIs to be passed to other apps on Android 7+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is looked up by reflection; any failure is only logged, and the grid
                // still loads.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The interstitial is created per view and tied to the hosting activity.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                if(pendingShow){
                    pendingShow = false;
                    openImageDisplay();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(pendingShow){
                    pendingShow = false;
                    openImageDisplay();
                }
            }

            @Override
            public void onAdLoaded() {

            }
        });
        // One ad is requested per view creation; the grid loads independently of it.
        loadAd();
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());
        loadImages();
        return view;
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<File> images;
        LayoutInflater inflater;
        private ImageAdapter(Context context, ArrayList<File> images){
            this.images = images;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Receives the position that was captured when the row was bound.
         */
        private void onImageClick(int position, View view){
            // The list reference itself is shared, so the display screen uses the same order that
            // position refers to.
            TamilStatusApp.fileList = images;
            DownloadedImageFragment.this.position = position;
            if(showAdIfLoaded()){
                pendingShow = true;
            }else{
                pendingShow = false;
                openImageDisplay();
            }
        }

        public int getItemCount() {
            return images.size();
        }

        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            File file = images.get(position);
            // fitCenter is applied first and the StatusUtils options after it; Glide merges the
            // two, and later options win where they overlap. Both listener methods return false,
            // so Glide continues with its default handling.
            Glide.with(getActivity()).load(file.getAbsolutePath()).apply(new RequestOptions().fitCenter()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).apply(StatusUtils.createImageOptions()).into(imageViewHolder.imageView);

            // Each scan builds a new adapter and the list is never edited in place, so the
            // bind-time position stays valid.
            imageViewHolder.imageView.setOnClickListener(view -> onImageClick(position, view));
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.statusitem, parent, false);
            ImageViewHolder holder = new ImageViewHolder(view);
            return holder;
        }

        private class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            private ImageViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.ivImage);
            }
        }
    }

}
