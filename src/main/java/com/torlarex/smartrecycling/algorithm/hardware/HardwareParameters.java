package com.torlarex.smartrecycling.algorithm.hardware;

import com.torlarex.smartrecycling.events.HardwareParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every parameter of the hardware check, in the order it is read: the boards first, then the
 * network, the backend steps (each needs the one before), the barcode list (needs the template)
 * and the devices.
 */
public final class HardwareParameters {

    private static final long BOARD_MILLIS = 5_000;
    private static final long NETWORK_MILLIS = 15_000;
    /** The login first waits up to 20 s for the machine id, then for the backend. */
    private static final long LOGIN_MILLIS = 60_000;
    private static final long DOWNLOAD_MILLIS = 120_000;

    private static final List<HardwareParameter> ALL = Collections.unmodifiableList(Arrays.asList(
            new HardwareParameter("controlBoard", "Control board", BOARD_MILLIS, true),
            new HardwareParameter("scanBoardA", "Scan board A", BOARD_MILLIS, true),
            new HardwareParameter("scanBoardB", "Scan board B", BOARD_MILLIS, true),
            new HardwareParameter("meterBoard", "Meter board", BOARD_MILLIS, true),
            new HardwareParameter("plc", "PLC", BOARD_MILLIS, true),
            new HardwareParameter("network", "Network", NETWORK_MILLIS, false),
            new HardwareParameter("server", "Server", NETWORK_MILLIS, false),
            new HardwareParameter("machineLogin", "Machine login", LOGIN_MILLIS, false),
            new HardwareParameter("machineTemplate", "Machine template", NETWORK_MILLIS, false),
            new HardwareParameter("machineConfig", "Machine config", NETWORK_MILLIS, false),
            new HardwareParameter("barcodeDatabase", "Barcode database", DOWNLOAD_MILLIS, false),
            new HardwareParameter("printer", "Printer", NETWORK_MILLIS, false),
            new HardwareParameter("aiCamera", "AI camera", NETWORK_MILLIS, false),
            new HardwareParameter("paymentTerminal", "Payment terminal", NETWORK_MILLIS, false)));

    private HardwareParameters() {
    }

    public static List<HardwareParameter> all() {
        return ALL;
    }
}
