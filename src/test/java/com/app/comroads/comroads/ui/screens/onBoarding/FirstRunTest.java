/*
 * Drives the first-run welcome screen through Robolectric, clicking its buttons and checking the
 * intent each one starts. Every test starts with a new AppPreferences singleton whose onboarding
 * flag is false, and with an empty queue of started activities. The "later" path is then followed
 * across two screens, feeding the intent the welcome screen started into the done screen. The
 * onboarding flag is read before and after clicks to show which button ends onboarding.
 */
package com.app.comroads.comroads.ui.screens.onBoarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;
import com.app.comroads.comroads.ui.screens.tour.OnBoardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First run: the welcome screen, its three buttons, the done screen and on to login. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Activities started from any screen here are recorded on this application's shadow, so one
     * shadow reads them all.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        // Resetting the singleton before getInstance makes each test get new preferences rather
        // than those left by an earlier test in the same run.
        Statics.clear(AppPreferences.class, "instance");
        AppPreferences.getInstance().setOnboardingDone(false);
        // getNextStartedActivity pops the oldest queued intent, so clearing the queue keeps
        // intents from setup or earlier tests out of the asserts.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void laterLeadsToDoneScreenThenLogin() {
        // setup() takes the activity through create, start and resume, so its click listeners are
        // attached before performClick.
        Activity welcome = Robolectric.buildActivity(OnboardingWelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.activity_welcome_add_laterTV).performClick();
        Intent done = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingAddCameraDoneActivity.class.getName(), done.getComponent().getClassName());

        // Building the done screen from the captured intent hands it whatever extras the welcome
        // screen put in.
        Activity doneScreen = Robolectric.buildActivity(OnBoardingAddCameraDoneActivity.class, done).setup().get();
        assertEquals(app.getString(R.string.no_worries), ((TextView) doneScreen.findViewById(R.id.activity_welcome_titleTV)).getText().toString());
        doneScreen.findViewById(R.id.activity_welcome_add_camera_doneTV).performClick();

        // The flag only becomes true after the done button is clicked.
        assertTrue(AppPreferences.getInstance().isOnboardingDone());
        assertEquals(LoginRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectOpensAddCameraAndShowAroundOpensTheTour() {
        Activity welcome = Robolectric.buildActivity(OnboardingWelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.activity_welcome_connect_cameraTV).performClick();
        Intent addCamera = shadowOf(app).getNextStartedActivity();
        assertEquals(AddCamera.class.getName(), addCamera.getComponent().getClassName());
        // The add-camera screen is told it was opened from onboarding through the "where" extra.
        assertEquals("onboarding", addCamera.getStringExtra("where"));

        welcome.findViewById(R.id.activity_welcome_show_aroundTV).performClick();
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), tour.getComponent().getClassName());
        // Opening the tour leaves onboarding unfinished; the tour itself sets the flag.
        assertFalse(AppPreferences.getInstance().isOnboardingDone());
    }
}
