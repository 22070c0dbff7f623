/*
 * Plays one local video inside a page, taking its path from the "videourl" argument. The path gets
 * a "file:" prefix for the JzvdStd player, while Glide loads the raw path into the player's
 * thumbnail so a frame shows before playback. onPause releases the players, so leaving the page
 * stops playback.
 */
package com.telvidor.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telvidor.StatusUtils;
import com.tamil.statusvideo.R;

public class VideoPageFragment extends Fragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pagerviewvideoitem, container, false);
        JzvdStd jzvdStd = view.findViewById(R.id.statusvideoplayer);
        // Requires arguments holding a "videourl" string; without a Bundle, getArguments returns
        // null and this line throws.
        String videoUrl = getArguments().getString("videourl");
        jzvdStd.setUp("file:"+videoUrl,"",JzvdStd.SCREEN_WINDOW_NORMAL);
        // Both listener methods return false, so Glide places the frame as usual or falls back to
        // its default failure handling.
        Glide.with(this).load(videoUrl).apply(StatusUtils.createImageOptions()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(jzvdStd.thumbImageView);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The call is static, so it acts on the player library as a whole rather than only on this
        // page's view.
        JzvdStd.releaseAllVideos();
    }
}
