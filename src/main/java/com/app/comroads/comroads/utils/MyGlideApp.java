package com.app.comroads.comroads.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Custom AppGlideModule for app.
 */
@GlideModule
public class MyGlideApp extends AppGlideModule {
}
