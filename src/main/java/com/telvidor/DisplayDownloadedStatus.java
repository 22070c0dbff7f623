/*
 * Shows downloaded statuses in two tabs, images and videos. Each tab is a fragment held by a small
 * pager adapter whose page titles label the tabs.
 */
package com.telvidor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telvidor.fragment.DownloadedImageFragment;
import com.telvidor.fragment.VideosFragment;
import com.tamil.statusvideo.R;

import java.util.ArrayList;
import java.util.List;

public class DisplayDownloadedStatus extends AppCompatActivity {
    /**
     * The order of these calls sets the tab order: index 0 is IMAGES and index 1 is VIDEOS.
     */
    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new DownloadedImageFragment(), "IMAGES");
        pagerAdapter.addFragment(new VideosFragment(), "VIDEOS");
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablayoutdisplaystatus);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Status Downloaded");
        ViewPager viewPager = (ViewPager) findViewById(R.id.vdownloaded);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabsdownloaded);
        // The tabs are linked before setupPager sets the adapter. The tab labels come from the
        // adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        setupPager(viewPager);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fragments and titles are parallel lists. addFragment appends to both at once, so the same
     * index gives a page and its title.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override public int getCount() {
            return fragments.size();
        }

        @Override public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
