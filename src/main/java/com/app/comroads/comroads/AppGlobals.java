/*
 * Shared VideoStorageManager reference, plus maxAge: two days, 172800000 ms.
 */
package com.app.comroads.comroads;

import java.util.concurrent.TimeUnit;

public class AppGlobals {
    public static VideoStorageManager storage;
    public static final long maxAge = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.DAYS);
}
