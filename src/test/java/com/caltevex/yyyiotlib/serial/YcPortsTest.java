/*
 * Drives the lock and relay serial ports over loopback sockets. exchange opens a port, sends one
 * JSON command, reads exactly the expected number of request bytes, writes a board answer built by
 * answer(), waits for the callback and closes the port. Both exchanges append to the same seen
 * list, so the lock's entries sit at indices 0 and 1 and the relay's at 2 and 3. The returned
 * request bytes are compared with fixed arrays.
 */
package com.caltevex.yyyiotlib.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltevex.yyyiotlib.serial.callback.ControlCallBack;
import com.caltevex.yyyiotlib.serial.manager.communication.YCLockSerialPort;
import com.caltevex.yyyiotlib.serial.manager.communication.YCRelaySerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lock and relay boards: commands go out as frames, frames come back as results. */
@RunWith(RobolectricTestRunner.class)
public class YcPortsTest {

    private final List<String> seen = new ArrayList<>();
    private final ControlCallBack callback = new ControlCallBack() {
        @Override public void onResult(String json) { seen.add(json); }
        @Override public void onDeviceStatusResult(int code, String msg) { seen.add("status " + code); }
    };

    /** A board's answer: header, whole length, box, function, data, sum of the bytes before. */
    private static byte[] answer(int[] header, int box, int func, int... data) {
        // Eight fixed bytes plus the data: four header bytes, length, box, function and the
        // trailing checksum.
        byte[] f = new byte[8 + data.length];
        for (int i = 0; i < 4; i++) f[i] = (byte) header[i];
        f[4] = (byte) f.length;
        f[5] = (byte) box;
        f[6] = (byte) func;
        for (int i = 0; i < data.length; i++) f[7 + i] = (byte) data[i];
        int sum = 0;
        // Example: the relay answer, with header 0x1A 0x2B 0x3C 0x4D, length 9, box 2, function
        // 0x82 and data 1, sums to 348; the cast keeps the low byte, 92.
        for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    private void awaitSeen(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; each round idles the main looper so callbacks
        // posted there run.
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An exact count, so an extra callback fails the test as surely as a missing one.
        assertEquals(count, seen.size());
    }

    private byte[] exchange(ISerialPort port, String path, String json, byte[] reply, int length) throws Exception {
        try (ServerSocket board = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the port's device path at this socket before the port is opened.
            System.setProperty("serial." + path, "127.0.0.1:" + board.getLocalPort());
            port.setReceiveCallBack(callback);
            assertTrue(port.open("test"));
            try (Socket s = board.accept()) {
                port.sendCmdToPort(json);
                // readFully blocks until exactly length bytes, the whole request, have arrived.
                byte[] request = new byte[length];
                new DataInputStream(s.getInputStream()).readFully(request);
                s.getOutputStream().write(reply);
                // Waits for one new entry beyond those already seen.
                awaitSeen(seen.size() + 1);
                port.close();
                // Closing lets go of the port: the board sees the end of the line.
                s.setSoTimeout(2000);
                // -1 means end of stream: closing the port also closed the connection.
                assertEquals(-1, s.getInputStream().read());
                return request;
            }
        }
    }

    @Test
    public void lockAndRelayCommandsAndAnswers() throws Exception {
        byte[] lockRequest = exchange(new YCLockSerialPort(RuntimeEnvironment.getApplication()), "/dev/ttyS4",
                "{\"func_code\":-128,\"box_code\":3,\"value\":\"3|7|9\"}",
                answer(new int[]{0x57, 0x4B, 0x4C, 0x59}, 3, 0x80, 1), 12);
        // func_code -128 in the JSON is the signed-byte form of 0x80, the function byte the answer
        // uses.
        assertEquals("[87, 75, 76, 89, 12, 3, -128, 3, 3, 7, 9, -20]", Arrays.toString(lockRequest));
        // The result JSON must carry func_code -128, box_code 3 and status 1.
        assertTrue(seen.get(0), seen.get(0).contains("\"func_code\":-128") && seen.get(0).contains("\"box_code\":3")
                && seen.get(0).contains("\"status\":1"));
        // After the result, a device-status report with code 403 follows.
        assertEquals("status 403", seen.get(1));

        byte[] relayRequest = exchange(new YCRelaySerialPort(RuntimeEnvironment.getApplication()), "/dev/ttyS0",
                "{\"func_code\":-126,\"box_code\":2,\"value\":\"1\"}",
                answer(new int[]{0x1A, 0x2B, 0x3C, 0x4D}, 2, 0x82, 1), 9);
        // The request starts with the same four bytes as the lock request, although the relay
        // answer arrives with a different header.
        assertEquals("[87, 75, 76, 89, 9, 2, -126, 1, -43]", Arrays.toString(relayRequest));
        // Relay results carry func_code -126, the signed form of 0x82, and mention relay.
        assertTrue(seen.get(2), seen.get(2).contains("\"func_code\":-126") && seen.get(2).contains("relay"));
        assertEquals("status 403", seen.get(3));
    }
}
