/*
 * Runs the brand-specific power-saving and Wi-Fi tutorial screens under Robolectric, with
 * Build.MANUFACTURER overwritten to choose the brand. The "is_onboarding" extra picks between two
 * flows: during onboarding "later" moves on to the next tutorial and then the done screen. Opened
 * from the app, the same button is labelled continue and closes the screen. Steps are counted as
 * children of the shared step container, which both tutorial screens use. A brand the tutorial
 * does not list never shows steps and goes straight to the done screen.
 */
package com.app.comroads.comroads.ui.screens.settingsTutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.onBoarding.OnBoardingAddCameraDoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The power-saving and Wi-Fi tutorials for the phone brands they list, with next and later. */
@RunWith(RobolectricTestRunner.class)
public class PowerTutorialsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        // Only the preferences singleton is reset here; each test sets its own manufacturer before
        // building a screen.
        Statics.clear(AppPreferences.class, "instance");
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void xiaomiOnboardingShowsPowerThenWifiStepsThenDone() {
        // MANUFACTURER is a static final field, so it is overwritten by reflection;
        // needsPowerSettings reads it when called.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        assertTrue(PowerSettingsActivity.needsPowerSettings());
        Activity power = Robolectric.buildActivity(PowerSettingsActivity.class, tutorial(PowerSettingsActivity.class, true)).setup().get();
        // One child besides the steps, and as many steps as the shorter of the text and image
        // arrays; with 5 texts and 4 images the container would hold 5 children.
        assertEquals(1 + Math.min(app.getResources().getStringArray(R.array.xiomi_string).length,
                app.getResources().obtainTypedArray(R.array.xiomi_en).length()), stepsShown(power));

        power.findViewById(R.id.activity_power_settings_steps_nextTV).performClick();
        // Next opens the system settings for a result, and from then on needsPowerSettings reports
        // false.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(power).getNextStartedActivityForResult().intent.getAction());
        assertFalse(PowerSettingsActivity.needsPowerSettings());
        power.findViewById(R.id.activity_power_settings_steps_laterTV).performClick();
        Intent wifiIntent = shadowOf(power).getNextStartedActivity();
        assertEquals(WifiConnctivity.class.getName(), wifiIntent.getComponent().getClassName());

        // The Wi-Fi screen is built from the intent the power screen started, so it gets the same
        // onboarding extra.
        Activity wifi = Robolectric.buildActivity(WifiConnctivity.class, wifiIntent).setup().get();
        assertEquals(app.getString(R.string.connectivity_setting_header), text(wifi, R.id.setting_headerTV));
        assertTrue(stepsShown(wifi) > 1);
        assertTrue(WifiConnctivity.needsWifiSetup());
        // During onboarding the button keeps the "later" label, unlike the continue label in the
        // next test.
        assertEquals(app.getString(R.string.activity_power_settings_steps_later), text(wifi, R.id.activity_power_settings_steps_laterTV));
        wifi.findViewById(R.id.activity_power_settings_steps_laterTV).performClick();
        Intent done = shadowOf(wifi).getNextStartedActivity();
        assertEquals(OnBoardingAddCameraDoneActivity.class.getName(), done.getComponent().getClassName());
        // The done screen is told a camera was added.
        assertTrue(done.getBooleanExtra("did_add_camera", false));
    }

    @Test
    public void fromTheAppASamsungUserSeesStepsAndContinueCloses() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        // false stands for opening the tutorial from the app rather than from onboarding.
        Activity power = Robolectric.buildActivity(PowerSettingsActivity.class, tutorial(PowerSettingsActivity.class, false)).setup().get();
        assertTrue(stepsShown(power) > 1);
        assertEquals(app.getString(R.string.activity_power_settings_video_play_continue), text(power, R.id.activity_power_settings_steps_laterTV));

        power.findViewById(R.id.activity_power_settings_steps_laterTV).performClick();
        // Outside onboarding, the button finishes the screen instead of starting another.
        assertTrue(power.isFinishing());
    }

    @Test
    public void anUnlistedBrandSkipsStraightToTheDoneScreen() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        assertFalse(PowerSettingsActivity.needsPowerSettings());
        Activity power = Robolectric.buildActivity(PowerSettingsActivity.class, tutorial(PowerSettingsActivity.class, true)).setup().get();
        // setup alone is enough: an unlisted brand forwards to the done screen at once.
        assertEquals(OnBoardingAddCameraDoneActivity.class.getName(), shadowOf(power).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent tutorial(Class<?> screen, boolean onboarding) {
        // Each screen reads the "is_onboarding" extra to choose its flow.
        return new Intent(app, screen).putExtra("is_onboarding", onboarding);
    }

    private static int stepsShown(Activity screen) {
        // Counts every child of the step container, including any that is not a step.
        return ((ViewGroup) screen.findViewById(R.id.activity_power_settings_steps_containerLL)).getChildCount();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
