/*
 * Shows a connectivity settings tutorial with the same layout and row building as the power
 * settings screen, but with fixed text and image arrays for one manufacturer. needsWifiSetup gates
 * it. Next stores the connectivity flag and opens the system settings, and Later finishes
 * onboarding or closes the screen, depending on the is_onboarding extra.
 */
package com.app.comroads.comroads.ui.screens.settingsTutorial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.onBoarding.OnBoardingAddCameraDoneActivity;
import com.app.comroads.comroads.utils.Analytics;

import java.util.Locale;

public class WifiConnctivity extends AppCompatActivity {

    private LinearLayout stepsContainer;
    private boolean isOnboarding;


    public static void start(Activity activity, boolean isOnboarding)  {
        Intent intent = new Intent(activity, WifiConnctivity.class);
        intent.putExtra("is_onboarding", isOnboarding);
        activity.startActivity(intent);
    }

    /**
     * True only for one exact lowercased manufacturer match, and only until Next has stored the
     * connectivity flag.
     */
    public static boolean needsWifiSetup() {
            return Build.MANUFACTURER.toLowerCase().equals("xiaomi") &&
                    !AppPreferences.getInstance().isConnectivitySettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the power settings layout, so the same view ids are looked up and only the header
        // text differs.
        setContentView(R.layout.activity_power_settings);

        stepsContainer = findViewById(R.id.activity_power_settings_steps_containerLL);

        Intent intent = getIntent();
        isOnboarding = intent.getBooleanExtra("is_onboarding", false);

        TypedArray texts = getResources().obtainTypedArray(R.array.xiaomi_connectivity_string);
        String lang = Locale.getDefault().getLanguage();
        // Either Hebrew language code selects the Hebrew images; every other language gets the
        // English ones.
        TypedArray images = (lang.equals("he") || lang.equals("iw")) ? getResources()
                .obtainTypedArray(R.array.xiaomi_connectivity_he) : getResources()
                .obtainTypedArray(R.array.xiaomi_connectivity_en);
        // Rows are capped by the shorter array, and inserting at i + 1 keeps the container's first
        // child ahead of them.
        int min = Math.min(texts.length(), images.length());
        for (int i = 0; i < min; i++) {
            CharSequence text = texts.getText(i);
            Drawable image = images.getDrawable(i);
            LinearLayout row = createStepRow(text, image);
            stepsContainer.addView(row, i + 1);
        }

        texts.recycle();
        images.recycle();

        TextView headerTV = findViewById(R.id.setting_headerTV);
        headerTV.setText(R.string.connectivity_setting_header);

        // The Later button shows the continue text outside onboarding or once the connectivity
        // flag is set.
        if(!isOnboarding || AppPreferences.getInstance().isConnectivitySettings()) {
            TextView tv = findViewById(R.id.activity_power_settings_steps_laterTV);
            tv.setText(R.string.activity_power_settings_video_play_continue);
        }
        findViewById(R.id.activity_power_settings_steps_nextTV).setOnClickListener(this::onNextClicked);
        findViewById(R.id.activity_power_settings_steps_laterTV).setOnClickListener(this::onLaterClicked);

    }

    private void onNextClicked(View view) {
        // Sets the connectivity flag, not the power one, so needsWifiSetup turns false. The
        // analytics call is the same one the power screen makes.
        AppPreferences.getInstance().setConnectivitySettings(true);
        Analytics.getInstance().trackPowerOptimizationSetting(isOnboarding);
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
    }

    /**
     * Unlike the power screen, Later during onboarding always goes straight to the finish screen.
     */
    private void onLaterClicked(View view) {

        if(isOnboarding) {
            Analytics.getInstance().trackPowerOptimizationLater();
            OnBoardingAddCameraDoneActivity.startWithCameraAdded(this);
        } else {
            finish();
        }
    }

    private LinearLayout createStepRow(CharSequence text, Drawable image) {
        LinearLayout row = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.row_power_settings_step, stepsContainer, false);
        TextView textTV = row.findViewById(R.id.power_setting_step_textTV);
        ImageView imageIV = row.findViewById(R.id.power_setting_step_imageIV);
        textTV.setText(text);
        imageIV.setImageDrawable(image);
        return row;
    }

}
