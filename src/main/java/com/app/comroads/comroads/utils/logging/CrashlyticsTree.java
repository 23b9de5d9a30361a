/*
 * Timber tree that forwards warnings, errors and asserts to both Logcat and the Crashlytics log,
 * splitting long messages into pieces below the size limit.
 */
package com.app.comroads.comroads.utils.logging;

import android.annotation.SuppressLint;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsTree extends timber.log.Timber.Tree {
    private static final int MAX_LOG_LENGTH = 4000;

    @SuppressLint("LogNotTimber")
    @Override
    protected void log(final int priority, final String tag, final String message, final Throwable t) {
        if (isLoggable(tag, priority)) {
            if (message.length() < MAX_LOG_LENGTH) {
                // ASSERT goes through Log.wtf; every other priority is printed at its own level.
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message);
                } else {
                    Log.println(priority, tag, message);
                }
                Crashlytics.log(priority, tag, message);
                return;
            }

            // Longer messages are cut at each newline and then into chunks of at most 4000
            // characters; a 9000-character line yields pieces of 4000, 4000 and 1000, and line++
            // skips the newline itself.
            int line = 0;

            int len = message.length();
            while (line < len) {
                int newline = message.indexOf('\n', line);
                newline = newline != -1 ? newline : len;
                do {
                    int end = Math.min(newline, line + MAX_LOG_LENGTH);
                    String part = message.substring(line, end);
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }
                    Crashlytics.log(priority, tag, part);
                    line = end;
                } while (line < newline);
                line++;
            }
        }
    }

    @Override protected boolean isLoggable(final String tag, final int priority) {
        // Only WARN, ERROR, ASSERT and any non-standard priority pass; VERBOSE, DEBUG and INFO are
        // dropped.
        return priority != Log.VERBOSE && priority != Log.DEBUG && priority != Log.INFO;
    }
}
