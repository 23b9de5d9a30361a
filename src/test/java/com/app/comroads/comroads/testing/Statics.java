package com.app.comroads.comroads.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The app keeps singletons in static fields, which outlive a test in one JVM. Where the app has no
 * API to drop one, a test clears the field here so the next getInstance() builds it for the app of
 * the running test.
 */
public final class Statics {

    private Statics() {}

    public static void clear(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the alert scan loop an earlier test's screen left on the app executors' looper, which outlives that test's app. */
    public static void endEarlierLoops() {
        com.app.comroads.comroads.utils.AppExecutors.getInstance().getMainHandler().removeCallbacksAndMessages(null);
        clear(com.app.comroads.comroads.domain.alerts.AlertMonitor.class, "handler");
    }

    /** Clears the "instance" singleton of each app class, named relative to com.app.comroads.comroads. */
    public static void clearInstances(String... classNames) {
        try {
            for (String name : classNames) {
                clear(Class.forName("com.app.comroads.comroads." + name), "instance");
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs work on an io thread and waits for its result: Room refuses queries on the main thread. */
    public static <T> T offMain(Callable<T> work) {
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    /** Class names of the services the app started (a bind counts as a start in Robolectric). */
    public static List<String> startedServices(Application app) {
        return shadowOf(app).getAllStartedServices().stream()
                .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList());
    }
}
