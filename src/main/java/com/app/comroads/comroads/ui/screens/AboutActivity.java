/*
 * Shows the app's version, read from the package manager, under a toolbar whose navigation button
 * closes the screen. When no version name can be read, the version line is hidden rather than
 * shown empty.
 */
package com.app.comroads.comroads.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;

import timber.log.Timber;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.activity_about_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView versionText = findViewById(R.id.activity_about_versionTV);
        String versionName = getVersionName();
        // getVersionName turns both a missing package and a null versionName into an empty string,
        // so this one check covers both cases.
        if (versionName.isEmpty()) {
            versionText.setVisibility(View.GONE);
        } else {
            versionText.setText(getString(R.string.activity_about_version, versionName));
        }
    }

    private String getVersionName() {
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(e, "No package info");
            return "";
        }
    }
}
