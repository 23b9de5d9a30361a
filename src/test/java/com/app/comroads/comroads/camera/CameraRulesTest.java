package com.app.comroads.comroads.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import standin.dashcam.DashcamServer;

/** Rules the camera jobs rest on, against the stand-in dashcam on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    private DashcamServer camera;

    @Before
    public void startCamera() throws Exception {
        camera = new DashcamServer(DashcamServer.Model.VIOFO_A129);
        System.setProperty("app.camera.url", camera.url());
    }

    @After
    public void stopCamera() {
        camera.stop();
        System.clearProperty("app.camera.url");
    }

    @Test
    public void listingRowsTakeNothingFromTheRowAbove() throws Exception {
        // The movie folder page lists its RO subfolder (a name and a time, no size) after a clip.
        long now = System.currentTimeMillis() / 1000 * 1000;
        DashcamServer.Clip clip = camera.record(new Date(now - 120_000), 60, false, new byte[5000]);
        DashcamServer.Clip event = camera.record(new Date(now - 60_000), 60, true, new byte[7000]);

        List<CameraFile> files = CameraWifiUtils.listFiles(new ViofoA129CameraType());

        assertEquals(2, files.size());
        assertEquals(clip.path(), files.get(0).getPath());
        assertEquals(clip.end, files.get(0).getCreatedDate());
        assertEquals(event.path(), files.get(1).getPath());
        assertNotEquals(files.get(0).getCreatedDate(), files.get(1).getCreatedDate());
    }
}
