/*
 * Lists the saved .mp4 files of the status folder in a two-column grid, newest first, and opens a
 * tapped one in ActivityImageDisplay. loadVideos runs once at view creation and again on every
 * pull to refresh, and each run builds a fresh VideoAdapter. A tap passes the whole list through
 * the static TamilStatusApp.fileList and the row's index through the intent, so the display screen
 * and this adapter share one list.
 */
package com.telvidor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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
import com.telvidor.ActivityImageDisplay;
import com.telvidor.StatusUtils;
import com.telvidor.TamilStatusApp;
import com.tamil.statusvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A two-column grid of the saved .mp4 statuses, newest first. A tap opens ActivityImageDisplay
 * with the video pager.
 */
public class VideosFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyMessage;
    private SwipeRefreshLayout swipeRefresh;

    private void loadVideos() {
        ArrayList<File> videos = new ArrayList<>();
        // listFiles gives null when the folder is missing or is not a directory; the list then
        // stays empty and the empty message shows.
        File[] files = new File(Environment.getExternalStorageDirectory() + StatusUtils.statusFolder).listFiles();
        if (files != null)
            for (File file : files)
                if (file.getAbsolutePath().toLowerCase().endsWith(".mp4") && file.length() / 1024 > 0)
                    videos.add(file);
        // Comparing o2 to o1 sorts by lastModified descending, so the file modified last gets row
        // 0.
        Collections.sort(videos, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
        recyclerView.setAdapter(new VideoAdapter(videos));
        swipeRefresh.setRefreshing(false);
        emptyMessage.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openVideoDisplay(ArrayList<File> videos, int position) {
        // The intent carries only the index, so the list travels in the static fileList, which
        // AppResourceCleaner.release later sets to null.
        TamilStatusApp.fileList = videos;
        Intent intent = new Intent(getActivity(), ActivityImageDisplay.class);
        intent.putExtra("position", position);
        intent.putExtra("selectedStatus", true);
        intent.putExtra("isdowaloadbutton", false);
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.displaydownloadedstatus, container, false);
        emptyMessage = view.findViewById(R.id.txtdownloadmessage);
        recyclerView = view.findViewById(R.id.mRecycleview);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        swipeRefresh.setOnRefreshListener(() -> loadVideos());
        loadVideos();
        return view;
    }

    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<File> videos;

        private VideoAdapter(ArrayList<File> videos) {
            this.videos = videos;
        }

        public int getItemCount() {
            return videos.size();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = holder.itemView.findViewById(R.id.ivImage);
            Glide.with(getActivity()).load(videos.get(position).getAbsolutePath()).apply(StatusUtils.createImageOptions()).into(imageView);
            // The listener keeps the bound position and this adapter's list, which loadVideos
            // replaces as a whole on each refresh.
            imageView.setOnClickListener(view -> openVideoDisplay(videos, position));
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the cell's
            // ImageView is looked up by id at bind time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.statusitem, parent, false)) {
            };
        }
    }
}
