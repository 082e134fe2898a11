/*
 * Tracks door, keepalive and startup-check state from bus events and turns it into a list of
 * readiness items, each with an id, label, ready flag and detail. Every handled event updates its
 * fields and then calls publishIfChanged. That method rebuilds the list, logs it and posts
 * ReadinessChanged only when the count, the overall verdict or any item's state differs from the
 * last post. The machine counts as ready only when every listed item is ready, and the keepalive
 * and startup items join the list only after their first event.
 */
package com.torlarex.smartrecycling.algorithm.hardware;

import com.torlarex.smartrecycling.algorithm.AlgorithmLog;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.ReadinessItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches hardware-originated events and publishes ReadinessChanged when any
 * sub-condition toggles.
 */
public final class MachineReadiness implements EventBus.Listener {

    private final EventBus bus;

    private boolean upperClosed;
    private boolean upperLocked;
    private boolean lowerClosed;
    private boolean lowerLocked;
    private boolean backClosed;
    /**
     * Until the first DoorsChanged arrives, all five door items report not ready with "no answer
     * yet", so the machine cannot look ready before the doors are known.
     */
    private boolean doorsReported;

    /**
     * These flags decide whether the startup and keepalive items are listed at all, so the list
     * has five, six or seven items.
     */
    private boolean startupReported;
    private boolean keepaliveReported;

    private boolean keepaliveAlive;

    private String keepaliveDetail;

    private String startupDetail;

    /**
     * Starts at -1, which no count can equal, so the first publishIfChanged call always posts.
     */
    private int lastReadyCount = -1;
    private boolean lastReady;
    private String lastStates;

    public MachineReadiness(EventBus bus) {
        this.bus = bus;
        bus.subscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof InputEvent.DoorsChanged) {
            InputEvent.DoorsChanged d = (InputEvent.DoorsChanged) event;
            upperClosed = d.upperClosed;
            upperLocked = d.upperLocked;
            lowerClosed = d.lowerClosed;
            lowerLocked = d.lowerLocked;
            backClosed = d.backClosed;
            doorsReported = true;
            publishIfChanged();
        } else if (event instanceof HardwareEvent.StartupFaultsChanged) {
            HardwareEvent.StartupFaultsChanged faults = (HardwareEvent.StartupFaultsChanged) event;
            startupReported = true;
            // An empty outstanding list leaves the detail null, and the startup item reads a null
            // detail as ready.
            startupDetail = faults.outstanding.isEmpty() ? null : describe(faults);
            publishIfChanged();
        } else if (event instanceof HardwareEvent.KeepaliveChanged) {
            HardwareEvent.KeepaliveChanged keepalive = (HardwareEvent.KeepaliveChanged) event;
            keepaliveReported = true;
            keepaliveAlive = keepalive.criticalAlive;
            // The silent list only goes into the detail text; readiness comes from criticalAlive
            // alone.
            keepaliveDetail = keepalive.criticalAlive ? null : "silent: " + keepalive.criticalSilent;
            publishIfChanged();
        }
    }

    /**
     * Builds the item list twice, once to count the ready items and once for its size; this is
     * false until the doors have reported.
     */
    public boolean isReady() {
        return readyCount() == items().size();
    }

    public List<ReadinessItem> items() {
        List<ReadinessItem> items = new ArrayList<ReadinessItem>();
        items.add(door("upperDoorClosed", "Upper door closed", upperClosed, "OPEN"));
        items.add(door("upperDoorLocked", "Upper door locked", upperLocked, "UNLOCKED"));
        items.add(door("lowerDoorClosed", "Lower door closed", lowerClosed, "OPEN"));
        items.add(door("lowerDoorLocked", "Lower door locked", lowerLocked, "UNLOCKED"));
        items.add(door("backDoorClosed", "Back door closed", backClosed, "OPEN"));
        if (keepaliveReported) {
            items.add(new ReadinessItem("hardwareAlive", "Hardware responding", keepaliveAlive, keepaliveDetail));
        }
        if (startupReported) {
            items.add(new ReadinessItem("startupCheck", "Startup check", startupDetail == null, startupDetail));
        }
        return items;
    }

    private ReadinessItem door(String id, String label, boolean closed, String whenWrong) {
        if (!doorsReported) {
            return new ReadinessItem(id, label, false, "no answer yet");
        }
        return new ReadinessItem(id, label, closed, closed ? null : whenWrong);
    }

    private int readyCount() {
        int ready = 0;
        for (ReadinessItem item : items()) {
            if (item.ready) {
                ready++;
            }
        }
        return ready;
    }

    private void publishIfChanged() {
        List<ReadinessItem> items = items();
        int ready = 0;
        StringBuilder states = new StringBuilder();
        for (ReadinessItem item : items) {
            if (item.ready) {
                ready++;
            }
            // The detail is appended even when it is null, so a change in the detail text alone
            // also counts as a change.
            states.append(item.id).append('=').append(item.ready).append(' ').append(item.detail).append('\n');
        }
        boolean isReady = ready == items.size();
        // Each item's state is compared too, which covers the total, because both can change while
        // the ready count does not. For example, 5/5 ready becomes 5/6 blocked when a failing
        // startup check first reports, and one door closing as another opens keeps the count.
        if (ready != lastReadyCount || isReady != lastReady || !states.toString().equals(lastStates)) {
            lastReadyCount = ready;
            lastReady = isReady;
            lastStates = states.toString();
            AlgorithmLog.Holder.get().info("[MachineReadiness.publishIfChanged] " + ready + "/" + items.size()
                    + (isReady ? " — ready for a transaction" : " — blocked by " + blockingLabels(items)));
            // The posted event carries the same list that the compared states were built from.
            bus.post(new HardwareEvent.ReadinessChanged(isReady, ready, items.size(), items));
        }
    }

    /**
     * Joins the outstanding labels and picks a note by comparing the two list sizes. For
     * outstanding A and B, two rechecking gives "failed: A, B (rechecking)", none gives "(run the
     * hardware check again)" and one gives "(partly rechecking)".
     */
    private static String describe(HardwareEvent.StartupFaultsChanged faults) {
        StringBuilder sb = new StringBuilder("failed: ");
        for (int i = 0; i < faults.outstanding.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(faults.outstanding.get(i).label);
        }
        if (faults.rechecking.size() == faults.outstanding.size()) {
            sb.append(" (rechecking)");
        } else if (faults.rechecking.isEmpty()) {
            sb.append(" (run the hardware check again)");
        } else {
            sb.append(" (partly rechecking)");
        }
        return sb.toString();
    }

    /**
     * Returns the labels of the items that are not ready, comma-separated, for the blocked log
     * line.
     */
    private static String blockingLabels(List<ReadinessItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ReadinessItem item : items) {
            if (item.ready) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item.label);
        }
        return sb.toString();
    }
}
