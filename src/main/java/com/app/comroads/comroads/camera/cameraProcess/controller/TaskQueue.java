/*
 * Serial queue of camera tasks in which currentTask is the one started last. enqueue adds tasks,
 * and startNext starts them, called by CameraController when the camera becomes idle. The deque is
 * guarded by lock, while currentTask is volatile so the abort methods can read it without the
 * lock. Aborts cancel the running task, and they both cancel and remove queued tasks.
 */
package com.app.comroads.comroads.camera.cameraProcess.controller;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;

import logging.core.Logger;

import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

final class TaskQueue {
    private Deque<CameraTask2> tasks = new LinkedList<>();
    private volatile CameraTask2 currentTask;
    private final Object lock = new Object();

    /**
     * Matches tasks whose getStartDate is a Date equal to startDate. The running task is cancelled
     * but stays current, while queued matches are cancelled and removed through the iterator.
     */
    void abortByStartDate(Date startDate) {
        Logger.log("Aborting event with startDate %tY%tm%td_%tH%tM%tS", startDate,
                startDate, startDate, startDate, startDate, startDate);
        // Read once into a local, so a concurrent startNext cannot swap the task between the null
        // check and cancel.
        CameraTask2 running = currentTask;
        if (running != null) {
            Object startDateAbort = running.getStartDate();
            if (startDateAbort != null && startDateAbort instanceof Date) {
                if (((Date) startDateAbort).equals(startDate)) {
                    running.cancel();
                }
            }
        }
        synchronized (lock) {
            Iterator<CameraTask2> iterator = tasks.descendingIterator();
            while (iterator.hasNext()) {
                CameraTask2 task = iterator.next();
                Object startDateAbort = task.getStartDate();
                if (startDateAbort != null && startDateAbort instanceof Date) {
                    if (((Date) startDateAbort).equals(startDate)) {
                        task.cancel();
                        iterator.remove();
                    }
                }
            }
        }
    }

    void abortTimedOut() {
        CameraTask2 running = currentTask;
        if (running != null) {
            Logger.log("Aborting timed out task");
            running.timeout();
        }
    }

    boolean hasCurrentTask() {
        return currentTask != null;
    }

    void abortAll() {
        Logger.log("Aborting all");
        CameraTask2 running = currentTask;
        if (running != null)
            running.cancel();
        synchronized (lock) {
            // Drains the deque and cancels each task. The running task was cancelled above but
            // stays in currentTask, so hasCurrentTask remains true until startNext runs.
            CameraTask2 task = tasks.poll();
            while (task != null) {
                task.cancel();
                task = tasks.poll();
            }
        }
        Logger.log("After abort queue size is %d", tasks.size());
    }

    void enqueue(CameraTask2 task, Boolean isBusy) {
        Logger.log("Adding task: %s | Queue size is: %d", task.toString(), tasks.size() + 1);
        synchronized (lock) {
            int queueSizeBeforeAdd = tasks.size();
            tasks.add(task);
            // Starts the task at once only when the queue was empty and the camera idle; otherwise
            // the task waits for a later startNext.
            if (queueSizeBeforeAdd == 0 && !isBusy)
                startNext();
        }
    }

    void startNext() {
        synchronized (lock) {
            // poll returns null on an empty deque, which clears currentTask and makes
            // hasCurrentTask false.
            currentTask = tasks.poll();
            if (currentTask != null) {
                Logger.log("Performing next task: %s | Queue size is: %d", currentTask.toString(), tasks.size());
                currentTask.execute();
            }
        }
    }
}
