/*
 * Builds FeedActivity for a signed-in user and drives its NavigationView drawer. tap() runs a menu
 * item's action and pops the intent it started, so each item is checked against the screen it
 * opens. The About screen is also built so its version text can be read. The shut-down tests
 * answer the confirmation dialog through ShadowDialog.getLatestDialog(), idling the main looper
 * after each step so the dialog shows and its click is handled. One of these tests recreates the
 * activity while the dialog is up.
 */
package com.app.comroads.comroads.ui.drawerAndDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.AboutActivity;
import com.app.comroads.comroads.ui.screens.SettingsActivity;
import com.app.comroads.comroads.ui.screens.browseCamera.BrowseCameraActivity;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.settingsTutorial.PowerSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's drawer: its screens, and shutting down after confirming. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Activity main;
    private NavigationView drawer;

    @Before
    public void signedInOnTheMainScreen() {
        // Set before the activity is built; the first test expects the power-optimization item to
        // be visible with this manufacturer.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OnePlus");
        // Cleared so the next getInstance() builds preferences for this test's app before user id
        // 3 is stored.
        Statics.clear(AppPreferences.class, "instance");
        Backend.start();
        AppPreferences.getInstance().setUserId(3);
        main = Robolectric.buildActivity(FeedActivity.class).setup().get();
        drawer = main.findViewById(R.id.nav_drawer);
    }

    @Test
    public void itemsOpenTheirScreens() {
        assertTrue(drawer.getMenu().findItem(R.id.nav_drawer_power_optimization).isVisible());
        assertEquals(BrowseCameraActivity.class.getName(), tap(R.id.nav_drawer_browse_camera).getComponent().getClassName());
        Intent about = tap(R.id.nav_drawer_about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.activity_about_versionTV);
        assertEquals("Version 1.0", version.getText().toString());
        assertEquals(SettingsActivity.class.getName(), tap(R.id.nav_drawer_settings).getComponent().getClassName());
        Intent power = tap(R.id.nav_drawer_power_optimization);
        assertEquals(PowerSettingsActivity.class.getName(), power.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(power.getBooleanExtra("is_onboarding", true));
    }

    @Test
    public void shutDownOnlyAfterConfirming() {
        // performIdentifierAction runs the item as a tap would; the dialog only shows once the
        // looper idles.
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_shut_down, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining must leave the screen running, while confirming below must finish it.
        assertFalse(main.isFinishing());

        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_shut_down, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void shutDownConfirmedAfterTheScreenWasRecreated() {
        // recreate() needs the controller, so this test builds its own screen rather than using
        // main.
        org.robolectric.android.controller.ActivityController<FeedActivity> screen = Robolectric.buildActivity(FeedActivity.class).setup();
        ((NavigationView) screen.get().findViewById(R.id.nav_drawer)).getMenu().performIdentifierAction(R.id.nav_drawer_shut_down, 0);
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, get() returns the new instance, so this checks that confirming the
        // dialog found after recreation finishes the recreated screen.
        assertTrue(screen.get().isFinishing());
    }

    private Intent tap(int item) {
        drawer.getMenu().performIdentifierAction(item, 0);
        // Only the next started intent is read, so an item that starts nothing yields null here.
        return shadowOf(main).getNextStartedActivity();
    }
}
