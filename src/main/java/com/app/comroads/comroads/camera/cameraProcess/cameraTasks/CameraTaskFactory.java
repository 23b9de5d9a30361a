/*
 * Builds a task and its callback for a command, testing the command's type with instanceof in a
 * fixed order and taking the first match. Delay, descriptors and download tasks take SSID,
 * password and camera type from the CameraInfo. Test, connect and format tasks take them from the
 * command. Every callback gets the command's reply Messenger and the CameraController singleton.
 * Any other command type throws.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection.ConnectTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection.ConnectToCameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.delay.CalculateDelayTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.delay.CalculateDelayTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.descriptors.GetDescriptorsTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.descriptors.GetDescriptorsTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download.DownloadCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download.DownloadTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.format.FormatTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.format.FormatTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.test.TestCameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.test.TestCameraTaskCallback;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.timeout.TimeoutCallback;
import com.app.comroads.comroads.camera.cameraProcess.commands.BaseCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.ConnectToCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.DownloadEventCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.FormatCardCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.GetDelayCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.GetDescriptorsCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.TestCameraCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.TimeoutTestCommand;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.cameraProcess.controller.CameraInfo;
import com.app.comroads.comroads.camera.dashcam.CameraType;

import java.util.Date;

public final class CameraTaskFactory {

    /**
     * The branch order matters if one command class extends another, since the first match wins.
     * cameraInfo is dereferenced only in the connect, delay, descriptors and download branches, so
     * a null cameraInfo gets past only the test, format and timeout-test branches.
     */
    public static CameraTask2 createTask(BaseCommand command, CameraInfo cameraInfo) {
        if (command instanceof TestCameraCommand) {
            return createTestTask((TestCameraCommand) command);
        }

        if (command instanceof ConnectToCommand) {
            cameraInfo.getSsid();
            ConnectToCommand connectToCommand = (ConnectToCommand) command;
            connectToCommand.getSsid();
            return createConnectTask((ConnectToCommand) command);
        }

        if (command instanceof GetDelayCommand) {
            CameraType cameraType = cameraInfo.getType();
            String networkSsid = cameraInfo.getSsid();
            String networkPassword = cameraInfo.getPassword();
            int movieRecTime = cameraInfo.getMovieDuration();
            return createDelayTask((GetDelayCommand) command, networkSsid, networkPassword, cameraType, movieRecTime);
        }

        if (command instanceof GetDescriptorsCommand) {
            String ssid = cameraInfo.getSsid();
            String password = cameraInfo.getPassword();
            CameraType type = cameraInfo.getType();
            return createDescriptorsTask((GetDescriptorsCommand) command, ssid, password, type);
        }

        if (command instanceof DownloadEventCommand) {
            String ssid = cameraInfo.getSsid();
            String password = cameraInfo.getPassword();
            CameraType type = cameraInfo.getType();
            return createDownloadTask((DownloadEventCommand) command, ssid, password, type);
        }

        if (command instanceof FormatCardCommand) {
            return createFormatTask((FormatCardCommand) command);
        }

        if (command instanceof TimeoutTestCommand) {
            return createTimeoutTask((TimeoutTestCommand) command);
        }

        // A null command fails every instanceof test and reaches this line, where toString throws
        // NullPointerException.
        throw new RuntimeException("Cant find task for command: " + command.toString());
    }

    private static TestCameraTask createTestTask(TestCameraCommand command) {

        TestCameraTask.TestCameraData taskData = new TestCameraTask.TestCameraData(
                command.getSsid(),
                command.getPassword(),
                command.getType());

        // The callback receives its own copies of SSID, password, type and message index, plus the
        // reply messenger for sending results back.
        return new TestCameraTask(taskData, new TestCameraTaskCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                command.getSsid(),
                command.getPassword(),
                command.getType(),
                command.getMessageIndex()));
    }

    private static ConnectToCameraTask createConnectTask(ConnectToCommand command) {

        // Unlike the other data objects, this one carries the message index.
        ConnectToCameraTask.ConnectToCameraData taskData = new ConnectToCameraTask.ConnectToCameraData(
                command.getSsid(),
                command.getPassword(),
                command.getType(),
                command.getMessageIndex());

        // The same data object goes to both the task and the callback, so both see the same
        // values.
        return new ConnectToCameraTask(taskData, new ConnectTaskCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                taskData));
    }

    private static CalculateDelayTask createDelayTask(GetDelayCommand command, String networkSsid, String networkPassword, CameraType cameraType, int movieRecTime) {

        // Read once, so the task data and the callback share the same event date.
        Date eventDate = command.getStartDate();

        CalculateDelayTask.CalculateDelayData taskData = new CalculateDelayTask.CalculateDelayData(
                networkSsid,
                networkPassword,
                cameraType,
                eventDate,
                movieRecTime);

        // User id and message index go only to the callback, not to the task data.
        return new CalculateDelayTask(taskData, new CalculateDelayTaskCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                eventDate,
                command.getUserId(),
                command.getMessageIndex()));
    }

    private static GetDescriptorsTask createDescriptorsTask(GetDescriptorsCommand command, String networkSsid, String networkPassword, CameraType cameraType) {

        // User id and start date come from the command, while the network credentials and camera
        // type come from the CameraInfo.
        GetDescriptorsTask.GetDescriptorsData taskData = new GetDescriptorsTask.GetDescriptorsData(
                command.getUserId(),
                networkSsid,
                networkPassword,
                cameraType,
                command.getStartDate());

        // The start date is read from the command a second time for the callback.
        return new GetDescriptorsTask(taskData, new GetDescriptorsTaskCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                command.getStartDate(),
                command.getMessageIndex()));
    }

    private static DownloadTask createDownloadTask(DownloadEventCommand command, String networkSsid, String networkPassword, CameraType cameraType) {

        // The descriptors to download come from the command.
        DownloadTask.DownloadData taskData = new DownloadTask.DownloadData(
                networkSsid,
                networkPassword,
                cameraType,
                command.getUserId(),
                command.getDescriptors(),
                command.getStartDate());

        // This callback gets the user id but no message index, unlike the other callbacks built
        // here.
        return new DownloadTask(taskData, new DownloadCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                command.getStartDate(),
                command.getUserId()));
    }

    private static FormatTask createFormatTask(FormatCardCommand command) {

        FormatTask.FormatData taskData = new FormatTask.FormatData(
                command.getType(),
                command.getSsid(),
                command.getPassword());

        // The format callback keeps only the SSID and message index, not the password or type.
        return new FormatTask(taskData, new FormatTaskCallback(
                command.getReplyTo(),
                CameraController.getInstance(),
                command.getSsid(),
                command.getMessageIndex()));
    }

    private static TimeoutCallback createTimeoutTask(TimeoutTestCommand command) {
        // Here the returned object is the TimeoutCallback itself, built around a
        // TimeoutCallback.TimeoutTask that holds the reply messenger, controller and message
        // index. createTask can return it only because TimeoutCallback is a CameraTask2.
        return new TimeoutCallback(new TimeoutCallback.TimeoutTask(
                command.getReplyTo(),
                CameraController.getInstance(),
                command.getMessageIndex()));
    }

}
