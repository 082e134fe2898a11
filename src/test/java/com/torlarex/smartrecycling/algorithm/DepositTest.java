/*
 * Drives RvmAlgorithm through Harness by submitting input events and checking what comes out:
 * output events, the state sequence, calls on the recorded vision and container ports, and
 * hardware calls. The tests cover a full deposit of a bottle, a can and an unknown code ending in
 * a voucher request. They also cover each rule that gives a container back, the timeouts for
 * missing weight and verdict, late verdicts, finishing while a container is still in work, and a
 * doorway held blocked too long. Timeouts are reached by advancing the Robolectric main looper,
 * which runs the algorithm's timers.
 */
package com.torlarex.smartrecycling.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlarex.data.barcode.BarcodeArticleLookup;
import com.torlarex.smartrecycling.algorithm.deposit.DepositState;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.Material;
import com.torlarex.smartrecycling.events.OutputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;
import com.torlarex.smartrecycling.events.RejectReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.utils.DataSourceOperator;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    /**
     * Only light and scanner switches are recorded here. read is ignored because no hardware
     * parameters are configured.
     */
    private final List<String> hardwareCalls = Collections.synchronizedList(new ArrayList<>());
    private final HardwarePort hardware = new HardwarePort() {
        @Override public void read(String id) { }
        @Override public void setInspectionLight(boolean on) { hardwareCalls.add("light " + on); }
        @Override public void setBarcodeScannersEnabled(boolean on) { hardwareCalls.add("scanners " + on); }
    };
    private final Harness h = new Harness(hardware, Collections.emptyList());

    private void submit(InputEvent e) {
        h.algorithm.submit(e);
    }

    /**
     * Weight must be 10..weightMax, length lengthMax − 20..lengthMax, and height 50..70. For
     * example, lengthMax 210 gives 190..210.
     */
    private static BarCodeInfo article(String code, String material, int weightMax, int lengthMax, double fee) {
        BarCodeInfo a = new BarCodeInfo();
        a.setBarcode(code);
        a.setName(code);
        a.setMaterial(material);
        a.setWeightMin(10);
        a.setWeightMax(weightMax);
        a.setLengthMin(lengthMax - 20);
        a.setLengthMax(lengthMax);
        a.setHeightMin(50);
        a.setHeightMax(70);
        a.setDepositFee(fee);
        return a;
    }

    /** The readings of one container, then the clean verdict once the watch has ended. */
    private void measure(int grams, int lengthMm, Material seen, Integer metal) {
        // Submits the weight, the size (height 60 lies in the article's 50..70), the
        // classification and the metal reading in this order. A null metal value means no metal
        // reading.
        submit(new InputEvent.WeightStable(grams));
        submit(new InputEvent.VisionSized(lengthMm, 60));
        submit(new InputEvent.VisionClassified(true, seen));
        submit(new InputEvent.MetalMeasured(metal));
    }

    private List<String> states() {
        List<String> out = new ArrayList<>();
        // Keeps only each transition's target state, in the order the transitions happened.
        for (OutputEvent.StateChanged s : h.all(OutputEvent.StateChanged.class)) out.add(s.to);
        return out;
    }

    @Test
    public void depositOfABottleACanAndAnUnknownCodeEndsInAVoucherRequest() throws Exception {
        // An article with material "P" at 0.25 and one with material "A" at 0.15. The first is
        // sorted as PLASTIC and the second as ALUMINIUM.
        DataSourceOperator.getInstance().insertBarCodeInfoToDb(article("5000000000001", "P", 40, 210, 0.25));
        DataSourceOperator.getInstance().insertBarCodeInfoToDb(article("5000000000002", "A", 20, 120, 0.15));
        // The lookup listens to the algorithm's own events and answers each BarcodeLookupRequested
        // through the sink, which is why the test waits for MEASURE.
        h.algorithm.events().subscribe(new BarcodeArticleLookup(h.sink)::onEvent);

        submit(new InputEvent.DepositStarted());
        submit(new InputEvent.BarcodeScanned("A", "5000000000001"));
        assertEquals("5000000000001", h.last(OutputEvent.BarcodeLookupRequested.class).barcode);
        Harness.await(() -> h.algorithm.state() == DepositState.MEASURE);
        // 30 g lies in 10..40 and 200 mm lies in 190..210, so the container reaches FRAUD_CHECK.
        measure(30, 200, Material.PLASTIC, null);
        assertEquals(DepositState.FRAUD_CHECK, h.algorithm.state());
        submit(new InputEvent.FraudVerdict(false, "clean"));
        assertEquals(1, h.all(OutputEvent.ContainerAccepted.class).size());

        submit(new InputEvent.BarcodeScanned("B", "5000000000002"));
        Harness.await(() -> h.algorithm.state() == DepositState.MEASURE);
        // Vision sees UNKNOWN, but the metal reading of 80 still leads to sort [ALUMINIUM] in the
        // calls below. Weight 15 lies in 10..20 and length 115 lies in 100..120.
        measure(15, 115, Material.UNKNOWN, 80);
        submit(new InputEvent.FraudVerdict(false, "clean"));

        // No such code was inserted, so the container is rejected as UNKNOWN_BARCODE and given
        // back.
        submit(new InputEvent.BarcodeScanned("A", "4000000000000"));
        Harness.await(() -> h.last(OutputEvent.ContainerRejected.class) != null);
        assertEquals(RejectReason.UNKNOWN_BARCODE, h.last(OutputEvent.ContainerRejected.class).reason);

        submit(new InputEvent.DepositFinished(PayoutKind.VOUCHER));
        OutputEvent.PayoutRequested payout = h.last(OutputEvent.PayoutRequested.class);
        assertEquals(PayoutKind.VOUCHER, payout.kind);
        assertEquals(1, payout.bottles);
        assertEquals(1, payout.cans);
        // Accepted containers count per kind. The unknown-code container counts as returned.
        assertEquals(1, payout.returned);
        assertEquals(0.25, payout.bottleAmount, 1e-9);
        assertEquals(0.15, payout.canAmount, 1e-9);
        assertTrue(h.last(OutputEvent.DepositEnded.class).cause.contains("1 bottles, 1 cans, 1 returned"));
        assertEquals(DepositState.IDLE, h.algorithm.state());

        // Each accepted container goes WAIT_BARCODE → LOOKUP → MEASURE → FRAUD_CHECK. The rejected
        // code goes straight from LOOKUP back to WAIT_BARCODE before the deposit returns to IDLE.
        assertEquals("[WAIT_BARCODE, LOOKUP, MEASURE, FRAUD_CHECK, WAIT_BARCODE, LOOKUP, MEASURE, FRAUD_CHECK,"
                + " WAIT_BARCODE, LOOKUP, WAIT_BARCODE, IDLE]", states().toString());
        // Each accepted container runs size, class and fraud tracking and is then sorted by
        // material. The unknown code is given back. Detection is switched on at the start and off
        // at the end.
        assertEquals("[setDetectionActive [true], startSizeMeasurement, startClassification, startFraudTracking,"
                + " stopFraudTracking, sort [PLASTIC], stopSizeMeasurement, startSizeMeasurement,"
                + " startClassification, startFraudTracking, stopFraudTracking, sort [ALUMINIUM],"
                + " stopSizeMeasurement, giveBack, stopSizeMeasurement, setDetectionActive [false]]",
                h.calls.toString());
        // Scanners go on at the start, the inspection light goes on and off for each measured
        // container, one more light off comes with the unknown code or the finish, and the
        // scanners go off at the end.
        assertEquals("[scanners true, light true, light false, light true, light false, light false, scanners false]",
                hardwareCalls.toString());
    }

    /** Starts a deposit and brings one container with this article to MEASURE. */
    private void container(Material expected, int weightMax, int lengthMin, int lengthMax) {
        // A deposit is started only when none is running. Suffixing the code with the number of
        // lookups so far gives each scan a new barcode. The resolution answers the lookup
        // directly.
        if (h.algorithm.state() == DepositState.IDLE) submit(new InputEvent.DepositStarted());
        submit(new InputEvent.BarcodeScanned("A", "c" + h.all(OutputEvent.BarcodeLookupRequested.class).size()));
        submit(new InputEvent.BarcodeResolved(true, 10, weightMax, expected, lengthMin, lengthMax, 0, 0, 0.25));
    }

    private RejectReason rejection() {
        OutputEvent.ContainerRejected r = h.last(OutputEvent.ContainerRejected.class);
        // Null while nothing has been rejected yet.
        return r == null ? null : r.reason;
    }

    @Test
    public void eachRuleGivesTheContainerBack() {
        // The size tolerance (10 mm) lets 220 mm pass and stops 221 mm.
        container(Material.PLASTIC, 40, 190, 210);
        // 220 mm is the 210 mm maximum plus the 10 mm tolerance, so it still passes. 221 mm is
        // rejected as SIZE.
        measure(30, 220, Material.PLASTIC, null);
        assertEquals(DepositState.FRAUD_CHECK, h.algorithm.state());
        submit(new InputEvent.FraudVerdict(false, "clean"));
        assertEquals(1, h.all(OutputEvent.ContainerAccepted.class).size());
        container(Material.PLASTIC, 40, 190, 210);
        measure(30, 221, Material.PLASTIC, null);
        assertEquals(RejectReason.SIZE, rejection());

        container(Material.PLASTIC, 40, 190, 210);
        // 41 g is one over the 40 g maximum.
        measure(41, 200, Material.PLASTIC, null);
        assertEquals(RejectReason.WEIGHT, rejection());

        // A metal reading at the threshold makes a plastic-looking container aluminium.
        container(Material.PLASTIC, 40, 0, 0);
        // The expected material is plastic, so turning the container into aluminium ends in a
        // MATERIAL rejection.
        measure(30, 200, Material.PLASTIC, h.config.metalThreshold);
        assertEquals(RejectReason.MATERIAL, rejection());

        container(Material.PLASTIC, 40, 0, 0);
        // These readings arrive in a different order from measure(), with size last, and the
        // classification is not recognised, so the result is NOT_RECOGNISED.
        submit(new InputEvent.WeightStable(30));
        submit(new InputEvent.VisionClassified(false, Material.UNKNOWN));
        submit(new InputEvent.MetalMeasured(null));
        submit(new InputEvent.VisionSized(200, 60));
        assertEquals(RejectReason.NOT_RECOGNISED, rejection());

        // A fraud verdict while measuring gives the container back at once; the verdicts still
        // due from the four watches ended above come first.
        container(Material.PLASTIC, 40, 0, 0);
        submit(new InputEvent.VisionSized(200, 60));
        // These four clean verdicts are taken as the late verdicts of the four earlier watches, so
        // the state stays MEASURE.
        for (int i = 0; i < 4; i++) submit(new InputEvent.FraudVerdict(false, "clean"));
        assertEquals(DepositState.MEASURE, h.algorithm.state());
        submit(new InputEvent.FraudVerdict(true, "a hand in the chamber", InputEvent.FraudVerdict.Kind.HAND));
        assertEquals(RejectReason.FRAUD, rejection());
        assertEquals(DepositState.WAIT_BARCODE, h.algorithm.state());
        // Five rejections in total: size, weight, material, not recognised and fraud.
        assertEquals(5, h.all(OutputEvent.ContainerRejected.class).size());
    }

    @Test
    public void missingReadingsTimeOutAndALateVerdictIsNotTakenForTheNextContainer() {
        container(Material.PLASTIC, 40, 0, 0);
        submit(new InputEvent.VisionSized(200, 60));
        submit(new InputEvent.VisionClassified(true, Material.PLASTIC));
        // Size and class arrive but no weight. After weightTimeoutMillis the container is rejected
        // with WEIGHT and detail "no stable weight".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(h.config.weightTimeoutMillis));
        assertEquals(RejectReason.WEIGHT, rejection());
        assertEquals("no stable weight", h.last(OutputEvent.ContainerRejected.class).detail);

        // The watch of the rejected container still sends its clean verdict; it is not this one's.
        container(Material.PLASTIC, 40, 0, 0);
        // This verdict belongs to the rejected container's watch and must not settle the new
        // container.
        submit(new InputEvent.FraudVerdict(false, "clean"));
        measure(30, 200, Material.PLASTIC, null);
        assertEquals(DepositState.FRAUD_CHECK, h.algorithm.state());
        // No verdict at all: the container is taken as clean, and the late one is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(h.config.fraudVerdictTimeoutMillis));
        assertEquals(1, h.all(OutputEvent.ContainerAccepted.class).size());
        // The verdict arrives after the timeout has already accepted the container, so the
        // rejection count stays at one, the weight rejection above.
        submit(new InputEvent.FraudVerdict(true, "late", InputEvent.FraudVerdict.Kind.MOVEMENT));
        assertEquals(1, h.all(OutputEvent.ContainerRejected.class).size());

        // Finishing while a container is on the belt waits for its verdict.
        container(Material.PLASTIC, 40, 0, 0);
        // A container is in MEASURE, so finishing is deferred and no DepositEnded appears yet.
        submit(new InputEvent.DepositFinished(PayoutKind.VOUCHER));
        assertNull(h.last(OutputEvent.DepositEnded.class));
        measure(30, 200, Material.PLASTIC, null);
        submit(new InputEvent.FraudVerdict(false, "clean"));
        // Two bottles: the one accepted by timeout above and this one.
        assertEquals(2, h.last(OutputEvent.PayoutRequested.class).bottles);
        assertEquals(DepositState.IDLE, h.algorithm.state());
    }

    @Test
    public void aDoorwayBlockedTooLongIsReportedAndItsClearing() {
        // The first eye is held true for doorBlockedTimeoutMillis, which must bring a DoorBlocked
        // with blocked true.
        submit(new InputEvent.PhotoEyesChanged(true, false, false, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(h.config.doorBlockedTimeoutMillis));
        OutputEvent.DoorBlocked blocked = h.last(OutputEvent.DoorBlocked.class);
        assertTrue(blocked.blocked);
        assertTrue(blocked.millisBlocked >= h.config.doorBlockedTimeoutMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        submit(new InputEvent.PhotoEyesChanged(false, false, false, false));
        OutputEvent.DoorBlocked clear = h.last(OutputEvent.DoorBlocked.class);
        assertEquals(false, clear.blocked);
        // After 250 ms more, clearing the eyes reports blocked false with the whole blocked time,
        // at least the timeout plus 250 ms.
        assertTrue(clear.millisBlocked >= h.config.doorBlockedTimeoutMillis + 250L);
    }
}
