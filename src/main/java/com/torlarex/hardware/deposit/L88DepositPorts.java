package com.torlarex.hardware.deposit;

import com.torlarex.hardware.log.HwLog;
import com.torlarex.hardware.motor.BeltSettings;
import com.torlarex.hardware.motor.L88MotorCore;
import com.torlarex.hardware.motor.SorterDoorHandler;
import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.algorithm.port.VisionPort;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.Material;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The L88's ports for the deposit engine: a judged container goes through the sorter door into
 * its material's bin (bin 1 on the left, bin 2 on the right), or back out to the customer.
 */
public final class L88DepositPorts {

    /** How long the belt runs to carry a container off. */
    static final long BELT_RUN_MILLIS = 3_000;

    private final int plasticBin;
    private final int aluminiumBin;
    /** One move at a time, off the engine's thread. */
    private final ExecutorService mover = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "deposit-mover");
        t.setDaemon(true);
        return t;
    });

    public L88DepositPorts(Consumer<Event> sink, int plasticBin, int aluminiumBin) {
        this.plasticBin = plasticBin;
        this.aluminiumBin = aluminiumBin;
    }

    public Ports ports(VisionPort vision, AndroidTimerPort timer) {
        return new Ports(vision, timer, new Ports.ContainerPort() {
            @Override
            public void sort(Material material) {
                int bin = material == Material.ALUMINIUM ? aluminiumBin : plasticBin;
                mover.execute(() -> sortInto(bin));
            }

            @Override
            public void giveBack() {
                mover.execute(() -> runBelt(BeltSettings.reverse(1), "give back"));
            }
        });
    }

    private void sortInto(int bin) {
        SorterDoorHandler door = SorterDoorHandler.get();
        if (!(bin == 1 ? door.moveLeftAwait() : door.moveRightAwait())) {
            HwLog.get().w("[L88DepositPorts] sorter did not take bin " + bin);
        }
        runBelt(BeltSettings.forward(5), "bin " + bin);
        door.moveCenterAwait();
    }

    private void runBelt(int command, String what) {
        L88MotorCore core = L88MotorCore.get();
        if (!core.conveyorAwait(command)) {
            HwLog.get().w("[L88DepositPorts] belt did not run for " + what);
            return;
        }
        try {
            Thread.sleep(BELT_RUN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        core.conveyorAwait(0);
    }
}
