/*
 * Polls permission state every 30 seconds, with the first check immediately, emitting a fresh
 * result on each tick: a pair of the permission name and whether it is granted, or just the
 * overlay flag. The streams never complete by themselves, so cancelling the subscription is what
 * stops them; Flowable.interval ticks on RxJava's computation scheduler.
 */
package com.app.comroads.comroads.domain.alerts;

import android.content.Context;
import android.util.Pair;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.utils.PermissionUtils;

import logging.core.Logger;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

public class PermissionPoller {
    public static Flowable<Pair<String, Boolean>> pollPermission(final String permission) {
        // The application context is fetched once when the stream is built and reused for every
        // tick.
        final Context context = AppController.getInstance();
        return Flowable.interval(0L, 30, TimeUnit.SECONDS).doOnNext((Consumer<Long>) (l) -> logPermissionCheck(permission, l)).flatMap((l) -> {
            return checkPermission(permission, context, l);
        });
    }

    private static void logPermissionCheck(String permission, Long l) {
        Logger.debug("Checking %s permission", permission);
    }

    private static Publisher checkPermission(String permission, Context context, Long aLong) {
        // Granted is the negation of isPermissionDenied, evaluated again on each tick.
        return Flowable.just(Pair.create(permission, Boolean.valueOf(!PermissionUtils.isPermissionDenied(context, permission))));
    }

    public static Flowable<Boolean> pollOverlayPermission() {
        return Flowable.interval(0L, 30, TimeUnit.SECONDS).doOnNext((Consumer<Long>) (l) -> logOverlayCheck(l)).flatMap((l) -> {
            return checkOverlayPermission(l);
        });
    }

    private static void logOverlayCheck(Long l) {
        Logger.debug("Checking overlay permission");
    }

    private static Publisher checkOverlayPermission(Long aLong) {
        return Flowable.just(Boolean.valueOf(!PermissionUtils.isOverlayDenied(AppController.getInstance())));
    }

}
