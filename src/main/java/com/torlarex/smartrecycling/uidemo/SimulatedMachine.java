package com.torlarex.smartrecycling.uidemo;

import android.os.Handler;
import android.os.Looper;

import com.torlarex.smartrecycling.algorithm.RvmAlgorithm;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.HardwareEvent;

/**
 * A simulated hardware port. Each command is passed to the listener; each
 * {@link HardwarePort#read} is answered as a {@link HardwareEvent.ParameterReported} after a
 * delay, unless the parameter is set to stay silent or to fail.
 */
final class SimulatedMachine implements HardwarePort {

    /** The machine's command events, posted to the machine log. */
    interface CommandListener {
        void onCommand(String event);
    }

    private final CommandListener commandListener;
    /**
     * Reports are always posted to the main thread, whichever thread called read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private RvmAlgorithm algorithm;
    /** Parameter whose report is withheld — a lost answer, so the read times out. */
    String silentParameterId;
    /** Parameter answered with a failure. */
    String failingParameterId;
    /** Milliseconds a controller takes to answer a read. */
    int readDelayMillis = 120;

    SimulatedMachine(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /** The algorithm that receives the reports. */
    void attach(RvmAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    private void command(String event) {
        commandListener.onCommand(event);
    }

    @Override
    public void setInspectionLight(boolean on) {
        command("light: " + (on ? "on" : "off"));
    }

    @Override
    public void read(String parameterId) {
        command("read → " + parameterId);
        // Unset ids are null and never equal a parameter, so by default every read is answered. A
        // silent parameter posts nothing, and the algorithm only sees a timeout.
        if (parameterId.equals(silentParameterId)) return;
        final boolean ok = !parameterId.equals(failingParameterId);
        final String detail = ok ? "simulated" : "simulated failure";
        // The algorithm field is read when the delayed task runs, so attach must happen before the
        // first report fires, 120 ms after the read by default.
        handler.postDelayed(
                () -> algorithm.submit(
                        new HardwareEvent.ParameterReported(parameterId, ok, detail)),
                readDelayMillis);
    }
}
