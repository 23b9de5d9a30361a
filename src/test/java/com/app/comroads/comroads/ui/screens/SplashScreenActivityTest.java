/*
 * Checks where SplashScreenActivity sends the user for three AppPreferences states: not onboarded,
 * onboarded without a session, and signed in with user id 12. Each test resets the preferences
 * singleton and sets the state. launch() then builds the splash and reports the class of the first
 * activity it started.
 */
package com.app.comroads.comroads.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.OverLayService;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;
import com.app.comroads.comroads.ui.screens.onBoarding.OnboardingWelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's three routes, from the state AppPreferences holds. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Starts from any activity are recorded on this application's shadow, which launch() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences preferences;

    @Before
    public void freshPreferences() {
        Statics.clear(AppPreferences.class, "instance");
        preferences = AppPreferences.getInstance();
    }

    @Test
    public void freshInstallOpensOnboarding() {
        preferences.setOnboardingDone(false);
        preferences.clearUserSession();

        assertEquals(OnboardingWelcomeActivity.class.getName(), launch());
    }

    @Test
    public void onboardedLoggedOutUserOpensLogin() {
        preferences.setOnboardingDone(true);
        preferences.clearUserSession();

        assertEquals(LoginRegisterActivity.class.getName(), launch());
    }

    @Test
    public void loggedInUserStartsBackgroundWorkAndOpensMain() {
        preferences.setOnboardingDone(true);
        preferences.setUserId(12);

        assertEquals(FeedActivity.class.getName(), launch());
        // startedServices counts binds as starts, so a bound OverLayService also satisfies this.
        assertTrue(Statics.startedServices(app).contains(OverLayService.class.getName()));
    }

    private String launch() {
        // Drops starts queued by earlier code so the next read belongs to this launch.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // No looper idle runs in between, so the start must happen during setup().
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
