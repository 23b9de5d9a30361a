package com.app.comroads.comroads.ui.screens.library;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.bottomNavigation.BottomNavigationPresenter;
import com.app.comroads.comroads.ui.drawerAndDialogs.NavigationDrawerController;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryFragment;
import com.app.comroads.comroads.ui.screens.library.trips.TripsFragment;

import timber.log.Timber;

/**
 * The library screen: the recorded events (gallery) and the trips, as two tabs, with the drawer
 * and the bottom navigation. The gallery asks for storage permissions and the trips tab starts the
 * trip view for a result through this activity, so both answers arrive here.
 */
public class LibraryActivity extends AppCompatActivity {

    /** GalleryFragment asks for READ_EXTERNAL_STORAGE with this code before playing a video. */
    private static final int REQUEST_CODE_READ_STORAGE = 1733;
    /** GalleryFragment asks for WRITE_EXTERNAL_STORAGE with this code before a cloud download. */
    private static final int REQUEST_CODE_WRITE_STORAGE = 1741;
    /** TripViewActivity.start uses this code; RESULT_OK means an event was created from the trip. */
    private static final int REQUEST_CODE_TRIP_VIEW = 1339;

    private static final int GALLERY_TAB = 0;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private NavigationDrawerController drawerController;
    private BottomNavigationPresenter bottomNavController;

    /**
     * The bottom navigation view is the shared element, matched by the transition name in the
     * target layout.
     */
    public static void start(Activity activity, BottomNavigationView view) {
        Intent intent = new Intent(activity, LibraryActivity.class);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, view, activity.getString(R.string.transition_bottom_bar));
        activity.startActivity(intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        toolbar = findViewById(R.id.activity_library_toolbar);
        viewPager = findViewById(R.id.activity_library_viewpager);
        setupToolbar();
        setupDrawer();
        setupBottomNav();
        setupTabs();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_bottom_nav_library);
        }
    }

    private void setupDrawer() {
        drawerController = NavigationDrawerController.create((DrawerLayout) findViewById(R.id.activity_library_drawer))
                .setUpToggle(this, toolbar);
    }

    private void setupBottomNav() {
        bottomNavController = BottomNavigationPresenter.create(
                (BottomNavigationView) findViewById(R.id.activity_library_bottom_navigation), this::asHost);
    }

    private void setupTabs() {
        viewPager.setAdapter(new LibraryPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.activity_library_tablayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private FragmentActivity asHost() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        drawerController.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomNavController.syncSelectedItem();
    }

    @Override
    public void onBackPressed() {
        if (!drawerController.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        bottomNavController.dispose();
        super.onDestroy();
    }

    /**
     * The gallery drops the tap that asked for a permission, so a grant only lets the next tap
     * through; a refusal is logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_STORAGE || requestCode == REQUEST_CODE_WRITE_STORAGE) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Timber.d("Library storage permission %d granted: %b", requestCode, granted);
        }
    }

    /**
     * An event created on the trip view shows up in the gallery, so that tab is brought forward.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TRIP_VIEW && resultCode == RESULT_OK) {
            viewPager.setCurrentItem(GALLERY_TAB);
        }
    }

    /**
     * Tab 0 is the gallery and tab 1 the trips, each titled by its fragment.
     */
    static class LibraryPagerAdapter extends FragmentPagerAdapter {

        LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == GALLERY_TAB ? GalleryFragment.newInstance() : TripsFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == GALLERY_TAB ? GalleryFragment.TAB_TITLE : TripsFragment.tabTitle;
        }
    }
}
