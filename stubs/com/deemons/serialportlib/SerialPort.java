package com.deemons.serialportlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Stand-in for the serial-port library (a native library that no registry serves). It opens the
 * device file as it is and ignores the line settings. When the system property
 * {@code serial.<device path>} names {@code host:port} (for example
 * {@code -Dserial./dev/ttyS1=127.0.0.1:7001}), it connects there instead: that is how the boards
 * stand-in on the loopback takes the place of a board.
 */
public class SerialPort {

    private final Socket socket;
    private final RandomAccessFile file;
    private final InputStream in;
    private final OutputStream out;

    /** Where the library finds su on a rooted board; nothing needs elevating here. */
    public static void setSuPath(String path) {
    }

    public SerialPort(File device, int baudrate, int parity, int dataBits, int stopBits, int flags)
            throws IOException, SecurityException {
        String target = System.getProperty("serial." + device.getPath());
        if (target != null) {
            int colon = target.lastIndexOf(':');
            socket = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            file = null;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } else {
            socket = null;
            file = new RandomAccessFile(device, "rw");
            in = new FileInputStream(file.getFD());
            out = new FileOutputStream(file.getFD());
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Closes the port; the streams may be closed already. */
    public void closeSerial() {
        try {
            if (socket != null) socket.close();
            if (file != null) file.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
