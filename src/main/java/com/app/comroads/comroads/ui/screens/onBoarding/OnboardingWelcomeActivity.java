/*
 * First onboarding screen, opened on a cleared task, that records the start of onboarding and
 * offers three paths. The user can connect a camera through AddCamera's onboarding flow, skip to
 * the done screen marked as no camera added, or open the tour. Each camera choice records its own
 * analytics event before navigating.
 */
package com.app.comroads.comroads.ui.screens.onBoarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.utils.Analytics;

public class OnboardingWelcomeActivity extends AppCompatActivity {


    /**
     * CLEAR_TASK with NEW_TASK makes this the only activity in the task.
     */
    public static void start(Activity parent) {
        Intent intent = new Intent(parent, OnboardingWelcomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Analytics.getInstance().trackOnboardingStarted();

        TextView connectCam = (TextView) findViewById(R.id.activity_welcome_connect_cameraTV);
        TextView showAround = (TextView) findViewById(R.id.activity_welcome_show_aroundTV);
        TextView addLater = (TextView) findViewById(R.id.activity_welcome_add_laterTV);

        connectCam.setOnClickListener(this::onConnectCameraClicked);
        addLater.setOnClickListener(this::onAddLaterClicked);
        // The tour starts with a plain intent, so this screen stays below it and back returns
        // here.
        showAround.setOnClickListener(v -> startActivity(new Intent(this, com.app.comroads.comroads.ui.screens.tour.OnBoardingActivity.class)));
    }

    private void onConnectCameraClicked(View view) {
        Analytics.getInstance().trackOnboardingCameraAddStart();
        AddCamera.startOnboarding(this);
    }

    private void onAddLaterClicked(View view) {
        Analytics.getInstance().trackOnboardingCameraAddSkip();
        OnBoardingAddCameraDoneActivity.startWithCameraNotAdded(this);
    }

}
