/*
 * Binds three switches and a seek bar to AppPreferences. Each control starts from the stored
 * value, and its listener writes every change straight back, so there is no separate save step.
 * The overlay size is stored as a fraction and shown on the seek bar as a percentage.
 */
package com.app.comroads.comroads.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;

/**
 * The preferences a user sets: upload over Wi-Fi only, public videos, start on wake-up and the
 * size of the floating event button (0 hides it). Each change is saved at once.
 */
public class SettingsActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.activity_settings_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        AppPreferences preferences = AppPreferences.getInstance();

        SwitchCompat wifiUploading = findViewById(R.id.activity_settings_wifi_uploadingSW);
        wifiUploading.setChecked(preferences.isWifiUploading());
        // The listener is attached after setChecked, so loading the stored value is not written
        // back as a change.
        wifiUploading.setOnCheckedChangeListener((button, checked) -> preferences.setWifiUploading(checked));

        SwitchCompat publicVideos = findViewById(R.id.activity_settings_public_videosSW);
        publicVideos.setChecked(preferences.isPublicVideoMode());
        publicVideos.setOnCheckedChangeListener((button, checked) -> preferences.setPublicVideoMode(checked));

        SwitchCompat autoStart = findViewById(R.id.activity_settings_auto_startSW);
        autoStart.setChecked(preferences.isAutoStart());
        autoStart.setOnCheckedChangeListener((button, checked) -> preferences.setAutoStart(checked));

        SeekBar overlaySize = findViewById(R.id.activity_settings_overlay_sizeSB);
        // Converts the stored fraction to progress: 0.45 becomes 45. Math.round keeps a float
        // product such as 44.99997 from being cut down to 44.
        overlaySize.setProgress(Math.round(preferences.getOverlaySizePercent() * 100));
        overlaySize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are saved; progress set in code is not written
                // back.
                if (fromUser) {
                    // Reverses the conversion above, so progress 45 is stored as 0.45f.
                    preferences.setOverlaySizePercent(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
