/*
 * Holds one process-wide set of executors behind a lazily created singleton: a single-thread disk
 * executor, a three-thread network pool, a serial single-thread executor and one that posts to the
 * main looper. The constructor also hands initHandler to a dedicated single thread, which prepares
 * a Looper there, creates mainHandler bound to it and then releases handlerReady. getMainHandler
 * blocks on that latch, so callers never get the handler before it has been created.
 */
package com.app.comroads.comroads.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AppExecutors instance;
    private final Executor diskExecutor;

    private final Executor networkExecutor;

    private final Executor mainExecutor;

    private final Executor serialExecutor;

    private final Executor initExecutor;

    /**
     * Starts at 1 and is counted down once, right after mainHandler is assigned.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    private volatile Handler mainHandler;

    public static AppExecutors getInstance() {
        if (instance == null){
            synchronized (AppExecutors.class){
                if (instance == null){
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    private AppExecutors(Executor diskExecutor, Executor networkExecutor,
                        Executor mainExecutor, Executor serialExecutor, Executor initExecutor) {
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.mainExecutor = mainExecutor;
        this.serialExecutor = serialExecutor;
        this.initExecutor = initExecutor;

        // mainHandler is assigned later on the init thread, so getMainHandler() waits until it is
        // ready.
        initExecutor.execute(this::initHandler);
    }

    // Need To Run This On A Thread So We Can Prepare The Thread
    private void initHandler() {
        Looper.prepare();
        // Handler() with no arguments binds to the looper just prepared on this init thread, not
        // to the main looper.
        mainHandler = new Handler();
        handlerReady.countDown();
        // loop() does not return, so the init executor's only thread stays here processing
        // messages posted through mainHandler.
        Looper.loop();
    }

    private AppExecutors() {
        this(
                Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(3),
                new MainThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor());
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public Executor getSerialExecutor() {
        return serialExecutor;
    }

    public Handler getMainHandler() {
        try {
            // On interrupt the flag is restored and the field is returned as is, which is null if
            // initHandler has not assigned it yet.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mainHandler;
    }

    /**
     * execute returns at once; the command runs later on the main thread through the main looper's
     * queue.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
