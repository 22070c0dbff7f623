/*
 * Robolectric tests of the WhatsApp status strip on MainActivity's StatusFragment page. The strip
 * is fed from image and video files that the tests place in the WhatsApp ".Statuses" folder on
 * external storage. Each test installs a fake WhatsApp package, sets
 * TamilStatusApp.permissionGranted and connects to the stub server before building the activity.
 * The strip then lists images or videos, depending on the radio buttons, and opens them in
 * ActivityImageDisplay. The tests also cover the first-run TapTargetView hint, which is saved
 * under "isStatusT", and check that the hint, the lists and search all survive a rotation.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.tamil.statusvideo.R;
import com.telvidor.fragment.StatusFragment;
import com.telvidor.stub.StatusServer;
import com.telvidor.util.PrefsHelper;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StatusStripTest {
    /**
     * This is the folder the strip scans, and cleanUp deletes the whole WhatsApp tree under it
     * after each test.
     */
    private final File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");

    @After
    public void cleanUp() throws Exception {
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "WhatsApp"));
        // Resets the static app state that the tests set directly or that a tap on the strip fills
        // in.
        TamilStatusApp.permissionGranted = false;
        TamilStatusApp.fileList = null;
    }

    /**
     * Registers a package named com.whatsapp, which is what makes the page show its status
     * section.
     */
    private static void installWhatsApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns the view of the first StatusFragment the fragment manager holds, and fails the test
     * if there is none.
     */
    private static View latestPage(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof StatusFragment)
                return fragment.getView();
        throw new AssertionError("Latest page not shown");
    }

    /**
     * Scans only the direct children of the decor view, because that is where TapTargetView adds
     * itself, and returns null when no hint is shown.
     */
    private static TapTargetView hint(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView)
                return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    @Test
    public void whatsAppStatusesStripOpensViewerAndSavedStatuses() throws Exception {
        File a = StatusViewerTest.jpg(statuses, "a.jpg", 1_000_000_000L);
        File b = StatusViewerTest.jpg(statuses, "b.jpeg", 2_000_000_000L);
        File clip = StatusViewerTest.mp4(statuses, "c.mp4", 3_000_000_000L);
        // A text file among the media, to show that files which are neither images nor videos are
        // left out.
        FileUtils.writeStringToFile(new File(statuses, "note.txt"), "x", "UTF-8");
        installWhatsApp();
        TamilStatusApp.permissionGranted = true;
        TestSupport.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = latestPage(activity);
        RecyclerView strip = page.findViewById(R.id.statusRecycleview);
        assertEquals(View.VISIBLE, page.findViewById(R.id.statuswhasatpp).getVisibility());
        // In image mode the strip shows only a.jpg and b.jpeg, so two rows; c.mp4 and note.txt are
        // not listed.
        TestSupport.waitFor(() -> strip.getAdapter() != null && strip.getChildCount() == 2);

        // First-run hint over the download icon, gone for good once dismissed.
        TapTargetView hint = hint(activity);
        assertTrue(hint != null);
        hint.dismiss(false);
        TestSupport.waitFor(() -> hint(activity) == null);
        // Dismissing the hint stores "isStatusT", so the fresh activity built on the next line
        // shows no hint.
        assertTrue(PrefsHelper.getBoolean(activity, "isStatusT"));
        assertEquals(null, hint(Robolectric.buildActivity(MainActivity.class).setup().get()));

        StatusViewerTest.row(strip, 0).findViewById(R.id.imstatus).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImageDisplay.class.getName(), intent.getComponent().getClassName());
        // An image row opens the viewer with selectedStatus false and a download button, and
        // TamilStatusApp.fileList then holds both images in any order.
        assertFalse(intent.getBooleanExtra("selectedStatus", true));
        assertTrue(intent.getBooleanExtra("isdowaloadbutton", false));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(TamilStatusApp.fileList));

        page.findViewById(R.id.radio_video).performClick();
        // Video mode narrows the strip to c.mp4 alone, so the viewer is opened with selectedStatus
        // true and a one-item file list.
        TestSupport.waitFor(() -> strip.getAdapter().getItemCount() == 1 && strip.getChildCount() == 1);
        StatusViewerTest.row(strip, 0).findViewById(R.id.imstatus).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("selectedStatus", false));
        assertEquals(Arrays.asList(clip), TamilStatusApp.fileList);

        // Refresh rescans: a new video shows up.
        StatusViewerTest.mp4(statuses, "d.mp4", 4_000_000_000L);
        page.findViewById(R.id.imgreferesh).performClick();
        TestSupport.waitFor(() -> strip.getAdapter().getItemCount() == 2);

        // The checkbox toggles the strip container between gone and visible on each click.
        page.findViewById(R.id.checkstatusbarhideshow).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.rlrecyclerstatus).getVisibility());
        page.findViewById(R.id.checkstatusbarhideshow).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlrecyclerstatus).getVisibility());

        // The download icon opens the screen of saved statuses.
        page.findViewById(R.id.imgdowload).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayDownloadedStatus.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void emptyStatusFolderSaysSoAndNoWhatsAppHidesTheStrip() throws Exception {
        // An existing but empty folder gives the "no images" text in image mode and the "no video"
        // text in video mode.
        statuses.mkdirs();
        installWhatsApp();
        TamilStatusApp.permissionGranted = true;
        TestSupport.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = latestPage(activity);
        TextView message = page.findViewById(R.id.video_messgae);
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No Status Images Available", message.getText().toString());
        page.findViewById(R.id.radio_video).performClick();
        TestSupport.waitFor(() -> "No Status Video Available".equals(message.getText().toString()));

        // Once the package is removed, a new MainActivity hides the whole status section.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.whatsapp");
        page = latestPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.GONE, page.findViewById(R.id.statuswhasatpp).getVisibility());
    }

    @Test
    public void turningTheMainScreenUnderTheHintKeepsListsAndSearch() throws Exception {
        statuses.mkdirs();
        installWhatsApp();
        TamilStatusApp.permissionGranted = true;
        StatusServer server = TestSupport.connect();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(hint(activity) != null);
        RecyclerView latest = latestPage(activity).findViewById(R.id.mRecycleview);
        // Waits until the latest list holds 12 items from the first reply.
        TestSupport.waitFor(() -> latest.getAdapter() != null && latest.getAdapter().getItemCount() == 12);

        RuntimeEnvironment.setQualifiers("+land");
        // The same activity instance survives the change to landscape, and the hint over it can
        // still be dismissed and saved.
        controller.configurationChange();
        assertSame(activity, controller.get());
        hint(activity).dismiss(false);
        TestSupport.waitFor(() -> hint(activity) == null);
        assertTrue(PrefsHelper.getBoolean(activity, "isStatusT"));

        // Scrolling to the last item after rotation loads the next page, giving 22 items, so
        // paging still works in the turned screen.
        latest.scrollToPosition(11);
        TestSupport.waitFor(() -> latest.getAdapter().getItemCount() == 22);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("love");
        ListView suggestions = activity.findViewById(R.id.suggestion_list);
        TestSupport.waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        // The suggestion request sends the typed text unchanged as search_keyword.
        assertEquals("love", server.lastRequest("getVideoName").get("search_keyword"));
    }
}
