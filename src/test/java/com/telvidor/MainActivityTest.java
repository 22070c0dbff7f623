/*
 * Drives MainActivity's four-page ViewPager and its bottom navigation together, checking the
 * toolbar titles, the back behaviour and the rating dialog on exit.
 */
package com.telvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.tamil.statusvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pagesNavigationTitlesBackAndRateDialog() throws Exception {
        TestSupport.connect();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals(4, pager.getAdapter().getCount());
        // The main screen opens on page 1, not 0.
        assertEquals(1, pager.getCurrentItem());

        // Selecting a nav item moves the pager, and moving the pager to 3 selects the matching
        // item, so the two stay in step both ways.
        nav.setSelectedItemId(R.id.action_popular);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Popular Videos", activity.getSupportActionBar().getTitle());
        pager.setCurrentItem(3);
        assertEquals(R.id.action_download, nav.getSelectedItemId());
        assertEquals("Library", activity.getSupportActionBar().getTitle());

        // Back from page 3 goes to page 0, not to page 2, the one shown before.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Category", activity.getSupportActionBar().getTitle());

        // Back on page 0 shows the rating dialog instead of leaving at once.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The negative button stores isRate as N in the activity's private preferences (mode 0)
        // and finishes the activity.
        assertEquals("N", activity.getPreferences(0).getString("isRate", ""));
        assertTrue(activity.isFinishing());
    }
}
