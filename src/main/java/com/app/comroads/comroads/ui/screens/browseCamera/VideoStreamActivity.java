package com.app.comroads.comroads.ui.screens.browseCamera;

import android.support.v7.app.e;

public class VideoStreamActivity extends e {
}
