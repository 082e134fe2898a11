package l88;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the L88 boards, which are devices: the control board, scan boards A and B and the
 * meter board (load cell and metal sensor), each on a loopback TCP port that the serial-port
 * stand-in maps a device path to. The control and meter boards speak "AA 55" frames (CRC-16/MODBUS
 * from the function code on) and answer from this program's own state; the scan boards send each
 * code as a line of text. Typed commands change the state: {@code scan A|B <code>},
 * {@code weight <g>}, {@code metal <frequency>}, {@code eyes <0|1> x4}, {@code door upper|lower|back
 * open|closed}, {@code lock upper|lower locked|unlocked}, {@code distance <mm>}, {@code badcrc},
 * {@code status}. Every frame received is printed.
 */
public final class BoardsStandIn implements Closeable {

    /** Starts the boards from the given port (default 7001) and the PLC four ports above them. */
    public static void main(String[] args) throws Exception {
        int base = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        BoardsStandIn boards = new BoardsStandIn(base);
        PlcStandIn plc = new PlcStandIn(base + 4);
        System.out.println("boards on 127.0.0.1: -Dserial./dev/ttyS1=127.0.0.1:" + boards.port("control")
                + " -Dserial./dev/ttyS3=127.0.0.1:" + boards.port("scanA")
                + " -Dserial./dev/ttyS2=127.0.0.1:" + boards.port("scanB")
                + " -Dserial./dev/ttyS6=127.0.0.1:" + boards.port("meter") + " -Dplc.address=127.0.0.1:" + (base + 4));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.trim().isEmpty()) System.out.println(boards.command(line.trim()));
        }
        boards.close();
        plc.close();
    }

    private final Board control;
    private final Board scanA;
    private final Board scanB;
    private final Board meter;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "boards-status");
        t.setDaemon(true);
        return t;
    });

    private boolean upperClosed = true, upperLocked = true, lowerClosed = true, lowerLocked = true, backClosed = true;
    private final boolean[] eyes = new boolean[4];
    private final boolean[] scannerPower = {true, true};
    private int weight;
    private int distance = 500;
    private int eyeReports;
    /** The entrance ring light's colour id (1 red, 2 green, 3 blue, 4 yellow), 0 before any command. */
    private int ringColour;
    private final byte[] machineId = {0x0C, (byte) 0xA1, (byte) 0xF2, (byte) 0xE3, (byte) 0xD4, (byte) 0xC5};
    private byte[] image;
    private int imageCrc;

    /** Listens from {@code basePort} up (control, scan A, scan B, meter); 0 takes free ports. */
    public BoardsStandIn(int basePort) throws IOException {
        control = new Board("control", basePort, this::onControlFrame);
        scanA = new Board("scanA", basePort == 0 ? 0 : basePort + 1, null);
        scanB = new Board("scanB", basePort == 0 ? 0 : basePort + 2, null);
        meter = new Board("meter", basePort == 0 ? 0 : basePort + 3, this::onMeterFrame);
        // The control board reports its sensors every second.
        ticker.scheduleAtFixedRate(() -> control.send(statusFrame()), 1, 1, TimeUnit.SECONDS);
    }

    public int port(String board) {
        switch (board) {
            case "control": return control.server.getLocalPort();
            case "scanA": return scanA.server.getLocalPort();
            case "scanB": return scanB.server.getLocalPort();
            default: return meter.server.getLocalPort();
        }
    }

    /** Carries out one typed command and says what it did. */
    public synchronized String command(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "scan": {
                int index = w[1].equalsIgnoreCase("A") ? 0 : 1;
                if (!scannerPower[index]) return "scan board " + w[1] + " is switched off";
                (index == 0 ? scanA : scanB).send((w[2] + "\r\n").getBytes(StandardCharsets.US_ASCII));
                return "scan board " + w[1] + " read " + w[2];
            }
            case "weight":
                weight = Integer.parseInt(w[1]);
                meter.send(weightFrame(3));
                meter.send(weightFrame(0));
                return "weight " + weight + " g";
            case "metal":
                meter.send(frame(-54, 0, concat(new byte[2], le32(Integer.parseInt(w[1])), new byte[4])));
                return "metal " + w[1];
            case "eyes":
                for (int i = 0; i < 4; i++) eyes[i] = w[i + 1].equals("1");
                control.send(frame(0x74, 0, concat(new byte[]{bit(eyes[0]), bit(eyes[1]), bit(eyes[2]), bit(eyes[3]),
                        (byte) ++eyeReports}, be32(System.currentTimeMillis() / 1000))));
                control.send(statusFrame());
                return "eyes " + Arrays.toString(eyes);
            case "door": {
                boolean closed = w[2].equals("closed");
                if (w[1].equals("upper")) upperClosed = closed;
                else if (w[1].equals("lower")) lowerClosed = closed;
                else backClosed = closed;
                control.send(statusFrame());
                return w[1] + " door " + w[2];
            }
            case "lock":
                if (w[1].equals("upper")) upperLocked = w[2].equals("locked");
                else lowerLocked = w[2].equals("locked");
                control.send(statusFrame());
                return w[1] + " lock " + w[2];
            case "distance":
                distance = Integer.parseInt(w[1]);
                return "distance " + distance + " mm";
            case "badcrc": {
                // The status with the upper door shown open, sent without its CRC fitting.
                byte[] f = statusFrame();
                f[11] ^= 1;
                control.send(f);
                return "sent a status frame with a bad CRC";
            }
            case "status":
                return "doors upper " + upperClosed + "/" + upperLocked + " lower " + lowerClosed + "/" + lowerLocked
                        + " back " + backClosed + ", eyes " + Arrays.toString(eyes) + ", weight " + weight
                        + " g, scanners " + Arrays.toString(scannerPower) + ", ring light " + ringColour;
            default:
                return "unknown command: " + line;
        }
    }

    private synchronized void onControlFrame(byte[] f) {
        byte[] payload = Arrays.copyOfRange(f, 8, f.length);
        switch (f[4]) {
            case 0x21:
                control.send(frame(0x21, 0, concat(new byte[]{(byte) 192, (byte) 168, 8, 88}, machineId)));
                break;
            case 0x76:
                control.send(frame(0x76, 0, "L88-CB 2.4.1".getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x56:
                control.send(weightFrame(0));
                break;
            case 0x57:
                control.send(frame(0x57, 0, concat(new byte[]{1, 0, 0, 0, 0, 0, 0}, new byte[]{
                        (byte) (distance >> 8), (byte) distance, 0, 0})));
                break;
            case 0x5B:
                // Scan board power: box 1 is A, 2 is B; the board confirms with 0x71.
                scannerPower[payload[0] - 1] = payload[1] == 1;
                control.send(frame(0x71, 0, new byte[]{payload[0], payload[1]}));
                break;
            case 0x5F:
                ringColour = payload[1];
                control.send(frame(0x5F, 0, null));
                break;
            case 0x23:
                image = new byte[le32(payload, 0)];
                imageCrc = (payload[4] & 0xFF) | (payload[5] & 0xFF) << 8;
                control.send(frame(0x23, 0, null));
                break;
            case 0x24: {
                int address = le32(payload, 0);
                System.arraycopy(payload, 6, image, address, Math.min(payload.length - 6, image.length - address));
                int next = address + payload.length - 6;
                if (next < image.length) {
                    control.send(frame(0x24, 0, concat(le32(next), new byte[]{0, (byte) 128})));
                } else {
                    control.send(frame(0x25, 0, new byte[]{(byte) (crc(image, 0) == imageCrc ? 1 : 2)}));
                }
                break;
            }
            case (byte) 0xD8:
                // The host's acknowledgement of a status report: nothing to answer.
                break;
            default:
                // Lamps and lights: acknowledged with their own code.
                control.send(frame(f[4], f[5], null));
        }
    }

    private synchronized void onMeterFrame(byte[] f) {
        if (f[4] == 0x76) meter.send(frame(0x76, 0, "L88-MB 1.0".getBytes(StandardCharsets.US_ASCII)));
        else if (f[4] == 0x56) meter.send(weightFrame(0));
    }

    /** The -55 status: locks (0 = locked), doors (1 = open), bins, eyes (1 = beam clear), compactor, back door. */
    private synchronized byte[] statusFrame() {
        return frame(-55, 0, new byte[]{0, bit(!upperLocked), bit(!lowerLocked), bit(!upperClosed), bit(!lowerClosed),
                0, 0, bit(!eyes[0]), bit(!eyes[1]), bit(!eyes[2]), bit(!eyes[3]), 0, bit(!backClosed)});
    }

    /** Scale 0; type 3 is the live reading, 0 the settled net weight. */
    private byte[] weightFrame(int type) {
        return frame(0x56, 0, concat(new byte[]{0, (byte) type}, le32(weight)));
    }

    static byte[] frame(int func, int status, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] f = new byte[8 + n];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[4] = (byte) func;
        f[5] = (byte) status;
        f[6] = (byte) n;
        f[7] = (byte) (n >> 8);
        if (n > 0) System.arraycopy(payload, 0, f, 8, n);
        int crc = crc(f, 4);
        f[2] = (byte) crc;
        f[3] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/MODBUS of {@code b[from..]}. */
    static int crc(byte[] b, int from) {
        int crc = 0xFFFF;
        for (int i = from; i < b.length; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static byte bit(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static byte[] be32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    @Override
    public void close() {
        ticker.shutdownNow();
        for (Board b : new Board[]{control, scanA, scanB, meter}) b.close();
    }

    /** One board: a loopback listener, its current client and, for the framed boards, a frame reader. */
    private static final class Board {
        final String name;
        final ServerSocket server;
        final java.util.function.Consumer<byte[]> onFrame;
        volatile Socket client;

        Board(String name, int port, java.util.function.Consumer<byte[]> onFrame) throws IOException {
            this.name = name;
            this.onFrame = onFrame;
            server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            Thread t = new Thread(this::serve, "board-" + name);
            t.setDaemon(true);
            t.start();
        }

        private void serve() {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    client = s;
                    read(s.getInputStream());
                } catch (IOException e) {
                    // The client went away; wait for the next one.
                }
            }
        }

        /** Cuts the byte stream into frames by the header and the length field. */
        private void read(InputStream in) throws IOException {
            byte[] buf = new byte[0];
            byte[] chunk = new byte[512];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf = concat(buf, Arrays.copyOf(chunk, n));
                while (buf.length >= 8) {
                    if (buf[0] != (byte) 0xAA || buf[1] != 0x55) {
                        buf = Arrays.copyOfRange(buf, 1, buf.length);
                        continue;
                    }
                    int length = 8 + ((buf[6] & 0xFF) | (buf[7] & 0xFF) << 8);
                    if (buf.length < length) break;
                    byte[] f = Arrays.copyOf(buf, length);
                    buf = Arrays.copyOfRange(buf, length, buf.length);
                    boolean good = crc(f, 4) == ((f[2] & 0xFF) | (f[3] & 0xFF) << 8);
                    System.out.println(name + " <- " + hex(f) + (good ? "" : "  (bad CRC, ignored)"));
                    if (good && onFrame != null) onFrame.accept(f);
                }
            }
        }

        void send(byte[] data) {
            Socket s = client;
            if (s == null) return;
            try {
                OutputStream out = s.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                client = null;
            }
        }

        void close() {
            try {
                server.close();
                if (client != null) client.close();
            } catch (IOException ignored) {
                // Closing anyway.
            }
        }

        private static String hex(byte[] f) {
            StringBuilder b = new StringBuilder();
            for (byte x : f) b.append(String.format("%02X ", x));
            return b.toString().trim();
        }
    }
}
