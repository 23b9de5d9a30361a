/*
 * Declares an activity that adds nothing to AppCompatActivity.
 */
package com.app.comroads.comroads.ui.screens.browseCamera;

import android.support.v7.app.AppCompatActivity;

public class VideoStreamActivity extends AppCompatActivity {
}
