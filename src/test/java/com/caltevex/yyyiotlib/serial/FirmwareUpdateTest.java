/*
 * Drives Recycling2SerialPort's firmware update against the control endpoint of BoardsStandIn over
 * a loopback connection. The port's callbacks turn results and status reports into strings on a
 * queue, and next() skips every entry without the wanted prefix, so the assertions must follow the
 * order in which the port reports progress. RealSleepClock is installed so that SystemClock.sleep
 * in the board protocol waits in real time.
 */
package com.caltevex.yyyiotlib.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import l88.BoardsStandIn;

/** The control board's firmware update against the boards stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    /**
     * Discards non-matching entries while searching; it fails only after a 20-second gap with
     * nothing queued.
     */
    private String next(String prefix) throws InterruptedException {
        for (String s; (s = seen.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (s.startsWith(prefix)) return s;
        }
        throw new AssertionError("no " + prefix);
    }

    @Test
    public void theImageGoesOutPacketByPacketAsTheBoardAsksAndASmallFileIsRefused() throws Exception {
        try (BoardsStandIn boards = new BoardsStandIn(0)) {
            // Maps the device path to the control endpoint's TCP address, so that opening
            // /dev/ttyS9 connects there.
            System.setProperty("serial./dev/ttyS9", "127.0.0.1:" + boards.port("control"));
            Recycling2SerialPort port = new Recycling2SerialPort(RuntimeEnvironment.getApplication(), "/dev/ttyS9");
            port.setReceiveCallBack(new ControlCallBack() {
                @Override
                public void onResult(String json) {
                    CmdResultEntity r = new Gson().fromJson(json, CmdResultEntity.class);
                    seen.add("result " + r.getFunc_code() + " " + r.getStatus());
                }

                @Override
                public void onDeviceStatusResult(int code, String msg) {
                    seen.add("status " + code + " " + msg);
                }
            });
            assertTrue(port.open("test"));

            // A fixed seed makes the 5200-byte image the same on every run.
            byte[] image = new byte[5200];
            new Random(7).nextBytes(image);
            File firmware = tmp.newFile("control.bin");
            Files.write(firmware.toPath(), image);
            port.updateFirmware(firmware.getPath());
            // Progress arrives as status 35 with the packet number over the total; the first and
            // last of 41 are checked.
            assertEquals("status 35 1/41", next("status 35 1/"));
            assertEquals("status 35 41/41", next("status 35 41/"));
            // The board checked the whole image against its CRC before it said so.
            next("status 111115");
            assertEquals("result 2026032314 0", next("result 2026032314"));

            File small = tmp.newFile("small.bin");
            // A 5119-byte file is refused: the result reports status -1, and no packet progress is
            // expected.
            Files.write(small.toPath(), new byte[5119]);
            port.updateFirmware(small.getPath());
            assertEquals("result 2023092701 -1", next("result 2023092701"));
            port.close();
        }
    }
}
