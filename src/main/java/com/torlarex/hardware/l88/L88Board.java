package com.torlarex.hardware.l88;

import android.content.Context;

import com.caltevex.yyyiotlib.serial.manager.helper.RvmHelper;
import com.caltevex.yyyiotlib.serial.manager.helper.SerialTestManager;

/**
 * L88 board wiring: which serial ports carry which board, and bringing the
 * Caltevex device online with {@link L88SensorAdapter} as its callback.
 */
public final class L88Board {

    /** Control board port. */
    public static final String CONTROL_BOARD_PORT = "/dev/ttyS1";

    /** Scan board A port. */
    public static final String SCAN_BOARD_A_PORT = "/dev/ttyS3";

    /** Scan board B port. */
    public static final String SCAN_BOARD_B_PORT = "/dev/ttyS2";

    /** Load-cell / weight board port. */
    public static final String METER_BOARD_PORT = "/dev/ttyS6";

    private L88Board() {
    }

    /**
     * Binds the vendor connection to the machine's boards: port paths first,
     * then device init, then the callbacks and the meter port.
     */
    public static void init(Context context) {
        // 1. Tell the SDK which serial ports the boards are on.
        RvmHelper.getInstance().setSerialPortPath(
                CONTROL_BOARD_PORT, SCAN_BOARD_A_PORT, SCAN_BOARD_B_PORT);

        // 2. Initialise the device.
        RvmHelper.getInstance().initDev(context, 1);

        // 3. Route control callbacks into the sensor adapter.
        RvmHelper.getInstance().addControlCallBack(L88SensorAdapter.get());

        // 4. Open the meter / weight port and route its callbacks to the adapter.
        SerialTestManager.getInstance().openMeterPort(context, METER_BOARD_PORT);
        // The callback is set after the meter port is opened, keeping the order step 4 describes.
        SerialTestManager.getInstance().setSerialPortCallback(L88SensorAdapter.get());
    }
}
