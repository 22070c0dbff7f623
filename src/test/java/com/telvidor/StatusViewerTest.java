/*
 * Drives the saved-statuses screen and the full-screen viewer through Robolectric, using real
 * files written under external storage. Helpers build JPEG and MP4 files with chosen modification
 * times, find a fragment's list and its bound rows, and register share targets in the shadow
 * package manager. The screens and the tests share the static TamilStatusApp.fileList. The listing
 * screen sets it when a row is tapped and the viewer pages through it, so the viewer tests set it
 * directly. cleanUp resets it and deletes the folders the tests wrote.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tamil.statusvideo.R;
import com.telvidor.fragment.DownloadedImageFragment;
import com.telvidor.fragment.VideosFragment;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class StatusViewerTest {
    /**
     * The folder that the listing screen scans and into which the viewer's save button copies. The
     * first test writes its inputs here and the second counts the copies here.
     */
    private final File statusDir = new File(Environment.getExternalStorageDirectory() + StatusUtils.statusFolder);

    @After
    public void cleanUp() throws Exception {
        // Removes what the tests wrote under external storage. The static fileList is cleared too,
        // so no list carries over into the next test.
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory() + StatusUtils.videoFolder));
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "viewer-src"));
        TamilStatusApp.fileList = null;
    }

    /** A real JPEG (a compressed noisy Bitmap, well over 1 KB) with the given modification time. */
    static File jpg(File dir, String name, long modified) throws Exception {
        // mkdirs does nothing when the folder already exists, so the helper can be called
        // repeatedly for one folder.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Seeding with the name's hash makes each name give the same pixels on every run. The
        // noise keeps quality-100 JPEG compression from shrinking the 64x64 image below the 1 KB
        // asserted below. The 100-byte tiny.jpg in the first test is the contrasting case that the
        // screen leaves out.
        Random random = new Random(name.hashCode());
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(file.length() >= 1024);
        // Set after the write, because writing would refresh the time. The first test relies on
        // these times for its newest-first order.
        file.setLastModified(modified);
        return file;
    }

    /** 2 KB of bytes under a video name. */
    static File mp4(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The bytes are all zero, so the file is not playable; the tests depend only on its name,
        // size and time.
        FileUtils.writeByteArrayToFile(file, new byte[2048]);
        file.setLastModified(modified);
        return file;
    }

    static void idle() {
        // Runs every task already queued on the paused main looper, such as posts made after a tab
        // switch or page change, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView fragmentList(DisplayDownloadedStatus activity, Class<?> type) {
        // Returns the list of the first attached fragment of the given type, whose view must
        // already exist. A missing fragment fails the test with the type in the message.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment.getView().findViewById(R.id.mRecycleview);
        throw new AssertionError(type + " not shown");
    }

    static View row(RecyclerView list, int position) {
        // The holder stays null until the list has bound that position, so the assertion gives a
        // clear failure instead of a NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        return holder.itemView;
    }

    @Test
    public void savedStatusesListNewestFirstAndOpenTheViewer() throws Exception {
        // The video's time (1.5e9) falls between the two images. The images tab should show only
        // new.jpg then old.jpg, and the videos tab only clip.mp4.
        File older = jpg(statusDir, "old.jpg", 1_000_000_000L);
        File newer = jpg(statusDir, "new.jpg", 2_000_000_000L);
        FileUtils.writeByteArrayToFile(new File(statusDir, "tiny.jpg"), new byte[100]);
        File video = mp4(statusDir, "clip.mp4", 1_500_000_000L);

        // setup runs create, start and resume, so the tabs and the first fragment exist when they
        // are checked.
        DisplayDownloadedStatus activity = Robolectric.buildActivity(DisplayDownloadedStatus.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabsdownloaded);
        assertEquals("IMAGES", tabs.getTabAt(0).getText().toString());
        assertEquals("VIDEOS", tabs.getTabAt(1).getText().toString());

        RecyclerView images = fragmentList(activity, DownloadedImageFragment.class);
        // Two rows, not three, because tiny.jpg is left out; waitFor keeps draining the looper
        // while the scan's result arrives.
        TestSupport.waitFor(() -> images.getAdapter() != null && images.getChildCount() == 2);
        // Rows are newest first, so row 1 is old.jpg. The click starts the viewer with that index
        // and publishes the shown list.
        row(images, 1).findViewById(R.id.ivImage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImageDisplay.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
        assertFalse(intent.getBooleanExtra("selectedStatus", true));
        assertFalse(intent.getBooleanExtra("isdowaloadbutton", true));
        // After the tap, fileList holds exactly the image rows in display order, which is what the
        // viewer indexes with the position extra.
        assertEquals(Arrays.asList(newer, older), TamilStatusApp.fileList);

        // Selecting the tab creates the videos fragment through the looper, so idle runs before
        // the fragment is looked up.
        tabs.getTabAt(1).select();
        idle();
        RecyclerView videos = fragmentList(activity, VideosFragment.class);
        TestSupport.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() == 1);
        row(videos, 0).findViewById(R.id.ivImage).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("position", -1));
        // selectedStatus is true for the videos list, against false for the images above.
        assertTrue(intent.getBooleanExtra("selectedStatus", false));
        assertEquals(Arrays.asList(video), TamilStatusApp.fileList);

        // The viewer opened from here has no save button.
        ActivityImageDisplay viewer = Robolectric.buildActivity(ActivityImageDisplay.class, intent).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.img_download).getVisibility());

        // Leaving before the folder scan ends: its late result is dropped.
        List<Runnable> scans = new ArrayList<>();
        // From here on, AsyncTask work is added to this list instead of being run. This holds back
        // the scan of the activity built next until after that activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        Robolectric.buildActivity(DisplayDownloadedStatus.class).setup().pause().stop().destroy();
        // The held scans and their posted results run only after destroy; the test passes if
        // nothing throws.
        scans.forEach(Runnable::run);
        idle();
    }

    @Test
    public void viewerPagesInStepWithStripSavesAndShares() throws Exception {
        // A source folder apart from statusDir makes a save show up as the only file in statusDir.
        File source = new File(Environment.getExternalStorageDirectory(), "viewer-src");
        List<File> files = new ArrayList<>();
        // The times run from 1e9+0 to 1e9+7 ms. The files go straight into fileList, so the
        // viewer's order is the list order, s0 to s7.
        for (int i = 0; i < 8; i++)
            files.add(jpg(source, "s" + i + ".jpg", 1_000_000_000L + i));
        TamilStatusApp.fileList = files;
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no registered activity resolves
        // throws. The share below therefore succeeds only because installSharer registered a
        // receiver.
        shadowOf(app).checkActivities(true);
        installSharer("com.whatsapp");

        Intent start = new Intent(app, ActivityImageDisplay.class)
                .putExtra("position", 1).putExtra("selectedStatus", false).putExtra("isdowaloadbutton", true);
        ActivityImageDisplay activity = Robolectric.buildActivity(ActivityImageDisplay.class, start).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpstatus);
        RecyclerView strip = activity.findViewById(R.id.statusRecycleview);
        // The pager and the strip finish their first layout in posted tasks, so idle runs before
        // the current item is read.
        idle();
        assertEquals(1, pager.getCurrentItem());

        // Tapping strip item 2 moves the pager to page 2; moving the pager later moves the strip,
        // so the two stay in step both ways.
        row(strip, 2).findViewById(R.id.imstatus).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(7);
        idle();
        // Moving the pager to the last page scrolls the strip until item 7 is its last visible
        // one.
        assertEquals(7, ((LinearLayoutManager) strip.getLayoutManager()).findLastVisibleItemPosition());

        View download = activity.findViewById(R.id.img_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals("Saved Successfully.", ShadowToast.getTextOfLatestToast());
        // statusDir holds nothing before the save, so exactly one file means one copy was made.
        File[] saved = statusDir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("StatusImage.jpg"));
        // The copy has the same bytes as the current page's source, s7.jpg, not the page the
        // viewer opened on.
        assertTrue(FileUtils.contentEquals(files.get(7), saved[0]));

        // com.whatsapp is the only registered target, and the sent intent names it as its package.
        activity.findViewById(R.id.img_whatspp).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getType().startsWith("image/"));
        // The stream is a file URI of the current page's file.
        assertEquals(Uri.fromFile(files.get(7)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // a status gone from its folder is not reported as saved
        files.get(6).delete();
        pager.setCurrentItem(6);
        idle();
        download.performClick();
        // shownToastCount counts every toast in the test, so a count still at 1 means the click
        // after the delete showed no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void videoSharesToEachAppOrChooserAndSaysWhenMissing() throws Exception {
        File source = new File(Environment.getExternalStorageDirectory(), "viewer-src");
        // Position 1 in this list is b.mp4.
        TamilStatusApp.fileList = Arrays.asList(mp4(source, "a.mp4", 1L), mp4(source, "b.mp4", 2L));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        // Only Instagram is registered, so the Facebook button below has nothing to resolve.
        installSharer("com.instagram.android");

        Intent start = new Intent(app, ActivityImageDisplay.class).putExtra("position", 1)
                .putExtra("selectedStatus", true).putExtra("isdowaloadbutton", true);
        ActivityImageDisplay activity = Robolectric.buildActivity(ActivityImageDisplay.class, start).setup().get();
        idle();
        // selectedStatus true gives the viewer its videos title.
        assertEquals("Status Videos", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.img_instagram).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        assertTrue(sent.getType().startsWith("video/"));
        // The shared stream is the file at the opened position, b.mp4.
        assertEquals(Uri.fromFile(TamilStatusApp.fileList.get(1)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.img_facebook).performClick();
        // With no app for that package, the screen shows a toast and starts nothing, so
        // checkActivities never gets to throw.
        assertEquals("No App Found", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Checking is turned off so the chooser start is recorded whatever would resolve it.
        shadowOf(app).checkActivities(false);
        activity.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertTrue(inner.getType().startsWith("video/"));
    }

    /** An app that takes shared images and videos, as it would be installed on a phone. */
    private static void installSharer(String packageName) {
        // Registers the package, one activity in it and a filter on that activity; an implicit
        // intent resolves there only with all three in place.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // startActivity resolves implicit intents as if they carried CATEGORY_DEFAULT, so a filter
        // without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The literal types are well formed, so the checked exception becomes a test failure
            // instead of being declared.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
