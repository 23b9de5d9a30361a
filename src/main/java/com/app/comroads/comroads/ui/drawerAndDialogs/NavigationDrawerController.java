/*
 * Wires a navigation drawer's menu to screen launches and to confirmation dialogs for shutting
 * down and logging out. The constructor attaches it as the drawer menu's listener, shows the power
 * optimization entry only for four device makers, and gives any confirmation dialog restored with
 * the activity its action again. setUpToggle optionally adds the toolbar toggle, which
 * onConfigurationChanged then feeds. The drawer layout and toggle are held weakly and the host
 * activity comes from the layout's context, so each call first checks they still exist.
 */
package com.app.comroads.comroads.ui.drawerAndDialogs;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.screens.AboutActivity;
import com.app.comroads.comroads.ui.screens.SettingsActivity;
import com.app.comroads.comroads.ui.screens.browseCamera.BrowseCameraActivity;
import com.app.comroads.comroads.ui.screens.settingsTutorial.PowerSettingsActivity;
import com.app.comroads.comroads.utils.AppShutdown;

import java.lang.ref.WeakReference;

public class NavigationDrawerController implements NavigationView.OnNavigationItemSelectedListener {

    public static NavigationDrawerController create(DrawerLayout drawerLayout) {
        return new NavigationDrawerController(drawerLayout);
    }

    private WeakReference<DrawerLayout> drawerLayout;
    /**
     * Starts as an empty reference so onConfigurationChanged does nothing until setUpToggle runs;
     * the toggle stays reachable because the drawer layout holds it as a listener.
     */
    private WeakReference<ActionBarDrawerToggle> drawerToggle;

    private NavigationDrawerController(DrawerLayout drawerLayout) {
        this.drawerLayout = new WeakReference<>(drawerLayout);
        NavigationView navigationView = (NavigationView) drawerLayout.findViewById(R.id.nav_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        drawerToggle = new WeakReference<>(null);

        // Compares the lowercased manufacturer name, so "Samsung" becomes "samsung" and shows the
        // entry; any other maker hides it.
        navigationView.getMenu().findItem(R.id.nav_drawer_power_optimization).setVisible(
                Build.MANUFACTURER.toLowerCase().equals("xiaomi") ||
                        Build.MANUFACTURER.toLowerCase().equals("huawei") ||
                        Build.MANUFACTURER.toLowerCase().equals("samsung") ||
                        Build.MANUFACTURER.toLowerCase().equals("oneplus")
        );

        // A confirmation dialog the recreated screen brought back gets its action again.
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            // These tags must equal the ones each dialog's show uses, or a restored dialog is
            // missed and its positive button only dismisses.
            ConfirmShutDownDialog shutDown = (ConfirmShutDownDialog) activity.getSupportFragmentManager().findFragmentByTag("ConfirmAppShutDownDialog");
            if (shutDown != null) {
                shutDown.setListener((dialog, which) -> onShutDownConfirmed(activity, dialog, which));
            }
            ConfirmLogoutDialog logout = (ConfirmLogoutDialog) activity.getSupportFragmentManager().findFragmentByTag("ConfirmLogoutDialog");
            if (logout != null) {
                logout.setListener((dialog, which) -> onLogoutConfirmed(activity, dialog, which));
            }
        }
    }

    /**
     * Returns this so it can be chained onto create; syncState after adding the listener makes the
     * toggle icon match whether the drawer is already open.
     */
    public NavigationDrawerController setUpToggle(AppCompatActivity activity, Toolbar toolbar) {
        DrawerLayout drawerLayout = this.drawerLayout.get();
        if (drawerLayout != null) {
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                    activity,
                    drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            );
            this.drawerToggle = new WeakReference<>(drawerToggle);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
        return this;
    }

    /**
     * Has to be forwarded from the activity so the toggle can update for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle.get() != null) {
            drawerToggle.get().onConfigurationChanged(newConfig);
        }
    }

    /**
     * Returns true when the back press was used to close an open drawer, telling the caller to
     * skip its own back handling.
     */
    public boolean handleBackPressed() {
        return closeDrawer();
    }

    private boolean closeDrawer() {
        DrawerLayout drawerLayout = this.drawerLayout.get();
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The browse, about, settings and power entries close the drawer before starting their
        // screen, while shut down and logout leave it open behind their dialog. An unmatched id or
        // a missing activity returns false.
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            switch (item.getItemId()) {
                case R.id.nav_drawer_browse_camera: {
                    closeDrawer();
                    BrowseCameraActivity.start(activity);
                    return true;
                }
                case R.id.nav_drawer_about: {
                    closeDrawer();
                    AboutActivity.start(activity);
                    return true;
                }
                case R.id.nav_drawer_settings: {
                    closeDrawer();
                    SettingsActivity.start(activity);
                    return true;
                }
                case R.id.nav_drawer_shut_down: {
                    showShutDownConfirm(activity);
                    return true;
                }
                case R.id.nav_drawer_logout: {
                    showLogoutConfirm(activity);
                    return true;
                }
                case R.id.nav_drawer_power_optimization: {
                    closeDrawer();
                    PowerSettingsActivity.start(activity, false);
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private FragmentActivity getHostActivity() {
        DrawerLayout drawerLayout = this.drawerLayout.get();
        if (drawerLayout != null) {
            // Null when the layout is gone or its context is not itself a FragmentActivity, as
            // with a wrapped context; callers then do nothing.
            if (drawerLayout.getContext() instanceof FragmentActivity) {
                return (FragmentActivity) drawerLayout.getContext();
            }
        }
        return null;
    }

    private void showShutDownConfirm(@NonNull FragmentActivity activity) {
        ConfirmShutDownDialog.show(activity.getSupportFragmentManager(), (dialog, which) -> onShutDownConfirmed(activity, dialog, which));
    }

    /**
     * Static so the dialog listener lambdas capture only the activity and not this controller.
     */
    private static void onShutDownConfirmed(@NonNull FragmentActivity activity, DialogInterface dialog, int which) {
        timber.log.Timber.d("Shut down app pressed");
        AppShutdown.shutdownFromActivity(activity);
    }

    private void showLogoutConfirm(@NonNull FragmentActivity activity) {
        ConfirmLogoutDialog.show(activity.getSupportFragmentManager(), (dialog, which) -> onLogoutConfirmed(activity, dialog, which));
    }

    private static void onLogoutConfirmed(@NonNull FragmentActivity activity, DialogInterface dialog, int which) {
        timber.log.Timber.d("Logout pressed");
        AppShutdown.restartAppToSplash();
        activity.finish();
    }

}
