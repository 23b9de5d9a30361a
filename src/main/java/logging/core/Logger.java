/*
 * Static logging front that hands every call unchanged to Timber, which formats the printf-style
 * message with its arguments and passes the line to each planted tree. The method name only picks
 * the priority: log and debug write at debug, info at info, warn at warn, and error, logError,
 * logException and logThrowable all at error, so those error names can be used interchangeably.
 */
package logging.core;

import timber.log.Timber;

/**
 * The app's static logger: printf-style messages handed to Timber's planted trees
 * (the debug tree, Crashlytics and the file logger).
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void log(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }

    /**
     * With only a throwable, Timber logs its stack trace as the message.
     */
    public static void log(Throwable t) {
        Timber.d(t);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void debug(Throwable t) {
        Timber.d(t);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logError(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public static void logThrowable(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
}
