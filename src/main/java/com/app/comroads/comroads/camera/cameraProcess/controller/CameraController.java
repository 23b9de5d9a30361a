/*
 * Receives parsed commands from the IPC handler and decides, per command, how they affect the
 * camera's task queue. dispatch first runs scheduleCommand for immediate effects (aborting tasks
 * on connect or disconnect, recording aborted event dates, failing empty downloads), then asks
 * shouldQueue whether to turn the command into a task through CameraTaskFactory and enqueue it.
 * Event commands that are not queued get a failure reply through IpcSender. Shared state is the
 * current CameraInfo, replaced on connect success or disconnect, plus the sets of aborted event
 * dates and connecting SSIDs; setBusy(false) starts the next queued task.
 */
package com.app.comroads.comroads.camera.cameraProcess.controller;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTaskFactory;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection.ConnectSuccessData;
import com.app.comroads.comroads.camera.cameraProcess.commands.AbortEventCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.BaseCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.ConnectToCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.DisconnectCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.DownloadEventCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.GetDelayCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.GetDescriptorsCommand;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IncomingHandler;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.IpcSender;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.utils.AppExecutors;

import logging.core.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CameraController implements IncomingHandler.MessageDispatcher {
    /**
     * The field is volatile so that the double-checked lazy init in getInstance publishes a fully
     * built controller to other threads.
     */
    private static volatile CameraController instance;
    private final TaskQueue taskQueue;
    /**
     * Holds the start dates of events the caller asked to abort, as read by isAborted; entries are
     * added only when an AbortEventCommand is handled.
     */
    private Set<Date> cancelledDates = new HashSet<>();
    /**
     * Holds SSIDs whose connection is in progress, maintained through addConnectingSsid and
     * removeConnectingSsid; a ConnectToCommand for one of these SSIDs is not queued.
     */
    private Set<String> connectingSsids = new HashSet<>();

    /**
     * Replaced as a whole on config update and after disconnect; createEmpty gives a null SSID,
     * which shouldQueue and scheduleCommand read as no camera connected.
     */
    private CameraInfo currentCameraInfo;

    private CameraController(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
        this.currentCameraInfo = CameraInfo.createEmpty();
    }

    public static CameraController getInstance() {
        if (instance == null) {
            synchronized (CameraController.class) {
                if (instance == null) {
                    instance = new CameraController(new TaskQueue());
                }
            }
        }
        return instance;
    }

    /**
     * Called with the data from a successful connection; the new CameraInfo starts not busy, with
     * lastIdleDate at the epoch.
     */
    public void updateConfig(ConnectSuccessData config) {
        this.currentCameraInfo = CameraInfo.fromConfig(config);
    }

    /**
     * enqueue starts a task only when the queue was empty and the camera idle, so marking the
     * camera idle here is what moves the queue on after a task ends.
     */
    public void setBusy(boolean busy) {
        Logger.log("Setting camera to %s", busy ? "busy" : "not busy");
        currentCameraInfo.setBusy(busy);
        if (!busy) {
            taskQueue.startNext();
        }
    }

    public void abortTimedOut() {
        taskQueue.abortTimedOut();
    }

    public Date getLastIdleDate() {
        return currentCameraInfo.getLastIdleDate();
    }

    /**
     * Returns false whenever no camera is set, even when ssid is also null.
     */
    public boolean isSsidCurrent(String ssid) {
        String currentSsid = currentCameraInfo.getSsid();
        return currentSsid != null && currentSsid.equals(ssid);
    }

    public boolean isAborted(Date startDate) {
        return cancelledDates.contains(startDate);
    }

    public void addConnectingSsid(String ssid) {
        connectingSsids.add(ssid);
    }

    public void removeConnectingSsid(String ssid) {
        connectingSsids.remove(ssid);
    }

    /**
     * Order matters: scheduleCommand runs first, so an abort or disconnect cancels existing tasks,
     * and an empty download gets its reply, before shouldQueue judges the new command.
     */
    @Override
    public void dispatch(BaseCommand command) {
        Logger.log("Received command: %s", command.toString());

        scheduleCommand(command);

        if (shouldQueue(command)) {
            CameraTask2 task = CameraTaskFactory.createTask(command, currentCameraInfo);
            // The busy flag decides whether enqueue starts the task at once; on a busy camera the
            // task waits for setBusy(false).
            taskQueue.enqueue(task, currentCameraInfo.getBusy());
        } else {
            // Only the three event commands get failure code 101 here; abort, disconnect and an
            // already-connecting ConnectToCommand get no reply from this branch. An empty download
            // reaches this branch after scheduleCommand has already sent it code 304.
            long messageIndex = command.getMessageIndex();
            if (command instanceof GetDescriptorsCommand) {
                Date startDate = ((GetDescriptorsCommand) command).getStartDate();
                IpcSender.sendDescriptorsFailure(command.getReplyTo(), startDate, 101, messageIndex);
            } else if (command instanceof GetDelayCommand) {
                Date startDate = ((GetDelayCommand) command).getStartDate();
                IpcSender.sendDescriptorsFailure(command.getReplyTo(), startDate, 101, messageIndex);
            } else if (command instanceof DownloadEventCommand) {
                Date startDate = ((DownloadEventCommand) command).getStartDate();
                IpcSender.sendDownloadFailure(command.getReplyTo(), startDate, 101, messageIndex);
            }
        }
    }

    /**
     * Example: a GetDescriptorsCommand while the current SSID is null or has length 0 returns
     * false and is answered with 101, while a non-empty SSID returns true.
     */
    private boolean shouldQueue(BaseCommand command) {
        if (command instanceof AbortEventCommand)
            return false;

        if (command instanceof DisconnectCommand)
            return false;

        // Stops a second connection task for an SSID that is already marked as connecting.
        if (command instanceof ConnectToCommand) {
            String ssid = ((ConnectToCommand) command).getSsid();
            return !connectingSsids.contains(ssid);
        }

        if (command instanceof GetDescriptorsCommand || command instanceof DownloadEventCommand || command instanceof GetDelayCommand) {
            if (command instanceof DownloadEventCommand) {
                List<ClipDescriptor> descriptors = ((DownloadEventCommand) command).getDescriptors();
                // Null or empty descriptor lists are rejected before the SSID check;
                // scheduleCommand has already replied 304 for them.
                if (descriptors == null || descriptors.size() == 0) {
                    return false;
                }
            }
            return currentCameraInfo.getSsid() != null && currentCameraInfo.getSsid().length() > 0;
        }

        // All other commands, such as test camera, format card and timeout test, are queued
        // without conditions.
        return true;
    }

    /**
     * Runs before shouldQueue for every command and applies the effects that must not wait for the
     * queue.
     */
    private void scheduleCommand(BaseCommand command) {
        long messageIndex = command.getMessageIndex();
        if (command instanceof DisconnectCommand) {
            if (currentCameraInfo.getSsid() != null) {
                // If a task was running, the reply is posted on the main handler after 5 seconds,
                // 5000 ms, and otherwise after 0 ms. Nothing is aborted or sent when no camera
                // SSID is set.
                boolean isCameraBusy = taskQueue.hasCurrentTask();
                taskQueue.abortAll();
                // Wait 5 seconds when a task was running
                AppExecutors.getInstance().getMainHandler().postDelayed(
                        () -> finishDisconnect(command, messageIndex),
                        isCameraBusy ? TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS) : 0);

            }
        } else if (command instanceof ConnectToCommand) {
            // Same abort-and-delay sequence as disconnect: existing tasks are cancelled and
            // finishConnect runs after 5000 ms or 0 ms. With no SSID set, nothing is aborted here.
            if (currentCameraInfo.getSsid() != null) {
                boolean isCameraBusy = taskQueue.hasCurrentTask();
                taskQueue.abortAll();
                // Wait 5 seconds when a task was running
                AppExecutors.getInstance().getMainHandler().postDelayed(
                        () -> finishConnect(command, messageIndex),
                        isCameraBusy ? TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS) : 0);
            }
        } else if (command instanceof AbortEventCommand) {
            Date startDate = ((AbortEventCommand) command).getStartDate();
            // The date is kept for isAborted and also used to cancel matching queued and running
            // tasks.
            cancelledDates.add(startDate);
            taskQueue.abortByStartDate(startDate);
        } else if (command instanceof DownloadEventCommand) {
            DownloadEventCommand downloadCommand = (DownloadEventCommand) command;
            List<ClipDescriptor> descriptors = downloadCommand.getDescriptors();
            if (descriptors == null || descriptors.size() == 0) {
                Date startDate = downloadCommand.getStartDate();
                IpcSender.sendDownloadFailure(command.getReplyTo(), startDate, 304, messageIndex);
            }
        }
    }

    /**
     * Resets the camera info to empty, so later event commands fail with 101 until updateConfig
     * runs, then replies disconnected with the original message index.
     */
    private void finishDisconnect(BaseCommand command, long messageIndex) {
        currentCameraInfo = CameraInfo.createEmpty();
        IpcSender.sendDisconnected(command.getReplyTo(), messageIndex);
    }

    /**
     * Performs the same steps as finishDisconnect for the camera being left: it resets to empty
     * camera info and sends the disconnected reply.
     */
    private void finishConnect(BaseCommand command, long messageIndex) {
        currentCameraInfo = CameraInfo.createEmpty();
        IpcSender.sendDisconnected(command.getReplyTo(), messageIndex);
    }
}
