/*
 * Plays one video and lets the user download it, share it, like it and browse related videos. The
 * video is either a local file handed over from a download list or a server item that carries
 * remote video and thumbnail URLs. onCreate resolves the URLs and sets up the player and views,
 * then registers a socket listener and asks for related videos; the JSON reply is parsed on the UI
 * thread into list items mixed with ad placeholders. The download button's tag and the
 * pendingAction field decide each click, and every state change ends in updateDownloadState, which
 * switches playback to the local file and runs any queued share. The static current field is set
 * in onResume when empty and cleared in onPause, and onDestroy unregisters the listener and resets
 * the download id so late callbacks do nothing.
 */
package com.telvidor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZUserAction;
import cn.jzvd.JzvdStd;

import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telvidor.util.FormatUtils;
import com.telvidor.util.PrefsHelper;
import com.tamil.statusvideo.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;
import tyrantgit.widget.HeartLayout;

public class RelatedVideo extends BaseActivity {
    private List<VideoItem> items;
    private RecyclerView recyclerView;

    /**
     * videoUrl starts as the remote or passed-in URL and is replaced by a "file:" URL once
     * updateDownloadState finds the local copy; fileName is the title without extension, and the
     * local copy is looked up as fileName + ".mp4".
     */
    private String videoUrl, fileName;
    private TextView lyricsText;
    private TextView downloadTimeText;

    private JzvdStd videoPlayer;
    /**
     * Stays null when the screen is opened from the download list, so every server-only path
     * (download, like, view count, history) checks it first.
     */
    private VideoItem videoData = null;

