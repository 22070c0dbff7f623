/*
 * Builds a library screen with two tappable rows and a banner ad. onCreateView inflates the
 * layout, keeps the two rows and the ad container in fields, and wires each row's click to start
 * an activity. It then loads the banner into the container. The banner step needs the container
 * field, so it must run after that field is set.
 */
package com.telvidor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telvidor.WhatchHistory;
import com.tamil.statusvideo.R;

public class LibraryFragment extends Fragment {
    private RelativeLayout watchHistoryLayout;
    private RelativeLayout downloadedLayout;
    private LinearLayout bannerContainer;

    /**
     * Creates a publisher banner view for the ad unit id in string resources, requests an ad, and
     * adds the view to bannerContainer. The container must already be set by onCreateView, which
     * is the only caller.
     */
    private void loadBannerAd() {
        PublisherAdView adView = new PublisherAdView(getActivity());
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        adView.setAdSizes(AdSize.e);
        adView.loadAd(new PublisherAdRequest.Builder().build());
        bannerContainer.addView(adView);
    }

    private void openDownloads(View view) {
        startActivity(new Intent(getActivity(), DownloadFragment.class));
    }

    private void openWatchHistory(View view) {
        startActivity(new Intent(getActivity(), WhatchHistory.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view to the container itself.
        View root = inflater.inflate(R.layout.libraryfragment, container, false);
        watchHistoryLayout = root.findViewById(R.id.rlwatchhistory);
        downloadedLayout = root.findViewById(R.id.rldownloaded);
        bannerContainer = root.findViewById(R.id.banner_container);
        // Each row opens its own screen through a method reference; the View argument is ignored
        // by both targets.
        watchHistoryLayout.setOnClickListener(LibraryFragment.this::openWatchHistory);
        downloadedLayout.setOnClickListener(LibraryFragment.this::openDownloads);
        loadBannerAd();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
