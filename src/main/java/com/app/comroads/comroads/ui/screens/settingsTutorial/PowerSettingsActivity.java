/*
 * Shows a step-by-step tutorial for device power settings, built from text and image typed-array
 * resources chosen by device manufacturer and system language. needsPowerSettings decides whether
 * the screen is needed. onCreate picks the matching PowerSettingsStep and inflates one row per
 * step. One button opens the system settings and stores that the step was done, and the other
 * defers it. The is_onboarding extra set by start changes the Later button's label and where it
 * leads.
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

import java.util.ArrayList;
import java.util.Locale;

public class PowerSettingsActivity extends AppCompatActivity {

    private LinearLayout stepsContainer;
    private ArrayList<PowerSettingsStep> steps;
    /**
     * Read once from the start extra; false when the screen is opened without it.
     */
    private boolean isOnboarding;


    public static void start(Activity activity, boolean isOnboarding)  {
        Intent intent = new Intent(activity, PowerSettingsActivity.class);
        intent.putExtra("is_onboarding", isOnboarding);
        activity.startActivity(intent);
    }

    /**
     * Compares the lowercased manufacturer exactly against four brands. A listed brand with the
     * preference unset returns true; any other manufacturer, or a listed one after Next has stored
     * the preference, returns false.
     */
    public static boolean needsPowerSettings() {
        boolean settingsNeedingManufacturers =
                Build.MANUFACTURER.toLowerCase().equals("xiaomi") ||
                        Build.MANUFACTURER.toLowerCase().equals("huawei") ||
                        Build.MANUFACTURER.toLowerCase().equals("samsung") ||
                        Build.MANUFACTURER.toLowerCase().equals("oneplus");
        return settingsNeedingManufacturers && !AppPreferences.getInstance().isPowerOptimizationSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_settings);

        stepsContainer = findViewById(R.id.activity_power_settings_steps_containerLL);
        // Brand strings are compared with equals against the lowercased manufacturer, so entries
        // must stay lowercase to be found, and the first match in list order wins.
        steps = new ArrayList<PowerSettingsStep>();

        Intent intent = getIntent();
        isOnboarding = intent.getBooleanExtra("is_onboarding", false);

        steps.add(new PowerSettingsStep(
                "oneplus",
                R.array.one_plus_string,
                R.array.one_plus_image_en,
                R.array.one_plus_image_he)
        );

        steps.add(new PowerSettingsStep(
                "samsung",
                R.array.samsung_string,
                R.array.samsung_j7_en,
                R.array.samsung_j7_he)
        );

        steps.add(new PowerSettingsStep(
                "huawei",
                R.array.huawei_string,
                R.array.huawei_en,
                R.array.huawei_he)
        );

        steps.add(new PowerSettingsStep(
                "xiaomi",
                R.array.xiomi_string,
                R.array.xiomi_en,
                R.array.xiomi_he)
        );


        // Gives -1 when the manufacturer has no entry in steps.
        int index = indexOfManufacturer(Build.MANUFACTURER.toLowerCase());

        if(index >= 0)    {
            TypedArray texts = getResources().obtainTypedArray(steps.get(index).getTextArrayRes());
            String lang = Locale.getDefault().getLanguage();
            // Both the current and the legacy Hebrew language codes select the Hebrew image set;
            // every other language gets the English images, while the text array is the same for
            // both.
            TypedArray images = (lang.equals("he") || lang.equals("iw")) ? getResources()
                    .obtainTypedArray(steps.get(index).getImageHeArrayRes()) : getResources()
                    .obtainTypedArray(steps.get(index).getImageEnArrayRes());
            // Rows are built only for indexes present in both arrays, so 5 texts and 4 images give
            // 4 rows.
            int min = Math.min(texts.length(), images.length());
            for (int i=0; i< min; i++) {
                CharSequence text = texts.getText(i);
                Drawable image = images.getDrawable(i);
                LinearLayout row = createStepRow(text, image);
                // Inserting at i + 1 keeps the container's first child in place and adds rows
                // after it in order, so three steps land at positions 1, 2 and 3. The layout must
                // already hold a child there, or the insert at index 1 fails.
                stepsContainer.addView(row, i+1);
            }

            // Both typed arrays are recycled only after every text and drawable has been read.
            texts.recycle();
            images.recycle();
        } else {
            // With no matching entry the onboarding finish screen is started at once, and the rest
            // of onCreate still runs.
            OnBoardingAddCameraDoneActivity.startWithCameraAdded(this);
        }

        TextView headerTV = findViewById(R.id.setting_headerTV);
        headerTV.setText(R.string.power_optimization_header);

        // Outside onboarding, or once the settings were already done, the Later button shows the
        // continue text instead of its layout default.
        if(!isOnboarding || AppPreferences.getInstance().isPowerOptimizationSettings()) {
            TextView tv = findViewById(R.id.activity_power_settings_steps_laterTV);
            tv.setText(R.string.activity_power_settings_video_play_continue);
        }
        findViewById(R.id.activity_power_settings_steps_nextTV).setOnClickListener(this::onNextClicked);
        findViewById(R.id.activity_power_settings_steps_laterTV).setOnClickListener(this::onLaterClicked);

    }

    private void onNextClicked(View view) {
        // The flag is stored before the settings open, so needsPowerSettings returns false from
        // then on, even if the user backs out of the system settings.
        AppPreferences.getInstance().setPowerOptimizationSettings(true);
        Analytics.getInstance().trackPowerOptimizationSetting(isOnboarding);
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
    }

    /**
     * During onboarding, a manufacturer containing the brand WifiConnctivity checks continues to
     * that tutorial, and any other goes to the finish screen. Outside onboarding the screen just
     * closes.
     */
    private void onLaterClicked(View view) {

        if(isOnboarding) {
            Analytics.getInstance().trackPowerOptimizationLater();
            if(Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                WifiConnctivity.start(this, isOnboarding);
            } else {
                OnBoardingAddCameraDoneActivity.startWithCameraAdded(this);
            }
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

    /**
     * Linear, case-sensitive search over steps in list order; returns the first index whose brand
     * equals the argument, or -1 for null or no match.
     */
    int indexOfManufacturer(String manufacturer) {
        if(manufacturer==null) {
            return -1;
        } else {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).getBrand().equals(manufacturer)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * One manufacturer's tutorial: a text array plus two image arrays, one per language, read by
     * index in onCreate.
     */
    class PowerSettingsStep {
        private String brand;
        private int textArrayRes;
        private int imageEnArrayRes;
        private int imageHeArrayRes;

        PowerSettingsStep(String brand, int textArrayRes, int imageEnArrayRes, int imageHeArrayRes) {
            this.brand = brand;
            this.textArrayRes = textArrayRes;
            this.imageEnArrayRes = imageEnArrayRes;
            this.imageHeArrayRes = imageHeArrayRes;
        }

        public String getBrand() {
            return brand;
        }


        public int getTextArrayRes() {
            return textArrayRes;
        }


        public int getImageEnArrayRes() {
            return imageEnArrayRes;
        }


        public int getImageHeArrayRes() {
            return imageHeArrayRes;
        }


    }
}
