/*
 * Walks the three-slide onboarding tour, checking that next, done and skip act only when each
 * slide's permission is in place. Overlay permission comes from ShadowSettings, runtime
 * permissions from the application shadow, and results are delivered by hand through receiveResult
 * and onRequestPermissionsResult. Dialogs are posted to the main looper, so the looper is idled
 * before and after their buttons are clicked. Where the tour ends is decided by the stored
 * session: none leads to login, a stored user id leads to the feed. Those later screens may start
 * asynchronously, so tests poll with await.
 */
package com.app.comroads.comroads.ui.screens.tour;

import static com.app.comroads.comroads.testing.Statics.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The tour: overlay, permissions and power slides, each holding the user until its permission is given. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results are matched to these permissions by index, so GRANTED and DENIED keep the same order
     * and length.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, one for each of the four
     * permissions.
     */
    private static final int[] GRANTED = {0, 0, 0, 0};
    private static final int[] DENIED = {-1, -1, -1, -1};

    @Before
    public void freshInstall() {
        Statics.clear(AppPreferences.class, "instance");
        AppPreferences.getInstance().setOnboardingDone(false);
        // With no user session the finished tour is expected to lead to login.
        AppPreferences.getInstance().clearUserSession();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void eachSlideHoldsTheUserUntilItsPermissionIsGiven() throws Exception {
        // Without the overlay permission, next on the first slide asks for it instead of moving
        // on.
        ShadowSettings.setCanDrawOverlays(false);
        ResolveInfo battery = new ResolveInfo();
        battery.activityInfo = new ActivityInfo();
        battery.activityInfo.packageName = "com.android.settings";
        battery.activityInfo.name = "BatterySettings";
        // Registers an activity for the battery-optimisation settings intent so the package
        // manager resolves it in this test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), battery);
        OnBoardingActivity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.appintro_view_pager)).getAdapter().getCount());
        GradientDrawable selectedDot = (GradientDrawable) ((ViewGroup) tour.findViewById(R.id.appintro_indicator)).getChildAt(0).getBackground();
        // The first indicator dot carries the selected colour.
        assertEquals(ContextCompat.getColor(app, R.color.half_comroads_blue), selectedDot.getColor().getDefaultColor());

        // overlay slide: next asks for the overlay permission; granting it moves on
        tour.findViewById(R.id.appintro_next).performClick();
        // peek leaves the request queued and gives the exact intent that receiveResult needs to
        // match.
        Intent overlayRequest = shadowOf(tour).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayRequest.getAction());
        assertEquals(0, slide(tour));
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is switched on before the result arrives; -1 is Activity.RESULT_OK, and
        // only then does the pager move to slide 1.
        shadowOf(tour).receiveResult(overlayRequest, -1, null);
        assertEquals(1, slide(tour));

        // permissions slide: next asks for the missing permissions; granting them moves on
        tour.findViewById(R.id.appintro_next).performClick();
        assertEquals(1, slide(tour));
        // The permissions request uses request code 1337, and the same code is used when
        // delivering the results below.
        assertEquals(1337, shadowOf(tour).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Granting in the shadow first means a later check of the permissions sees them, matching
        // the GRANTED results passed in.
        tour.onRequestPermissionsResult(1337, PERMISSIONS, GRANTED);
        assertEquals(2, slide(tour));

        // Cleared so the next popped intent comes from the power slide alone.
        shadowOf(app).clearNextStartedActivities();
        // power slide: done first offers the battery settings, then ends onboarding
        tour.findViewById(R.id.appintro_done).performClick();
        // The dialog is posted to the main looper and only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(tour).getNextStartedActivity().getAction());
        // The first press of done only offers the battery settings; onboarding stays open.
        assertFalse(AppPreferences.getInstance().isOnboardingDone());
        tour.findViewById(R.id.appintro_done).performClick();
        assertTrue(AppPreferences.getInstance().isOnboardingDone());
        // isNext pops intents, so await keeps polling until the login screen is the next one
        // started.
        assertTrue(await(() -> isNext(LoginRegisterActivity.class)));
    }

    @Test
    public void permanentlyDeniedPermissionsOfferTheAppSettingsWithoutClosingTheApp() {
        ShadowSettings.setCanDrawOverlays(true);
        OnBoardingActivity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        tour.findViewById(R.id.appintro_next).performClick();
        // With the overlay already allowed, the first next moves to slide 1 and the second asks
        // for the permissions.
        tour.findViewById(R.id.appintro_next).performClick();
        tour.onRequestPermissionsResult(1337, PERMISSIONS, DENIED);

        // After a denial, next shows a dialog instead of asking again.
        tour.findViewById(R.id.appintro_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        shadowOf(app).clearNextStartedActivities();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The button starts only the app settings screen and nothing else, and the tour stays
        // open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(tour.isFinishing());
    }

    @Test
    public void skipWithPermissionsGivenEndsOnboardingAndOpensTheMainScreenForAUser() throws Exception {
        Backend.start();
        // A stored user id makes the finished tour open the feed instead of login.
        AppPreferences.getInstance().setUserId(5);
        ShadowSettings.setCanDrawOverlays(true);
        // With every permission given, skip is not held back by any slide.
        shadowOf(app).grantPermissions(PERMISSIONS);
        OnBoardingActivity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();

        tour.findViewById(R.id.appintro_skip).performClick();

        assertTrue(AppPreferences.getInstance().isOnboardingDone());
        assertTrue(await(() -> isNext(FeedActivity.class)));
    }

    private static int slide(OnBoardingActivity tour) {
        return ((ViewPager) tour.findViewById(R.id.appintro_view_pager)).getCurrentItem();
    }

    /**
     * Consumes the next started intent; false when none is queued, so await keeps polling.
     */
    private boolean isNext(Class<?> activity) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && activity.getName().equals(next.getComponent().getClassName());
    }
}
