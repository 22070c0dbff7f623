/*
 * Feeds a RecyclerView list of related videos mixed with ad rows, where each VideoItem's name
 * picks the row kind. getItemViewType maps the name to one of four types, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills it. Video rows load a
 * thumbnail with Glide and open the video through the hosting activity on click. Native-ad rows
 * request a unified native ad on each bind and fill the holder when it arrives, while banner rows
 * reuse one shared banner view. The items list and that single banner view are shared by all rows,
 * and the activity passed in must be a RelatedVideo for clicks to work.
 */
package com.telvidor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.tamil.statusvideo.R;

import java.util.List;

class RelatedVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide, resource strings and the ad loader; the activity field is used only to open
     * videos.
     */
    private Context context;
    private Activity activity;

    /**
     * Row types and the row count are read from this list on every call, so any change to it must
     * be followed by a notify call on the adapter.
     */
    private List<VideoItem> items;

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder; the two methods
     * must agree on these values.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_CONTENT = 1;
    private final int TYPE_NATIVE_AD = 2;
    private final int TYPE_BANNER = 3;

    public RelatedVideosAdapter(Activity activity, List<VideoItem> items, Context context) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    /**
     * Casts the host activity to RelatedVideo, so any other activity type throws
     * ClassCastException on the first click; the view argument is not used.
     */
    private void openVideo(int position, View view) {
        RelatedVideo relatedVideo = (RelatedVideo)this.activity;
        relatedVideo.openVideo(this.items.get(position));
    }

    /**
     * One banner view shared by every banner row, created lazily in loadBannerAd and moved between
     * rows rather than recreated.
     */
    private PublisherAdView bannerAdView;

    /**
     * Makes and loads the banner only while bannerAdView is null; later calls move it into the
     * container of the banner row being bound.
     */
    private void loadBannerAd(LinearLayout container, Context context) {
        if (this.bannerAdView == null ) {
            bannerAdView = new PublisherAdView(context);
            bannerAdView.setAdUnitId(context.getResources().getString(R.string.ad_unit_id));
            bannerAdView.setAdSizes(AdSize.c);
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        }
        // A view can have only one parent, so when another banner row binds, the banner is
        // detached from its old container first; adding it while still attached would throw
        // IllegalStateException.
        if (bannerAdView.getParent() != container) {
            if (bannerAdView.getParent() != null)
                ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
            container.addView(this.bannerAdView);
        }
    }

    /**
     * Copies the ad's assets into the views registered in NativeAdViewHolder; optional assets that
     * are null are hidden, with GONE removing their space and INVISIBLE keeping it.
     */
    private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((Button) adView.getCallToActionView()).setVisibility(View.VISIBLE);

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

        // Called only after the views are filled, so the ad is registered with a fully populated
        // view.
        adView.setNativeAd(nativeAd);
    }

    private void bindNativeAdHolder(NativeAdViewHolder holder, UnifiedNativeAd nativeAd) {
        // The placeholder text stays visible until an ad arrives; nothing hides it if loading
        // fails.
        holder.placeholderText.setVisibility(View.GONE);
        this.populateNativeAd(nativeAd, holder.adView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's name doubles as the row marker: "native" gives TYPE_NATIVE_AD and so the
        // unifiednativeads layout, while any other name, such as a real video title, gives
        // TYPE_VIDEO. A video whose title equals one of the three markers is shown as that row
        // kind.
        VideoItem item = this.items.get(position);
        switch (item.getName()) {
            case "content":
                return this.TYPE_CONTENT;
            case "bannerad":
                return this.TYPE_BANNER;
            case "native":
                return this.TYPE_NATIVE_AD;
            default:
                return this.TYPE_VIDEO;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder)holder;
            VideoItem item = this.items.get(position);

            String imageUrl;

            // An empty new-style thumbnail falls back to the base URL joined with the item's url;
            // for example "" with url "v1.jpg" loads StatusUtils.baseUrl + "v1.jpg".
            if (item.getThumbnailNew().equals(""))
                imageUrl = StatusUtils.baseUrl + item.getUrl();
            else
                imageUrl = item.getThumbnailNew();

            Glide.with(context)
                    .load(imageUrl)
                    .apply(StatusUtils.createImageOptions())
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks return false so Glide still goes on to set the result or
                        // handle the error on the thumbnail; the listener only hides the progress
                        // bar.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(viewHolder.thumbnail);

            viewHolder.nameText.setText(item.getName());
            viewHolder.categoryText.setText(item.getCategoryName());


            // Android N added the flags overload of Html.fromHtml, so older versions use the
            // single-argument form; both render the view count in bold blue followed by " views".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewHolder.viewsText.setText(Html.fromHtml("<b><font color='#303F9F'>" + item.getViewCount() + "</font></b> views", Html.FROM_HTML_MODE_COMPACT));
            } else {
                viewHolder.viewsText.setText(Html.fromHtml("<b><font color='#303F9F'>" + item.getViewCount() + "</font></b> views"));
            }

            // The lambda captures the position at bind time, which openVideo uses to index items.
            viewHolder.cardView.setOnClickListener(
                   view -> {
                        this.openVideo(position, view);
            });
        }
        else if (holder instanceof ContentViewHolder) {
            // Content rows have nothing to bind
        }
        else if (holder instanceof NativeAdViewHolder) {
            // Each bind builds a new AdLoader and requests a new ad, with any ad video starting
            // muted.
            NativeAdViewHolder nativeAdHolder = (NativeAdViewHolder)holder;
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            AdLoader adLoader = new AdLoader.Builder(this.context, this.context.getResources().getString(R.string.admob_app_id_native))
                    .forUnifiedNativeAd(ad -> {
                        this.bindNativeAdHolder(nativeAdHolder, ad);
                    })
                    .withNativeAdOptions(adOptions)
                    .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
        else {
            // Any holder not matched above is taken as a banner row, since onCreateViewHolder
            // makes only these four holder kinds.
            BannerViewHolder bannerViewHolder =(BannerViewHolder)holder;
            this.loadBannerAd(bannerViewHolder.bannerContainer, this.context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Every value getItemViewType returns has a case here, so the trailing null is reached
        // only for other view types.
        switch (viewType) {
            case TYPE_VIDEO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_related_videos, parent, false);

                return new VideoViewHolder(itemView);
            case TYPE_CONTENT:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contentlayout, parent, false);

                return new ContentViewHolder(itemView);
            case TYPE_NATIVE_AD:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unifiednativeads, parent, false);

                return new NativeAdViewHolder(itemView);
            case TYPE_BANNER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adviewlayoutitem, parent, false);

                return new BannerViewHolder(itemView);
        }

        return  null;
    }

    /**
     * Holds the LinearLayout that receives the shared banner view.
     */
    private class BannerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bannerContainer;
        BannerViewHolder(View itemView) {
            super(itemView);

            this.bannerContainer = (LinearLayout)itemView.findViewById(R.id.banner_container);
        }
    }

    private class ContentViewHolder extends RecyclerView.ViewHolder {
        ContentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView once at creation, so populateNativeAd
     * can reach them through the adView getters on every bind.
     */
    private class NativeAdViewHolder extends RecyclerView.ViewHolder {
        UnifiedNativeAdView adView;
        TextView placeholderText;

        NativeAdViewHolder(View itemView) {
            super(itemView);

            this.adView = (UnifiedNativeAdView)itemView.findViewById(R.id.ad_view);
            // The placeholder is looked up inside adView, so the layout must place it within
            // ad_view.
            this.placeholderText = (TextView) this.adView.findViewById(R.id.txtplaceholder);
            this.adView.setMediaView((MediaView) this.adView.findViewById(R.id.ad_media));
            this.adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            this.adView.setBodyView(adView.findViewById(R.id.ad_body));
            this.adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            this.adView.setIconView(adView.findViewById(R.id.ad_icon));
            this.adView.setPriceView(adView.findViewById(R.id.ad_price));
            this.adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            this.adView.setStoreView(adView.findViewById(R.id.ad_store));
            this.adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }
    }

    /**
     * Caches the video row's views; progressBar is hidden by the Glide listener once the thumbnail
     * load ends either way.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        ImageView thumbnail;
        public TextView nameText;
        public TextView categoryText;
        public TextView viewsText;
        CardView cardView;

        VideoViewHolder(View itemView) {
            super(itemView);

            this.thumbnail = (ImageView)itemView.findViewById(R.id.videoimage);
            this.cardView = (CardView)itemView.findViewById(R.id.card_view);
            this.progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);

            nameText =  (TextView)itemView.findViewById(R.id.txt_videoname);
            categoryText = (TextView)itemView.findViewById(R.id.txt_categoryname);
            viewsText = (TextView)itemView.findViewById(R.id.txt_viewscount);
        }
    }

}
