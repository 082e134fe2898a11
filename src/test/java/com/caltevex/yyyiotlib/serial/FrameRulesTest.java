/*
 * Checks the control-board frame format and how Recycling2SerialPort splits a byte stream into
 * frames. The first test builds frames with CmdHelper and parses them directly with
 * transToAndroidReadableData. The second has a loopback server play the board and write frames to
 * the opened port in awkward chunks.
 */
package com.caltevex.yyyiotlib.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltevex.yyyiotlib.entity.CmdResultEntity;
import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.CmdHelper;
import com.caltevex.yyyiotlib.serial.manager.communication.Recycling2SerialPort;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    /**
     * Builds a frame for the given function code with an ASCII payload, passing 0 as the second
     * argument.
     */
    private static byte[] text(int func, String value) {
        return CmdHelper.getInstance().transToStm32CmdData2((byte) func, 0, value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Concatenates two arrays, used to put several frames, or noise and frames, into one buffer.
     */
    private static byte[] join(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void framesCarryTheirCrcAndLengthAndStickyFramesAreSplit() {
        byte[] query = CmdHelper.getInstance().transToStm32CmdData2((byte) 0x76, 0, null);
        // A frame with no data, pinned byte for byte so that any change to the encoding shows up.
        assertEquals("[-86, 85, 26, 108, 118, 0, 0, 0]", Arrays.toString(query));

        // Never opened: only the parser is used, so the device path does not matter.
        Recycling2SerialPort port = new Recycling2SerialPort(RuntimeEnvironment.getApplication(), "/dev/null");
        byte[] firmware = text(0x76, "L88-CB 2.4.1");
        assertEquals("L88-CB 2.4.1", port.transToAndroidReadableData(null, firmware).get(0).getValue());
        byte[] bad = firmware.clone();
        // Flipping one bit must make the frame fail its check, so it is dropped rather than
        // returned with bad data.
        bad[9] ^= 1;
        assertTrue(port.transToAndroidReadableData(null, bad).isEmpty());
        // Two frames in one buffer come out as two results, in order.
        List<CmdResultEntity> sticky = port.transToAndroidReadableData(null, join(firmware, text(0x76, "L88-MB 1.0")));
        assertEquals(2, sticky.size());
        assertEquals("L88-MB 1.0", sticky.get(1).getValue());
    }

    @Test
    public void theReceiverCutsFramesFromTheStreamWhateverTheReads() throws Exception {
        BlockingQueue<String> values = new LinkedBlockingQueue<>();
        try (ServerSocket board = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The device path resolves to this loopback port when the port opens.
            System.setProperty("serial./dev/ttyS8", "127.0.0.1:" + board.getLocalPort());
            Recycling2SerialPort port = new Recycling2SerialPort(RuntimeEnvironment.getApplication(), "/dev/ttyS8");
            port.setReceiveCallBack(new ControlCallBack() {
                @Override
                public void onResult(String json) {
                    CmdResultEntity r = new Gson().fromJson(json, CmdResultEntity.class);
                    // Only function 0x76 values are collected; other results are ignored.
                    if (r.getFunc_code() == 0x76) values.add(r.getValue());
                }

                @Override
                public void onDeviceStatusResult(int code, String msg) {
                }
            });
            assertTrue(port.open("test"));
            try (Socket s = board.accept()) {
                OutputStream out = s.getOutputStream();
                // Noise, two frames in one write, then one frame in two writes.
                out.write(join(new byte[]{0x01, 0x02}, join(text(0x76, "one"), text(0x76, "two"))));
                out.flush();
                byte[] three = text(0x76, "three");
                out.write(Arrays.copyOf(three, 5));
                out.flush();
                // The pause lets the first 5 bytes arrive as a separate read, so the receiver must
                // hold a partial frame until the rest comes.
                Thread.sleep(100);
                out.write(Arrays.copyOfRange(three, 5, three.length));
                out.flush();
                // Each value must arrive within 5 s and in sending order.
                assertEquals("one", values.poll(5, TimeUnit.SECONDS));
                assertEquals("two", values.poll(5, TimeUnit.SECONDS));
                assertEquals("three", values.poll(5, TimeUnit.SECONDS));
            }
            port.close();
        }
    }
}
