/*
 * Shows the status files in the shared TamilStatusApp.fileList as a swipeable full-screen pager
 * with a horizontal strip of round thumbnails, and lets the user save or share the file on screen.
 * Intent extras set the starting index, whether pages are videos (fragment pages) or images
 * (inflated views), and whether the download button shows. The pager's current item decides which
 * file is saved or shared. Page changes update the field position, which the thumbnail adapter
 * reads to size the current thumbnail, and tapping a thumbnail moves the pager. Video playback is
 * released on each page change and when the activity is destroyed.
 */
package com.telvidor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.telvidor.fragment.VideoPageFragment;
import com.tamil.statusvideo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ActivityImageDisplay extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView thumbnailList;
    private ViewPager viewPager;
    /**
     * Index of the page on screen. It starts from the position extra, the page-change listener
     * updates it, and onBindViewHolder compares each row against it.
     */
    private int position;
    /**
     * Row last drawn as current. selectPosition refreshes this row before overwriting it, so the
     * old thumbnail loses its size override.
     */
    private int selectedIndex = 0;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Set in onCreate from the selectedStatus extra, which defaults to true. It is unboxed
     * wherever it is tested.
     */
    private Boolean isVideo;
    /**
     * onClick sets this to a package name or to the word share. shareVideo and shareImage send
     * nothing for any other value, such as the empty starting value.
     */
    private String shareTarget = "";

    private void saveMedia(final View view) {
        try {
            // The folder is the external storage root plus StatusUtils.statusFolder. forceMkdir
            // creates it and any missing parents, and throws an IOException if it cannot; the
            // outer catch handles that.
            File hostFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + StatusUtils.statusFolder);
            FileUtils.forceMkdir(hostFile);
            // The source is the file at the pager's current index in the shared list.
            File targetFile = new File(TamilStatusApp.fileList.get(viewPager.getCurrentItem()).getAbsolutePath());
            if (this.isVideo) {
                // The millisecond prefix gives each save its own name, for example a clock reading
                // of 1234 gives 1234StatusVideo.mp4. Two saves in the same millisecond would share
                // a name.
                File destinationFile = new File(hostFile, System.currentTimeMillis() + "StatusVideo.mp4");
                // createNewFile runs only when the parent folder exists or could be made. If it
                // could not, the FileOutputStream below throws and the inner catch prints the
                // trace and returns without the success message.
                if (destinationFile.getParentFile() == null || destinationFile.getParentFile().exists() || destinationFile.getParentFile().mkdirs()) {
                    destinationFile.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(destinationFile);
                     FileInputStream inputStream = new FileInputStream(targetFile)) {
                    // Copies in 1024-byte chunks. read returns -1 at the end of the stream, and
                    // the <= 0 test stops the loop there.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                    outputStream.close();
                    // The media-scanner broadcast asks the system to index the new file so gallery
                    // apps list it.
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    mediaScanIntent.setData(Uri.fromFile(destinationFile));
                    ActivityImageDisplay.this.sendBroadcast(mediaScanIntent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // Same steps as the video branch, but with a .jpg name.
                File destinationFile = new File(hostFile, System.currentTimeMillis() + "StatusImage.jpg");
                if (destinationFile.getParentFile() == null || destinationFile.getParentFile().exists() || destinationFile.getParentFile().mkdirs()) {
                    destinationFile.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(destinationFile);
                     FileInputStream inputStream = new FileInputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                    outputStream.close();
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    mediaScanIntent.setData(Uri.fromFile(destinationFile));
                    ActivityImageDisplay.this.sendBroadcast(mediaScanIntent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Reached only when the copy in either branch has finished.
            Toast.makeText(ActivityImageDisplay.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Reached when forceMkdir or createNewFile throws. The trace is printed and no toast
            // is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three app icons and the generic share icon use this listener; the download icon
        // has its own lambda. The choice stays in shareTarget after the call.
        switch (v.getId()) {
            case R.id.img_instagram:
                shareTarget = "com.instagram.android";
                break;
            case R.id.img_whatspp:
                shareTarget = "com.whatsapp";
                break;
            case R.id.img_facebook:
                shareTarget = "com.facebook.katana";
                break;
            case R.id.img_share:
                shareTarget = "share";
                break;
        }
        // isVideo picks the helper, which decides whether the intent carries a video or an image
        // MIME type.
        if (isVideo){
            shareVideo(TamilStatusApp.fileList.get(viewPager.getCurrentItem()));
        } else {
            shareImage(TamilStatusApp.fileList.get(viewPager.getCurrentItem()));
        }
    }

    /**
     * Sends the file as a SEND intent with its file URI in the stream extra. For a package name,
     * setPackage limits delivery to that app. startActivity then throws ActivityNotFoundException
     * when the app is missing, and the catch turns that into the No App Found toast. For share, a
     * chooser lists every app that accepts the intent.
     */
    public void shareVideo(File file) {
        Intent intent;
        switch (shareTarget) {
            case "com.whatsapp":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("video/3gp");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.whatsapp");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.facebook.katana":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("video/3gp");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.facebook.katana");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.instagram.android":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("video/3gp");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "share":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("video/3gp");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    startActivity(Intent.createChooser(intent, "Share Video"));
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            // Any other target, including the empty string, sends nothing and shows no message.
            default:
                return;
        }
    }

    /**
     * Mirrors shareVideo case by case. Only the MIME type and the chooser title differ.
     */
    public void shareImage(File file) {
        Intent intent;
        switch (shareTarget) {
            case "com.whatsapp":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.whatsapp");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.facebook.katana":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.facebook.katana");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.instagram.android":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            case "share":
                try {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    startActivity(Intent.createChooser(intent, "Share Images"));
                    return;
                } catch (Exception e) {
                    Toast.makeText(ActivityImageDisplay.this, "No App Found", Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Views and intent extras are read before the adapters are built. Each adapter is set before
     * setCurrentItem, so the starting page exists when the pager moves to it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statusimagedisplay);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Allow sharing file:// URIs on API 24 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Reflection reaches a method outside the public SDK. If the call fails, the trace
                // is printed and setup continues.
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Defaults to false, so the download button stays hidden unless the caller asks for it.
        Boolean isdowaloadbutton = getIntent().getBooleanExtra("isdowaloadbutton", false);

        ImageView download = (ImageView) findViewById(R.id.img_download);
        ImageView whatspp = (ImageView) findViewById(R.id.img_whatspp);
        ImageView instagram = (ImageView) findViewById(R.id.img_instagram);
        ImageView facebook = (ImageView) findViewById(R.id.img_facebook);
        ImageView share = (ImageView) findViewById(R.id.img_share);

        if (!isdowaloadbutton) {
            download.setVisibility(View.GONE);
        }

        whatspp.setOnClickListener(this);
        instagram.setOnClickListener(this);

        download.setOnClickListener(view -> saveMedia(view));

        facebook.setOnClickListener(this);
        share.setOnClickListener(this);

        // position defaults to 0 when the extra is absent. selectedIndex starts equal to it, so
        // the first selectPosition refreshes the starting thumbnail.
        position = getIntent().getIntExtra("position", 0);
        selectedIndex = position;
        isVideo = getIntent().getBooleanExtra("selectedStatus", true);
        thumbnailList = (RecyclerView) findViewById(R.id.statusRecycleview);
        viewPager = (ViewPager) findViewById(R.id.vpstatus);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        
        thumbnailList.setLayoutManager(linearLayoutManager);

        // Without the shared list, no adapter is set on either the strip or the pager.
        if (TamilStatusApp.fileList != null) {
            thumbnailAdapter = new ThumbnailAdapter(TamilStatusApp.fileList, getApplicationContext());
            thumbnailList.setAdapter(thumbnailAdapter);
            // Brings the starting thumbnail into view in the strip.
            thumbnailList.scrollToPosition(position);

            if (isVideo){
                getSupportActionBar().setTitle("Status Videos");
                // Each video page is a fragment that receives its file path. An offscreen limit of
                // 1 keeps one neighbouring page on each side alive.
                VideoPagerAdapter videoAdapter = new VideoPagerAdapter(getSupportFragmentManager(),TamilStatusApp.fileList);
                viewPager.setAdapter(videoAdapter);
                viewPager.setOffscreenPageLimit(1);
            } else {
                getSupportActionBar().setTitle("Status Images");
                ImagePagerAdapter imageAdapter = new ImagePagerAdapter(getApplicationContext(),TamilStatusApp.fileList);
                viewPager.setAdapter(imageAdapter);
            }

            // The page-change listener is added after this call, so moving to the starting page
            // does not reach it.
            viewPager.setCurrentItem(position);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (isVideo){
                    // Stops any player still running on the page just left.
                    JzvdStd.releaseAllVideos();
                }
                // The field must be updated before selectPosition, because onBindViewHolder reads
                // it to decide which row gets the size override. The parameter shadows the field,
                // so the qualified name is needed.
                ActivityImageDisplay.this.position = position;
                thumbnailAdapter.selectPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases any video still playing so it does not outlive the screen, and clears the share
        // choice.
        JzvdStd.releaseAllVideos();
        shareTarget = "";
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws one circular thumbnail per file and keeps the strip in step with the pager. Tapping a
     * row moves the pager, and the pager's listener calls selectPosition back to move the
     * highlight.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * getItemViewType is not overridden, so every row has type 0. That matches this value, and
         * onCreateViewHolder always builds a ThumbnailViewHolder.
         */
        private final int viewType = 0;
        private Context context;
        private List<File> files;

        private ThumbnailAdapter(List<File> files, Context context) {
            this.context = context;
            this.files = files;
        }

        /**
         * Rebinds the previously current row and the new one so the highlight moves. For example,
         * going from 2 to 5 refreshes rows 2 and 5 and then stores 5. selectedIndex must change
         * only after the first notify, or the old row would not be refreshed.
         */
        private void selectPosition(int position) {
            notifyItemChanged(selectedIndex);
            notifyItemChanged(position);
            thumbnailList.scrollToPosition(position);
            selectedIndex = position;
        }

        private void showPageAt(int position, View view) {
            // The view argument is unused. If the page changes, the pager's listener updates the
            // highlight.
            viewPager.setCurrentItem(position);
        }

        @Override public int getItemCount() {
            return files.size();
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ThumbnailViewHolder) {
                ThumbnailViewHolder vh = (ThumbnailViewHolder) holder;
                File file = files.get(position);
                RequestBuilder<Drawable> draw;
                RequestListener<Drawable> listener;
                // Only the row at the activity's current position gets a size override from the
                // onezero dimension. The other rows are sized by Glide to their ImageView.
                if (ActivityImageDisplay.this.position == position) {
                    draw = Glide.with(context)
                            .load(file.getAbsolutePath())
                            .apply(RequestOptions.circleCropTransform().
                                    override((int) getResources().getDimension(R.dimen.onezero),
                                            (int) getResources().getDimension(R.dimen.onezero)));
                    // Every callback returns false, which lets Glide continue its normal handling
                    // of the target.
                    listener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    };
                } else {
                    draw = Glide.with(context)
                            .load(file.getAbsolutePath())
                            .apply(RequestOptions.circleCropTransform());
                    listener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    };
                }

                draw.listener(listener).into(vh.thumbnail);

                // The lambda captures this bind's index. Each rebind replaces the listener, so a
                // reused row view always points at its current file.
                vh.thumbnail.setOnClickListener(view -> showPageAt(position, view));
            }
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder = null;
            if (type == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statusimagesview, parent, false);
                holder = new ThumbnailViewHolder(view);
            }
            return holder;
        }

        class ThumbnailViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;

            ThumbnailViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.imstatus);
            }
        }
    }

    /**
     * Creates one VideoPageFragment per file and passes the file's absolute path under the
     * videourl argument key. FragmentPagerAdapter calls getItem only when the fragment manager
     * does not already hold the fragment for that position.
     */
    private class VideoPagerAdapter extends FragmentPagerAdapter {
        List<File> files;

        private VideoPagerAdapter(FragmentManager fm, List<File> files) {
            super(fm);
            this.files = files;
        }

        @Override public int getCount() {
            // A null or empty list gives zero pages.
            return files != null && files.size() > 0 ? files.size() : 0;
        }

        @Override public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("videourl", files.get(position).getAbsolutePath());
            VideoPageFragment fragment = new VideoPageFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    /**
     * Inflates one page view per file and loads the image into it with Glide. instantiateItem
     * returns the page view itself as the key. isViewFromObject therefore compares by identity,
     * and destroyItem removes the key directly. Both cast it to LinearLayout, so the page layout's
     * root must be one.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        Context context;
        List<File> files;
        LayoutInflater inflater;

        private ImagePagerAdapter(Context context, List<File> files) {
            this.context = context;
            this.files = files;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override public int getCount() {
            return files != null && files.size() > 0 ? files.size() : 0;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.pagerviewitem, container, false);
            ImageView displayImg = (ImageView) itemView.findViewById(R.id.imgstatusdisplay);
            File file = files.get(position);

            // Glide is bound to the application context, so this request follows the application's
            // lifecycle, not this activity's.
            Glide.with(getApplicationContext())
                    .load(file.getAbsolutePath())
                    .apply(StatusUtils.createImageOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(displayImg);

            // The adapter must add the view to the container itself before returning it.
            container.addView(itemView);
            return itemView;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == (LinearLayout) object;
        }
    }
}
