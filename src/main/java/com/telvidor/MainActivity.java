/*
 * Runs the main screen: a four-page pager kept in step with a bottom navigation bar, a search box
 * fed with suggestions over the shared socket, toolbar menu actions, and a staged back-button exit
 * with a one-time rating prompt. Each text change in the search box emits a request on the socket,
 * and the reply arrives on the socket's "videoName" event, is moved to the UI thread, and replaces
 * the suggestion list. Tapping a suggestion opens the search results screen with that title. Page
 * indexes 0 to 3 follow the order in setupViewPager, and both navigation switches and the back
 * handler depend on that order.
 */
package com.telvidor;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cleanup.AppResourceCleaner;
import com.crashlytics.android.Crashlytics;
import com.telvidor.fragment.CategoryFragment;
import com.telvidor.fragment.LibraryFragment;
import com.telvidor.fragment.PopularVideoFragment;
import com.telvidor.fragment.StatusFragment;
import com.telvidor.search.MaterialSearchView;
import com.tamil.statusvideo.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        SearchView.OnQueryTextListener {
    private MaterialSearchView searchView;

    // True until the first back press on the first page; the next one exits
    private boolean flag = true;
    private BottomNavigationView bottomNavigation;
    private ViewPager viewPager;

    /**
     * Titles from the latest socket reply, replaced whole on each reply; stays null until the
     * first reply arrives, and openSuggestion reads it by the clicked position.
     */
    private ArrayList<String> suggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Fabric.with(this, new Crashlytics());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Sad Video Status");
        setupViewPager(viewPager);
        // A limit of 4 is at least the three neighbours any of the four pages can have, so no page
        // fragment is torn down while switching tabs.
        viewPager.setOffscreenPageLimit(4);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Page and tab are selected here, before either listener below is attached, so the toolbar
        // keeps the title set above on first launch.
        viewPager.setCurrentItem(1);
        bottomNavigation.setSelectedItemId(R.id.action_latest);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Mirrors a swipe onto the bottom bar and toolbar title; each index must match the
            // fragment added at that position in setupViewPager.
            public void onPageSelected(int position) {
                if (position == 0) {
                    bottomNavigation.setSelectedItemId(R.id.action_category);
                    MainActivity.this.getSupportActionBar().setTitle("Category");
                } else if (position == 1) {
                    bottomNavigation.setSelectedItemId(R.id.action_latest);
                    MainActivity.this.getSupportActionBar().setTitle("Latest Videos");
                } else if (position == 2) {
                    bottomNavigation.setSelectedItemId(R.id.action_popular);
                    MainActivity.this.getSupportActionBar().setTitle("Popular Videos");
                } else if (position == 3) {
                    bottomNavigation.setSelectedItemId(R.id.action_download);
                    MainActivity.this.getSupportActionBar().setTitle("Library");
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            // Slides the bar back into view in case its layout behavior has moved it off screen,
            // so the selected tab stays visible.
            showBottomNav();
            switch (item.getItemId()) {
                case R.id.action_category:
                    viewPager.setCurrentItem(0);
                    MainActivity.this.getSupportActionBar().setTitle("Category");
                    break;
                case R.id.action_latest:
                    viewPager.setCurrentItem(1);
                    MainActivity.this.getSupportActionBar().setTitle("Latest Videos");
                    break;
                case R.id.action_popular:
                    viewPager.setCurrentItem(2);
                    MainActivity.this.getSupportActionBar().setTitle("Popular Videos");
                    break;
                case R.id.action_download:
                    viewPager.setCurrentItem(3);
                    MainActivity.this.getSupportActionBar().setTitle("Library");
                    break;
            }
            return true;
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
        // Attaches a custom behavior to the bar through its coordinator layout params; this needs
        // the bar to be a direct child of a CoordinatorLayout, or the cast fails.
        layoutParams.setBehavior(new BottomNavigationViewBehavior());
        searchView.setOnQueryTextListener(new MaterialSearchView.QueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke sends a fresh request, and the suggestion list updates only when
                // the matching socket reply comes back.
                searchVideos(newText);
                return false;
            }

        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
            }

        });
        searchView.setOnItemClickListener((parent, view, position, id) -> openSuggestion(parent, view, position, id));
        requestVideoNames();
    }

    private void requestVideoNames() {
        // Registers the reply listener only when the app-wide socket exists, so with no socket the
        // search box never gets suggestions.
        if (TamilStatusApp.socket != null) {
            TamilStatusApp.socket.on("videoName", args -> onVideoNamesReceived(args));
        }
    }

    private void onVideoNamesReceived(Object[] args) {
        // Socket callbacks run off the UI thread; a reply is used only when it carries exactly one
        // argument, which must be a JSONObject, and the view update is posted to the UI thread.
        if (args.length == 1) {
            JSONObject data = (JSONObject) args[0];
            runOnUiThread(() -> {
                applySuggestions(data);
            });
        }
    }

    private void applySuggestions(JSONObject data) {
        // Serialises the object and hands the string to the parser, which reads it back into a new
        // JSONObject.
        parseSuggestions(data.toString());
    }

    private void parseSuggestions(String response) {
        try {
            JSONObject jSONObject = new JSONObject(response);
            // Expects {"ResultData":[{"video_title":...}, ...]}; a missing key or title throws
            // JSONException, which is logged and leaves the old suggestions and view unchanged.
            JSONArray jSONArray = jSONObject.getJSONArray("ResultData");
            suggestions = new ArrayList<>();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject videoResponse = jSONArray.getJSONObject(i);
                suggestions.add(videoResponse.getString("video_title"));
            }
            searchView.setSuggestions(suggestions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openSuggestion(AdapterView<?> adapterView, View view1, int position, long id) {
        // The position check drops clicks past the end of the current list, which can happen when
        // a new reply shrinks it. The chosen title is passed under both bundle keys the results
        // screen reads.
        if (position < suggestions.size()) {
            Intent download = new Intent(getApplicationContext(), SearchVideoListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("category", suggestions.get(position));
            bundle.putString("category_name", suggestions.get(position));
            download.putExtras(bundle);
            startActivity(download);
        }
    }


    private void searchVideos(String videoTitle) {
        if (TamilStatusApp.socket != null) {
            // Sends {"search_keyword": text} on the socket; nothing is sent when the socket is
            // null.
            JSONObject sendData = new JSONObject();
            try {
                sendData.put("search_keyword", videoTitle);
                TamilStatusApp.socket.emit("getVideoName", sendData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void showBottomNav() {
        bottomNavigation.animate().translationY(0).setDuration(200);
    }

    public void hideBottomNav() {
        // Moves the bar down by its own height so it slides fully below the screen over 200 ms;
        // showBottomNav reverses this with a translation of 0.
        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).setDuration(200);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Hands the toolbar search item to the search view so that item opens and closes it.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the shared socket and releases app resources before the superclass teardown.
        TamilStatusApp.disconnectSocket();
        AppResourceCleaner.release();
        super.onDestroy();
    }

    public void setupViewPager(ViewPager viewPager) {
        // Pages are added in index order 0 to 3, and the navigation switches, the page listener
        // and the back handler all use these indexes.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CategoryFragment(), "CATEGORY");
        adapter.addFragment(new StatusFragment(), "LATEST");
        adapter.addFragment(new PopularVideoFragment(), "POPULAR");
        adapter.addFragment(new LibraryFragment(), "LIBRARY");
        viewPager.setAdapter(adapter);
    }



    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false from both callbacks leaves the query unhandled here; search input is
        // handled by the listener set on the search view in onCreate.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Holds two parallel lists, filled together by addFragment, so fragment and title at the same
     * index belong to the same page.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        private SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list, so titles has the same length only when
            // every page is added through addFragment.
            return fragments.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:
                // Search needs no action here because the search view owns that menu item; the
                // break falls through to return true, marking the item as handled.
                break;
            case R.id.action_share:
                shareApp();
                break;
            case R.id.action_review:
                openStoreListing();
                return true;
            case R.id.action_request:
                sendFeedbackEmail();
                break;
            case R.id.action_privacy:
                break;
            case R.id.action_more:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample+Publisher&c=apps")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), "Activity not found", Toast.LENGTH_SHORT).show();
                }
                // Returns true even when no app can open the link, since the failure is already
                // shown as a toast.
                return true;
            default:
                // Items not listed above go to the superclass, which decides whether they are
                // consumed.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void sendFeedbackEmail() {
        try {
            Intent Email = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the share targets to apps that handle email, and the
            // chooser lets the user pick one.
            Email.setType("message/rfc822");
            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
            Email.putExtra(Intent.EXTRA_SUBJECT, "Tamil Status Video");
            Email.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(Email, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // If the search view is expanded, close it instead of closing the app
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (flag) {
            // From any other page, the first back press returns to page 0 without arming the exit.
            // For example, from page 2 the first press goes to page 0, the second shows the rating
            // dialog or snackbar, and the third finishes the activity.
            if (viewPager.getCurrentItem() != 0) {
                MainActivity.this.getSupportActionBar().setTitle("Latest Videos");
                viewPager.setCurrentItem(0);
            } else {
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                // An empty value means the user has never chosen Rate or No in the dialog, so the
                // rating prompt is shown instead of the exit hint.
                String s = pref.getString("isRate", "");
                switch (s) {
                    case "":
                        showRateDialog();
                        break;
                    default:
                        StatusUtils.showSnackbar(this, "Press again to exit.");
                        break;
                }
                // After this, the next back press that finds the search closed finishes the
                // activity.
                flag = false;
            }
        } else
            finish();
    }

    private void showRateDialog() {
        // One editor, from this activity's private preferences, is shared by the rate and decline
        // handlers, and each of them applies its own write.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Rate This app");
        alert.setMessage("Hii, take a minutes to rate this app and help support to improve more features. ;)");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "RATE NOW", (dialog, which) -> acceptRate(editor, dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "NO, THANKS", (dialog, which) -> declineRate(editor, dialog, which));
        // "Remind me later" exits without saving an answer, so the dialog appears again on the
        // next exit.
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "REMIND ME LATER", (dialog, which) -> exitApp(dialog, which));
        alert.show();
    }

    private void acceptRate(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Saving a non-empty answer stops onBackPressed from showing the dialog again; apply
        // writes it to disk in the background.
        editor.putString("isRate", "Y");
        editor.apply();
        openStoreListing();
    }

    private void declineRate(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        dialog.dismiss();
        editor.putString("isRate", "N");
        editor.apply();
        // Declining also exits, since the dialog only appears on the press that would otherwise
        // arm the exit.
        finish();
    }

    private void exitApp(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void shareApp() {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, "Hey guys look at this awesome Tamil Status video , Please download and review it.==> https://play.google.com/store/apps/details?id=" + getPackageName());
            i.setType("text/plain");
            // Starts the send intent directly, without a chooser; if nothing handles it, a toast
            // is shown.
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "Activity not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void openStoreListing() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market scheme first; if no app handles it, the catch opens the
            // same listing as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
