/*
 * Serialises every input through submit. Each event is queued, and the thread that finds the queue
 * idle drains it: it posts each event on the bus, then react acts on it, so events submitted
 * during handling run after the current one. react sends hardware-check events to a stepwise
 * check, keepalive expiries to Keepalive, and everything else to DepositEngine. The check reads
 * each parameter in list order under its own timer. Parameters that failed one check stay
 * outstanding, and the next check shows them as rechecking, posting StartupFaultsChanged as each
 * one is settled.
 */
package com.torlarex.smartrecycling.algorithm;

import com.torlarex.smartrecycling.algorithm.deposit.DepositConfig;
import com.torlarex.smartrecycling.algorithm.deposit.DepositEngine;
import com.torlarex.smartrecycling.algorithm.deposit.DepositState;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.algorithm.hardware.MachineReadiness;
import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.HardwareParameter;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.ReadinessItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * The machine's engine: the hardware check, the keepalive of the critical boards and the
 * deposits. Every input is submitted here, posted on {@link #events()} and then acted on; the
 * engine posts its own decisions on the same bus. Inputs are handled one at a time, in the order
 * they were submitted, whichever thread submits them.
 */
public final class RvmAlgorithm {

    /** The keepalive's timer; each expiry is one tick. */
    public static final String KEEPALIVE_TIMER = "keepalive";
    /**
     * Each tick judges the answers given since the last round of reads, then reads again.
     */
    static final long KEEPALIVE_PERIOD_MILLIS = 10_000;

    private final EventBus bus = new EventBus();
    private final Ports ports;
    private final HardwarePort hardware;
    private final List<HardwareParameter> parameters;
    private final DepositEngine deposit;
    private final Keepalive keepalive;

    private final Queue<Event> queue = new ArrayDeque<>();
    /**
     * True while some thread is draining the queue; guarded by the queue's lock.
     */
    private boolean draining;

    private boolean initRunning;
    /**
     * initIndex is the parameter being read. initTimer names that read's timer and is made unique
     * by initSeq, so an expiry from an earlier read never matches the current one.
     */
    private int initIndex;
    private String initTimer;
    private int initSeq;
    /**
     * The failures of the check in progress; finishInit copies them into outstanding.
     */
    private final List<HardwareParameter> failed = new ArrayList<>();
    /** Parameters that failed the last check, and those of them being read again. */
    private final List<HardwareParameter> outstanding = new ArrayList<>();
    private final List<HardwareParameter> rechecking = new ArrayList<>();

    public RvmAlgorithm(Ports ports, DepositConfig config, HardwarePort hardware, List<HardwareParameter> parameters) {
        this.ports = ports;
        this.hardware = hardware;
        this.parameters = parameters;
        // Readiness listens before anything is posted.
        new MachineReadiness(bus);
        deposit = new DepositEngine(ports, config, hardware, bus::post);
        List<HardwareParameter> critical = new ArrayList<>();
        // Only critical parameters are watched by the keepalive.
        for (HardwareParameter p : parameters) if (p.critical) critical.add(p);
        keepalive = new Keepalive(critical);
    }

    public EventBus events() {
        return bus;
    }

    public DepositState state() {
        return deposit.state();
    }

    public Keepalive keepalive() {
        return keepalive;
    }

    /** Hands an input to the engine; safe from any thread, also from inside a listener. */
    public void submit(Event event) {
        synchronized (queue) {
            queue.add(event);
            // A call further up this thread, or on another thread, is already draining and will
            // take this event, so this call returns at once.
            if (draining) return;
            draining = true;
        }
        while (true) {
            Event next;
            synchronized (queue) {
                // The poll and the clearing of draining share one lock, so an event added just
                // before draining ends is never stranded.
                next = queue.poll();
                if (next == null) {
                    draining = false;
                    return;
                }
            }
            try {
                bus.post(next);
                react(next);
            } catch (RuntimeException e) {
                // A failure is logged and draining goes on with the next event.
                log("failed on " + next.getClass().getSimpleName() + ": " + e);
            }
        }
    }

    private void react(Event e) {
        if (e instanceof HardwareEvent.InitRequested) {
            startInit();
        } else if (e instanceof HardwareEvent.ParameterReported) {
            HardwareEvent.ParameterReported r = (HardwareEvent.ParameterReported) e;
            keepalive.answered(r);
            // Only the answer for the parameter being checked moves the check on; other reports
            // only feed the keepalive.
            if (initRunning && parameters.get(initIndex).id.equals(r.parameterId)) {
                ports.timer().cancel(initTimer);
                checked(r.ok, r.detail);
            }
        } else if (e instanceof InputEvent.TimerExpired) {
            String name = ((InputEvent.TimerExpired) e).name;
            if (initRunning && name.equals(initTimer)) {
                // The read got no answer before its timeout; it counts as a failure and the check
                // moves on.
                checked(false, "no answer within " + parameters.get(initIndex).timeoutMillis + " ms");
            } else if (name.equals(KEEPALIVE_TIMER)) {
                keepalive.tick();
            } else {
                deposit.handle(e);
            }
        } else if (e instanceof InputEvent.DepositStarted && initRunning) {
            // The start is refused; its end keeps every listener of the start in step.
            bus.post(new OutputEvent.DepositEnded("refused: the hardware check is running"));
        } else {
            deposit.handle(e);
        }
    }

    private void startInit() {
        // No check starts while one is running or while the deposit is not IDLE.
        if (initRunning || deposit.state() != DepositState.IDLE) {
            log("hardware check not started: " + (initRunning ? "one is running" : "a deposit is running"));
            return;
        }
        initRunning = true;
        failed.clear();
        bus.post(new HardwareEvent.InitStarted());
        // Parameters still outstanding from the last check are marked as rechecking and posted at
        // once.
        if (!outstanding.isEmpty()) {
            rechecking.clear();
            rechecking.addAll(outstanding);
            postFaults();
        }
        // readNext increments first, so -1 starts at the first parameter. An empty list finishes
        // at once.
        initIndex = -1;
        readNext();
    }

    private void readNext() {
        initIndex++;
        if (initIndex == parameters.size()) {
            finishInit();
            return;
        }
        HardwareParameter p = parameters.get(initIndex);
        // The timer is armed before the read, whose answer may come back at once.
        initTimer = "init#" + (++initSeq);
        ports.timer().start(initTimer, p.timeoutMillis);
        hardware.read(p.id);
    }

    private void checked(boolean ok, String detail) {
        HardwareParameter p = parameters.get(initIndex);
        log("hardware check " + p.id + ": " + (ok ? "passed" : "FAILED") + " — " + detail);
        if (!ok) failed.add(p);
        // A recheck that passes leaves outstanding and one that fails stays there; in both cases
        // the fault lists are posted again.
        if (rechecking.remove(p)) {
            if (ok) outstanding.remove(p);
            postFaults();
        }
        readNext();
    }

    private void finishInit() {
        initRunning = false;
        // outstanding becomes exactly the failures of this check.
        outstanding.clear();
        outstanding.addAll(failed);
        rechecking.clear();
        bus.post(new HardwareEvent.InitCompleted(failed.isEmpty(), new ArrayList<>(failed)));
        postFaults();
        // The keepalive starts when a check completes; later calls return while it is running.
        keepalive.start();
    }

    private void postFaults() {
        bus.post(new HardwareEvent.StartupFaultsChanged(new ArrayList<>(outstanding), new ArrayList<>(rechecking)));
    }

    private static void log(String message) {
        AlgorithmLog.Holder.get().info("[RvmAlgorithm] " + message);
    }

    /**
     * Reads the critical boards every period; a board that has not answered well by the next
     * tick is silent. Posts {@link HardwareEvent.KeepaliveChanged} when the silent set changes.
     */
    public final class Keepalive {

        private final List<HardwareParameter> watched;
        private final Set<String> answered = new HashSet<>();
        private volatile boolean running;
        private String lastSilent;

        Keepalive(List<HardwareParameter> watched) {
            this.watched = watched;
        }

        void start() {
            // Returns when the keepalive is already running or has no critical parameters, so no
            // timer is armed in those cases.
            if (running || watched.isEmpty()) return;
            running = true;
            readAll();
        }

        public void stop() {
            running = false;
            ports.timer().cancel(KEEPALIVE_TIMER);
        }

        void answered(HardwareEvent.ParameterReported r) {
            // Only ok answers count; a failed report leaves the board silent.
            if (running && r.ok) answered.add(r.parameterId);
        }

        void tick() {
            if (!running) return;
            List<ReadinessItem> items = new ArrayList<>();
            StringBuilder silent = new StringBuilder();
            for (HardwareParameter p : watched) {
                boolean alive = answered.contains(p.id);
                items.add(new ReadinessItem(p.id, p.label, alive, alive ? null : "no answer"));
                if (!alive) silent.append(silent.length() > 0 ? ", " : "").append(p.label);
            }
            // lastSilent starts null, so the first tick always posts. Example: boards A and B with
            // only A answering gives "B", which is posted; another "B" on the next tick posts
            // nothing.
            if (!silent.toString().equals(lastSilent)) {
                lastSilent = silent.toString();
                bus.post(new HardwareEvent.KeepaliveChanged(silent.length() == 0, lastSilent,
                        Collections.unmodifiableList(items)));
            }
            readAll();
        }

        private void readAll() {
            // Cleared before the reads, so only replies to this round count at the next tick.
            answered.clear();
            // The timer is armed before the reads, as in readNext, because an answer may come back
            // at once.
            ports.timer().start(KEEPALIVE_TIMER, KEEPALIVE_PERIOD_MILLIS);
            for (HardwareParameter p : watched) hardware.read(p.id);
        }
    }
}
