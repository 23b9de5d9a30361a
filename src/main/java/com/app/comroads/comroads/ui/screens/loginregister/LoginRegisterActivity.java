/*
 * Hosts a two-tab pager with the register and login fragments under a toolbar, and shows a
 * progress bar and a lock screen while the shared repository reports loading. onCreate fills the
 * titles array first, because both the pager adapter and the page-selection tracking index into it
 * by position. Each selected page is sent to Analytics as a screen name. All Rx subscriptions sit
 * in one CompositeDisposable that is disposed in onDestroy.
 */
package com.app.comroads.comroads.ui.screens.loginregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginFragment;
import com.app.comroads.comroads.ui.screens.loginregister.register.RegisterFragment;
import com.app.comroads.comroads.utils.Analytics;

public class LoginRegisterActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private View lockScreen;
    private String[] titles;

    /**
     * Holds the page-selection and loading subscriptions so that onDestroy can end both with one
     * call.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginRegisterActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so this screen becomes the
        // only activity in it and back does not return to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        // The array order sets the tab order: register is position 0 and login is position 1. It
        // must be filled before setupViewPager, because the adapter and trackPage both read it.
        titles = new String[]{RegisterFragment.TITLE, LoginFragment.TAB_TITLE};

        setupToolbar();
        setupViewPager();
        subscribeLoading();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_login_register_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_login_register);
        }
    }

    private void setupViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_login_register_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_login_register_tablayout);

        LoginRegisterPagerAdapter pagerAdapter = new LoginRegisterPagerAdapter(getSupportFragmentManager(), titles);

        viewPager.setAdapter(pagerAdapter);
        // RxBinding's pageSelections emits the current page as soon as it is subscribed, so the
        // first tab is tracked at startup as well as on every later swipe.
        disposables.add(com.jakewharton.rxbinding2.support.v4.view.RxViewPager.pageSelections(viewPager)
                .subscribe((Integer position) -> trackPage(position)));
        // The tab labels come from the adapter's getPageTitle, so tab text and tracked screen
        // names are the same strings.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void trackPage(Integer position) {
        // The position indexes the same array the adapter uses. For example, position 1 reports
        // LoginFragment.TAB_TITLE.
        Analytics.getInstance().trackScreen(titles[position]);
    }

    private void subscribeLoading() {
        progressBar = (ProgressBar) findViewById(R.id.activity_login_register_progress);
        lockScreen = findViewById(R.id.activity_login_register_lockscreen);
        // The work runs on io and the values are observed on the main thread, because setLoading
        // touches views. The repository's BehaviorProcessor replays its last value, so a newly
        // created activity starts from the current loading state.
        disposables.add(LoginRegisterRepository.getInstance().observeLoading()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Boolean isLoading) -> setLoading(isLoading)));
    }

    /**
     * Both views follow the same flag. GONE, rather than INVISIBLE, means they take no layout
     * space when idle.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        lockScreen.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks each fragment by comparing its title with the fragments' title constants, not by
     * position. Reordering the titles array therefore reorders the tabs without changing this
     * class.
     */
    static class LoginRegisterPagerAdapter extends FragmentPagerAdapter {

        String[] titles;

        LoginRegisterPagerAdapter(FragmentManager fm, String... titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            String title = titles[position];
            if (title.equals(LoginFragment.TAB_TITLE)) {
                return LoginFragment.newInstance();
            } else if (title.equals(RegisterFragment.TITLE)) {
                return RegisterFragment.newInstance();
            }
            // A title that matches neither constant throws as soon as the pager asks for that
            // page.
            throw new RuntimeException("Can't find fragment for title " + title);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }


}
