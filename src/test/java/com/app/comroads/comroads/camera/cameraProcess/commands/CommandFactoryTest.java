/*
 * Builds Android Messages with the CameraMessages request builders, passing null as the first
 * argument. It then reads each message back through the matching CommandFactory parse method and
 * checks that ssid, password, camera type, message index, dates and clip descriptors survive the
 * Bundle round trip. A bare message with no data shows the defaults a parse method returns when
 * fields are missing.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.app.comroads.comroads.camera.CameraTypes;
import com.app.comroads.comroads.camera.dashcam.InnovvCamera;
import com.app.comroads.comroads.camera.dashcam.NipponDl18Camera;
import com.app.comroads.comroads.camera.messages.CameraMessages;
import com.app.comroads.comroads.domain.events.ClipDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    @Test
    public void connectAndTestCarryNetworkAndType() {
        // The camera type is created from the ssid, so the parsed type must be the Innovv class.
        Message connect = CameraMessages.connectToRequest(null, "INNOVV_K2", "secret", CameraTypes.createCamera("INNOVV_K2")).getMessage();
        ConnectToCommand c = CommandFactory.parseConnectTo(connect);
        assertEquals("INNOVV_K2", c.getSsid());
        assertEquals("secret", c.getPassword());
        assertTrue(c.getType() instanceof InnovvCamera);

        Message test = CameraMessages.testCameraRequest(null, "NVT_CARDV_1", "pw", CameraTypes.createCamera("NVT_CARDV_1")).getMessage();
        TestCameraCommand t = CommandFactory.parseTestCamera(test);
        assertEquals("NVT_CARDV_1", t.getSsid());
        assertTrue(t.getType() instanceof NipponDl18Camera);
        // The builder stores its message index under message_index_key, and the parsed command
        // must carry that same value.
        assertEquals(test.getData().getLong("message_index_key"), t.getMessageIndex());
    }

    @Test
    public void downloadCarriesItsClipsAndFormatItsCamera() {
        Date start = new Date(1_500_000_000_000L);
        // The clip carries a user of 7, the start date, the camera path, a local file name and
        // offsets of 1000 and 9000; the 9000 end offset is read back below.
        ClipDescriptor clip = new ClipDescriptor(7, start, "/DCIM/MOVIE/2017_0714_025000_001F.MP4", "local.mp4", 1000, 9000, 0.5);
        Message download = CameraMessages.downloadRequest(null, start, 7, Arrays.asList(clip)).getMessage();
        DownloadEventCommand d = CommandFactory.parseDownloadEvent(download);
        assertEquals(start, d.getStartDate());
        assertEquals(7, d.getUserId());
        assertEquals(1, d.getDescriptors().size());
        assertEquals("/DCIM/MOVIE/2017_0714_025000_001F.MP4", d.getDescriptors().get(0).getCameraFile());
        // The end offset survives the Bundle, so descriptors are written with their fields, not
        // only their paths.
        assertEquals(9000, d.getDescriptors().get(0).getEndOffset());

        Message format = CameraMessages.formatRequest(null, "VIOFO_WR1", "12345678", CameraTypes.createCamera("VIOFO_WR1")).getMessage();
        FormatCardCommand f = CommandFactory.parseFormatCard(format);
        assertEquals("VIOFO_WR1", f.getSsid());
        assertEquals("12345678", f.getPassword());
    }

    @Test
    public void missingFieldsReadAsEmpty() {
        // The message has a what of 7 and no data Bundle at all.
        Message bare = Message.obtain(null, 7);
        DownloadEventCommand d = CommandFactory.parseDownloadEvent(bare);
        // A missing start date reads as epoch 0, a missing descriptor list as null and a missing
        // index as 0.
        assertEquals(new Date(0), d.getStartDate());
        assertNull(d.getDescriptors());
        assertEquals(0, d.getMessageIndex());
    }
}
