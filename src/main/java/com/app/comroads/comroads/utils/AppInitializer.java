/*
 * Provides an init hook that takes the Application; its body is empty, so calling it has no
 * effect.
 */
package com.app.comroads.comroads.utils;

import android.app.Application;

public class AppInitializer {

    public static void init(Application application) {
    }
}
