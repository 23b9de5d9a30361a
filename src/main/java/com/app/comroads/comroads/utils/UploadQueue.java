/*
 * A task stays at the head until removeTask takes it out, because run only peeks, so the same task
 * is retried each tick until it removes itself or the queue is cleared. One lock guards both the
 * list and the scheduler field. The timer starts when the queue grows from empty to one task and
 * is shut down when removal or clearing empties it.
 */
package com.app.comroads.comroads.utils;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the first queued task every 10 seconds while the queue is not empty.
 */
public final class UploadQueue implements Runnable {

  private final String tag;
  private final LinkedList<Runnable> queue;
  private final Object lock;

  private ScheduledExecutorService scheduler;

  public UploadQueue(String tag) {
    this.queue = new LinkedList<>();
    this.lock = new Object();
    this.tag = tag;
  }

  public void enqueue(Runnable runnable) {
    boolean startTimedUploads = false;
    synchronized (lock) {
      queue.add(runnable);
      // Only the step from empty to one task starts the timer; later additions rely on the
      // schedule already running.
      startTimedUploads = queue.size() == 1;
    }
    if (startTimedUploads) {
      schedule();
    }
  }

  public void enqueueFirst(Runnable runnable) {
    boolean startTimedUploads = false;
    synchronized (lock) {
      queue.addFirst(runnable);
      startTimedUploads = queue.size() == 1;
    }
    if (startTimedUploads) {
      schedule();
    }
  }

  public void removeTask(Runnable runnable) {
    synchronized (lock) {
      queue.remove(runnable);
      // Setting the field to null after shutdownNow lets the next schedule build a fresh executor,
      // since a shut-down one accepts no new work.
      if (queue.size() == 0) {
        if (scheduler != null) {
          scheduler.shutdownNow();
        }
        scheduler = null;
      }
    }
  }

  public void restartScheduler() {
    synchronized (lock) {
      if (queue.size() > 0) {
        if (scheduler != null) {
          scheduler.shutdownNow();
        }
        scheduler = null;
        schedule();
      }
    }
  }

  public void clearQueue() {
    synchronized (lock) {
      if (queue.size() > 0) {
        queue.clear();
        if (scheduler != null) {
          scheduler.shutdownNow();
        }
        scheduler = null;
      }
    }
  }

  private void schedule() {
    synchronized (lock) {
      if (scheduler == null) {
        scheduler = Executors.newSingleThreadScheduledExecutor();
      }
      // An initial delay of 0 runs the head task at once, then every 10 seconds.
      scheduler.scheduleAtFixedRate(this, 0, 10, TimeUnit.SECONDS);
    }
  }

  @Override
  public void run() {
    Runnable nextUpload;
    synchronized (lock) {
      timber.log.Timber.d("%s - Checking for uploads. Upload Queue size %d", tag, queue.size());
      // The task is only peeked here, not removed.
      nextUpload = queue.peekFirst();
    }
    if (nextUpload != null) {
      // Runs outside the lock, so other threads can enqueue or remove while a long task is
      // running.
      nextUpload.run();
    }
  }
}