    private ProgressBar progressBar;
    public static RelatedVideo current;
    private InterstitialAd interstitialAd;
    private VideoDownloader downloader;
    private HeartLayout heartLayout;
    private Random random = new Random();
    private ImageView downloadButton, downloadImage;
    /**
     * isDownloaded is recomputed by each updateDownloadState call; isFromRelated picks "views" or
     * "popular" as the type in increaseVideoView.
     */
    private boolean canLike = true, isDownloaded = false, isFromRelated = true;
    private NumberProgressBar numberProgressBar;
    private File downloadedFile;
    /**
     * Starts at 0, is loaded from the cache for server videos, and is set to -1 in onDestroy; the
     * download callbacks treat -1 as "ignore".
     */
    private int downloadId = 0;
    /**
     * Only round-tripped through the instance state bundle under SEEK_POSITION_KEY.
     */
    private int seektime;
    /**
     * Empty means nothing is queued; otherwise it holds a target package name, "share" or
     * "download", and performShare switches on it. "download" matches no case there, so a plain
     * download shares nothing.
     */
    private String pendingAction = "";
    /**
     * Kept in a field so the same listener instance can be passed to off() in onDestroy.
     */
    private final Emitter.Listener relatedVideoListListener = args -> onVideoListCallback(args);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_video);

        String tempVideoUrl = "";
        // Two entry modes: "fromdownload" supplies a name, a URL and a File directly, and
        // otherwise a serialized VideoItem supplies everything.
        if (getIntent().getBooleanExtra("fromdownload", false)) {
            fileName = getIntent().getStringExtra("fname");
            // The first dot decides whether to strip, but the cut is at the last dot:
            // "song.final.mp4" becomes "song.final", while ".mp4" (dot at index 0) or a name
            // without a dot is kept whole.
            int index = fileName.indexOf(".");
            if (index > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            videoUrl = getIntent().getStringExtra("vurl");
            // In this mode the thumbnail is loaded from the video URL itself.
            tempVideoUrl = getIntent().getStringExtra("vurl");
            downloadedFile = (File) getIntent().getExtras().get("category");
        } else {
            isFromRelated = getIntent().getBooleanExtra("isFroma", false);
            videoData = (VideoItem) getIntent().getSerializableExtra("videodatalist");
            // An empty "new" URL falls back to StatusUtils.baseUrl joined with the relative path;
            // the thumbnail on the next line is chosen the same way.
            videoUrl = videoData.getVideoUrlNew().equals("") ? StatusUtils.baseUrl + videoData.getVideoUrl() : videoData.getVideoUrlNew();
            tempVideoUrl = videoData.getThumbnailNew().equals("") ? StatusUtils.baseUrl + videoData.getUrl() : videoData.getThumbnailNew();
            fileName = videoData.getName();
        }

        lyricsText = findViewById(R.id.lyrics1);
        progressBar = findViewById(R.id.progressBar);
        heartLayout = findViewById(R.id.heart_layout);
        downloadTimeText = findViewById(R.id.downloadtime);
        numberProgressBar = findViewById(R.id.number_progress_bar);

        ImageView imageViewWhatsapp = findViewById(R.id.img_whatspp);
        ImageView imageViewInstagram = findViewById(R.id.img_instagram);
        ImageView imageViewFacebook = findViewById(R.id.img_facebook);
        ImageView imageViewShare = findViewById(R.id.img_share);
        downloadImage = findViewById(R.id.downloadimage);

        lyricsText.setText(fileName);
        recyclerView = findViewById(R.id.recycler_view3);
        downloadButton = findViewById(R.id.img_download);
        ImageView likeImage = findViewById(R.id.hearticon);
        videoPlayer = findViewById(R.id.videoplayer);

        // Runs before updateDownloadState; if a local copy exists, that method calls loadThumbnail
        // again with the file URL.
        loadThumbnail(videoUrl, tempVideoUrl);
        JzvdStd.setJzUserAction(new UserActionStd());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The downloader and the cached id are only needed for server videos; startDownload relies
        // on videoData being set.
        if (videoData != null) {
            downloader = new VideoDownloader();
            // Looks up an id stored earlier for this video id, so a download started on a previous
            // visit can be tracked again.
            downloadId = StatusUtils.getCachedDownloadId(videoData.getId());
        }

        // Must follow the findViewById calls because it sets the button tag that the click
        // listener below reads.
        updateDownloadState();
        // Registered before the request is emitted so the reply cannot arrive before a listener
        // exists.
        loadRelatedVideos();

        JSONObject obj = new JSONObject();
        try {
            // Requests the first page (start 0) of videos related to the current title.
            obj.put("search_keyword", fileName);
            obj.put("start", 0);
            obj.put("device_id", StatusUtils.deviceId);

            if (TamilStatusApp.socket != null)
                TamilStatusApp.socket.emit("getRelatedVideoList", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag picks the action. updateDownloadState, updateProgress and the
                // show*State methods set it, and any other value is ignored. A local file has no
                // videoData to download again.
                if (downloadButton.getTag().equals("downloaded")) {
                    try {
                        Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(downloadedFile));
                        pdfOpenintent.setDataAndType(Uri.fromFile(downloadedFile), "video/mp4");
                        startActivity(pdfOpenintent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RelatedVideo.this, "There are no video player applications installed.", Toast.LENGTH_SHORT).show();
                    }
                } else if (downloadButton.getTag().equals("cancel")) {
                    cancelDownload();
                } else if (downloadButton.getTag().equals("Remain") && videoData != null) {
                    pendingAction = "download";
                    startDownload(videoUrl);
                }
            }
        });


        imageViewWhatsapp.setOnClickListener(v -> onWhatsappClick(v));
        imageViewFacebook.setOnClickListener(v -> onFacebookClick(v));
        imageViewInstagram.setOnClickListener(v -> onInstagramClick(v));
        imageViewShare.setOnClickListener(v -> onShareClick(v));
        likeImage.setOnClickListener(v -> likeVideo(v));

        // The ad is requested at the end of onCreate and shown only after a finished download or a
        // finished playback.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.intertialid));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
            }
        });

        // Allow sharing file:// URIs on API 24+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is found by reflection and invoked with a null receiver because it is
                // static; any failure is only printed and leaves the default policy in place.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The walkthrough is shown once: the flag is stored only when the target is dismissed, so
        // an unfinished walkthrough appears again next time.
        if (!PrefsHelper.getBoolean(RelatedVideo.this, "isDownloadT")) {
            // downloadImage is made visible so its drawable can serve as the highlight icon, then
            // hidden again on dismissal.
            downloadImage.setVisibility(View.VISIBLE);
            TapTargetView.showFor(this,
                    TapTarget.forView(downloadButton, "Download Video", "Click here to download this video")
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
                            .icon(downloadImage.getDrawable())
                            .targetRadius(50),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(TapTargetView targetView, boolean userInitiated) {
                            downloadImage.setVisibility(View.GONE);
                            PrefsHelper.putBoolean(RelatedVideo.this, "isDownloadT", true);
                            super.onTargetDismissed(targetView, userInitiated);
                        }
                    });
        }
        loadInterstitialAd();
    }
    /**
     * Same view state as updateProgress, but leaves the progress value and the remaining-time text
     * unchanged.
     */
    public void showCancelState() {
        downloadButton.setTag("cancel");
        downloadButton.setImageResource(R.drawable.cancel_download);
        numberProgressBar.setVisibility(View.VISIBLE);
        downloadTimeText.setVisibility(View.VISIBLE);
        lyricsText.setVisibility(View.INVISIBLE);
    }
    /**
     * Acts only when the downloader reports PAUSED for this id; tag "Remain" lets the next click
     * call startDownload again.
     */
    public void showPausedState() {
        if (downloadId != -1 && Status.PAUSED == PRDownloader.getStatus(downloadId)) {
            downloadButton.setTag("Remain");
            downloadButton.setImageResource(R.drawable.dow);
            numberProgressBar.setVisibility(View.GONE);
            downloadTimeText.setVisibility(View.GONE);
            lyricsText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * CANCELLED and UNKNOWN both return the button to the idle "Remain" state; the status is
     * queried once for each comparison.
     */
    public void showIdleState() {
        if (downloadId != -1 && (Status.CANCELLED == PRDownloader.getStatus(downloadId) || Status.UNKNOWN == PRDownloader.getStatus(downloadId))) {
            downloadButton.setTag("Remain");
            downloadButton.setImageResource(R.drawable.dow);
            numberProgressBar.setVisibility(View.GONE);
            downloadTimeText.setVisibility(View.GONE);
            lyricsText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The error itself is not inspected; updateDownloadState checks the disk, so without a
     * finished file the button returns to "Remain".
     */
    public void onDownloadError(com.downloader.Error error) {
        if (downloadId != -1) {
            Toast.makeText(getApplicationContext(), "Download In Error", Toast.LENGTH_SHORT).show();
            updateDownloadState();
        }
    }
    /**
     * Progress for other ids or for a download that is not RUNNING is dropped. The percentage is
     * computed in long before the int cast, e.g. 2,500,000 of 10,000,000 bytes gives 25.
     */
    public void onDownloadProgress(Progress progress) {
        if (Status.RUNNING == PRDownloader.getStatus(downloadId) && downloadId == progress.downloadId) {
            updateProgress((int) (progress.currentBytes * 100L / progress.totalBytes), FormatUtils.formatProgress(progress.currentBytes, progress.totalBytes));
        }
    }
    /**
     * updateDownloadState then finds the file, switches the player to it and runs any queued
     * share.
     */
    public void onDownloadCompleted() {
        if (downloadId != -1 && Status.COMPLETED == PRDownloader.getStatus(downloadId)) {
            Toast.makeText(getApplicationContext(), "Download Completed", Toast.LENGTH_SHORT).show();
            showInterstitialAd();
            updateDownloadState();
        }
    }

    /**
     * Skipped while this player is the one playing, so a refresh does not reset running playback.
     * Both listener methods return false, leaving Glide's default handling of the result and the
     * error in place.
     */
    private void loadThumbnail(String videoUrl, String thumbnailUrl) {
        if (!videoPlayer.isCurrentPlay()) {
            videoPlayer.setUp(videoUrl, fileName, JzvdStd.SCREEN_WINDOW_NORMAL);
            Glide.with(this)
                    .load(thumbnailUrl)
                    .apply(StatusUtils.createImageOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(videoPlayer.thumbImageView);
        }
    }
    public void onBackPressed() {
        // backPress returns true when the player handled the press itself (for example leaving
        // fullscreen), and then the screen stays open.
        if (!JzvdStd.backPress()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    protected void onDestroy() {
        // Clearing pendingAction stops a late completion from sharing, and -1 makes the error and
        // completion callbacks skip their work.
        pendingAction = "";
        downloadId = -1;
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("relatedVideoList", relatedVideoListListener);
        super.onDestroy();
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Clears current only in onPause, not in onDestroy, and stops every player instance.
     */
    protected void onPause() {
        super.onPause();
        if (current != null) {
            current = null;
        }
        JzvdStd.releaseAllVideos();
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        seektime = savedInstanceState.getInt("SEEK_POSITION_KEY");
        Log.d("RelatedVideo", "onRestoreInstanceState Position=" + seektime);
    }
    protected void onResume() {
        if (current == null) {
            current = this;
        }
        super.onResume();
    }
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SEEK_POSITION_KEY", seektime);
    }

    /**
     * Only two events do anything: the start click on a server video counts a view and records
     * history, and automatic completion shows the interstitial.
     */
    private class UserActionStd implements JZUserAction {
        @Override
        public void onEvent(int eventType, Object objects, int screen, Object... object) {
            switch (eventType) {
                case ON_CLICK_START_ICON:
                    if (videoData != null) {
                        increaseVideoView();
                        saveToHistory();

                    }
                    break;
                case ON_CLICK_START_ERROR:
                    break;
                case ON_CLICK_START_AUTO_COMPLETE:
                    break;
                case ON_CLICK_PAUSE:
                    break;
                case ON_CLICK_RESUME:
                    break;
                case ON_SEEK_POSITION:
                    break;
                case ON_AUTO_COMPLETE:
                    showInterstitialAd();
                    break;
                case ON_ENTER_FULLSCREEN:
                    break;
                case ON_QUIT_FULLSCREEN:
                    break;
                case ON_ENTER_TINYSCREEN:
                    break;
                case ON_QUIT_TINYSCREEN:
                    break;
                case ON_TOUCH_SCREEN_SEEK_VOLUME:
                    break;
                case ON_TOUCH_SCREEN_SEEK_POSITION:
                    break;
                default:
                    Log.i("USER_EVENT", "unknow");
                    break;
            }
        }
    }


    /**
     * The heart animation runs on every tap, but the like is sent only when canLike is set,
     * videoData exists and the socket is connected; action 1 is sent with the video and device
     * ids.
     */
    private void likeVideo(View v) {
        heartLayout.post(new Runnable() {
            @Override
            public void run() {
                startHeartAnimation();
            }
        });

        if (canLike) {
            if (videoData != null) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("action", 1);
                    obj.put("video_id", videoData.getId());
                    obj.put("device_id", StatusUtils.deviceId);

                    if (TamilStatusApp.socket != null)
                        TamilStatusApp.socket.emit("setLikeVideo", obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void startHeartAnimation() {
        heartLayout.addHeart(randomColor());
    }

    private int randomColor() {
        // nextInt(255) yields 0 to 254, so each channel stays below full intensity.
        return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
    }

    /**
     * A downloaded file is shared at once. Otherwise the download starts with the action queued
     * only when downloadId is -1; any other id, including the initial 0 or a cached id, shows the
     * wait toast instead.
     */
    private void requestAction(String packageAction) {
        if (isDownloaded) {
            pendingAction = packageAction;
            performShare();
        } else {
            if (downloadId == -1) {
                pendingAction = packageAction;
                startDownload(videoUrl);
            } else {
                Toast.makeText(getApplicationContext(), "Please wait downloading working...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The four share targets differ only in the key they queue: three package names and "share"
     * for the system chooser.
     */
    private void onWhatsappClick(View view) {
        requestAction("com.whatsapp");
    }

    private void onFacebookClick(View view) {
        requestAction("com.facebook.katana");
    }

    private void onInstagramClick(View view) {
        requestAction("com.instagram.android");
    }

    private void onShareClick(View view) {
        requestAction("share");
    }

    /**
     * Builds the path under the external video folder and accepts it only if its canonical form
     * stays inside that folder, so a name such as "../x" is rejected. On success it also sets
     * downloadedFile as a side effect.
     */
    private boolean checkDownloadedFile(String newFileName) {
        File folder = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder);
        File localfile = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder + newFileName);
        if (isInsideFolder(folder, localfile) && localfile.exists()) {
            downloadedFile = localfile;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Central refresh: it decides from the disk alone whether the video is downloaded and resets
     * the button tag, icon, progress views and title visibility to match.
     */
    public void updateDownloadState() {
        isDownloaded = checkDownloadedFile(fileName + ".mp4");
        if (isDownloaded) {
            downloadButton.setImageResource(R.drawable.downloaded_completed);
            downloadButton.setTag("downloaded");
            numberProgressBar.setVisibility(View.GONE);
            downloadTimeText.setVisibility(View.GONE);
            lyricsText.setVisibility(View.VISIBLE);
            assert downloadedFile != null;
            // Playback switches to the local copy; "file:" plus the absolute path gives e.g.
            // "file:/storage/.../name.mp4".
            videoUrl = "file:" + downloadedFile.getAbsolutePath();
            loadThumbnail(videoUrl, videoUrl);

            // Asks the media scanner to index the file so other apps can list it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(downloadedFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            // This is where a share queued before the download finished actually runs.
            if (!pendingAction.equals("")) {
                performShare();
            }
        } else {
            downloadButton.setTag("Remain");
            downloadButton.setImageResource(R.drawable.dow);
            numberProgressBar.setVisibility(View.GONE);
            downloadTimeText.setVisibility(View.GONE);
            lyricsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets tag "cancel" so the next click cancels the download, then shows the percentage and the
     * remaining-time text.
     */
    public void updateProgress(int progress, String timeremaining) {
        downloadButton.setTag("cancel");
        downloadButton.setImageResource(R.drawable.cancel_download);
        numberProgressBar.setVisibility(View.VISIBLE);
        downloadTimeText.setVisibility(View.VISIBLE);
        lyricsText.setVisibility(View.INVISIBLE);
        numberProgressBar.setProgress(progress);
        downloadTimeText.setText(timeremaining);
    }

    /**
     * Only asks the downloader to cancel; the button is not reset here, and exceptions are only
     * printed.
     */
    private void cancelDownload() {
        try {
            PRDownloader.cancel(downloadId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target name is checked with the same canonical containment test as checkDownloadedFile
     * before anything is requested.
     */
    private void startDownload(String path) {
        File dir = new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder);
        if (!dir.exists()) {
            dir.mkdir();
        }
        assert videoData != null;
        if (!isInsideFolder(dir, new File(dir, videoData.getName() + ".mp4"))) {
            Toast.makeText(getApplicationContext(), "Download In Error", Toast.LENGTH_SHORT).show();
            return;
        }
        downloader.startDownload(path, dir, videoData.getName() + ".mp4", videoData.getId());
        // downloadId is read again from the same cache that onCreate consults, keyed by the video
        // id.
        downloadId = StatusUtils.getCachedDownloadId(videoData.getId());
        // Switching to the cancel state right away lets the user cancel before the first progress
        // event arrives.
        updateProgress(0, FormatUtils.formatProgress(0L, 0L));
    }

    /**
     * The separator is appended so a sibling such as "/videos2/a.mp4" is not counted as inside
     * "/videos"; an IOException while resolving paths counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The three package cases send the same SEND intent restricted to one package and show a toast
     * when it cannot start. "share" opens a chooser whose text is a store link built from this
     * app's package name. Empty or "download" does nothing.
     */
    public void performShare() {
        Intent whatsappIntent;
        switch (pendingAction) {
            case "com.whatsapp":
                try {
                    whatsappIntent = new Intent("android.intent.action.SEND");
                    whatsappIntent.setType("video/3gp");
                    whatsappIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(downloadedFile));
                    whatsappIntent.setPackage("com.whatsapp");
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    Toast.makeText(RelatedVideo.this, "No App Found", Toast.LENGTH_LONG).show();
                }
                break;
            case "com.facebook.katana":
                try {
                    whatsappIntent = new Intent("android.intent.action.SEND");
                    whatsappIntent.setType("video/3gp");
                    whatsappIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(downloadedFile));
                    whatsappIntent.setPackage("com.facebook.katana");
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    Toast.makeText(RelatedVideo.this, "No App Found", Toast.LENGTH_LONG).show();
                }
                break;
            case "com.instagram.android":
                try {
                    whatsappIntent = new Intent("android.intent.action.SEND");
                    whatsappIntent.setType("video/3gp");
                    whatsappIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(downloadedFile));
                    whatsappIntent.setPackage("com.instagram.android");
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    Toast.makeText(RelatedVideo.this, "No App Found", Toast.LENGTH_LONG).show();
                }
                break;
            case "share":
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/3gp");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Video");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + downloadedFile.getPath()));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(shareIntent, "Email:"));
                break;
        }
    }

    /**
     * Copies only the id, the URLs and the name into a new item for the history; category and view
     * count are not copied.
     */
    private void saveToHistory() {
        VideoItem vidObj = new VideoItem();
        vidObj.setId(videoData.getId());
        vidObj.setThumbnailNew(videoData.getThumbnailNew());
        vidObj.setVideoUrlNew(videoData.getVideoUrlNew());
        vidObj.setVideoUrl(videoData.getVideoUrl());
        vidObj.setUrl(videoData.getUrl());
        vidObj.setName(videoData.getName());
        TamilStatusApp.helper.addToHistory(vidObj);
    }

    /**
     * The counter type follows isFromRelated, which is true when the screen was opened from a
     * related list through openVideo.
     */
    private void increaseVideoView() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("video_id", videoData.getId());
            obj.put("type", isFromRelated ? "views" : "popular");
            if (TamilStatusApp.socket != null)
                TamilStatusApp.socket.emit("setIncreaseVideoView", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * finish() comes first so the new screen replaces this one instead of stacking on it.
     */
    public void openVideo(VideoItem video) {
        Intent newIn = new Intent(getApplicationContext(), RelatedVideo.class);
        newIn.putExtra("videodatalist", video);
        newIn.putExtra("fromdownload", false);
        newIn.putExtra("isFroma", true);
        finish();
        startActivity(newIn);
    }

    private void loadRelatedVideos() {
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.on("relatedVideoList", relatedVideoListListener);
    }

    /**
     * Runs on the socket's thread; it accepts only one-argument replies, casts that argument to
     * JSONObject and skips the UI update once the activity is finishing.
     */
    private void onVideoListCallback(Object[] args) {
        if (args.length == 1) {
            JSONObject result = (JSONObject) args[0];
            if (!isFinishing()) {
                runOnUiThread(() -> onVideoListReceived(result));
            }
        }
    }

    private void onVideoListReceived(JSONObject result) {
        parseRelatedVideos(result.toString());
    }

    /**
     * Rebuilds the list from scratch: a "content" placeholder first, "bannerad" before the second
     * video and "native" before the sixth. Six results give content, v0, bannerad, v1, v2, v3, v4,
     * native, v5. A JSONException stops the parse and leaves the previous adapter in place.
     */
    public void parseRelatedVideos(String response) {
        try {
            VideoItem vObj;
            progressBar.setVisibility(View.GONE);
            items = new ArrayList<>();
            JSONObject jObj = new JSONObject(response);
            JSONArray arrVids = jObj.getJSONArray("ResultData");

            VideoItem adObj = new VideoItem();
            adObj.setName("content");
            items.add(adObj);

            for (int i = 0; i < arrVids.length(); i++) {
                JSONObject vidObj = arrVids.getJSONObject(i);
                vObj = new VideoItem();
                vObj.setId(vidObj.getString("video_id"));
                vObj.setName(vidObj.getString("video_title"));
                vObj.setUrl(vidObj.getString("video_thumb"));
                vObj.setVideoUrl(vidObj.getString("video_url"));
                vObj.setCategoryName(vidObj.getString("category_name"));
                // The shown count is the sum of the two counters, e.g. "120" and "30" give "150".
                int vv = Integer.parseInt(vidObj.getString("video_views")) + Integer.parseInt(vidObj.getString("video_popular_views"));
                vObj.setViewCount("" + vv);
                vObj.setThumbnailNew(vidObj.getString("video_thumb_new"));
                vObj.setVideoUrlNew(vidObj.getString("video_url_new"));

                if (i == 1) {
                    adObj = new VideoItem();
                    adObj.setName("bannerad");
                    items.add(adObj);
                }
                if (i == 5) {
                    adObj = new VideoItem();
                    adObj.setName("native");
                    items.add(adObj);
                }
                items.add(vObj);
            }
            populateAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateAdapter() {
        RelatedVideosAdapter adapter = new RelatedVideosAdapter(this, items, this);
        recyclerView.setAdapter(adapter);
    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only if loading finished; otherwise the call does nothing.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
