/*
 * Routes each launch by two stored flags, checked in order: onboarding first, then login. A user
 * who has not finished onboarding therefore sees it even when logged in.
 */
package com.app.comroads.comroads.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;
import com.app.comroads.comroads.ui.screens.onBoarding.OnboardingWelcomeActivity;
import com.app.comroads.comroads.utils.Navigator;

import timber.log.Timber;

/**
 * Launcher. Sends a fresh install to onboarding, a logged-out user to login, and a logged-in user
 * to the main screen after starting the background work; then finishes.
 */
public class SplashScreenActivity extends AppCompatActivity {

    public static Intent createIntent() {
        return new Intent(AppController.getInstance(), SplashScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences preferences = AppPreferences.getInstance();
        if (!preferences.isOnboardingDone()) {
            Timber.d("Splash: onboarding not done");
            OnboardingWelcomeActivity.start(this);
        } else if (!preferences.isLoggedIn()) {
            Timber.d("Splash: logged out");
            LoginRegisterActivity.start(this);
        } else {
            Timber.d("Splash: logged in");
            // Background work is started only on this branch, never for the onboarding or login
            // routes.
            AppController.getInstance().startBackgroundWork();
            Navigator.openMain(this);
        }
        // Every branch finishes the splash, so pressing back on the next screen does not return to
        // it; the splash sets no layout of its own.
        finish();
    }
}
