package com.app.comroads.comroads.utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Custom AppGlideModule for app.
 */
public class MyGlideApp extends AppGlideModule {
}
