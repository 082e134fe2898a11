/*
 * Tests the camera-side rules: ContainerSizing turns a run of steady detections into a size or a
 * final outcome, and FraudDetection throws on hands, extra containers, backward or returning
 * movement, and reports a deposit pulled back past the photo eyes. can() builds the box a
 * calibrated pinhole camera would show for a can of known length and diameter, so sizes can be
 * checked in millimetres. ContainerSizing is started with Limits before frames are fed;
 * FraudDetection is started with startFraudDetection, whose reference may be null.
 */
package com.torlarex.logic;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlarex.domain.detection.Detection;
import com.torlarex.domain.fraud.FraudException;
import com.torlarex.domain.fraud.HandFoundException;
import com.torlarex.domain.fraud.TooManyObjectsException;
import com.torlarex.logic.dimension.CameraPerspektiveCorrection;
import com.torlarex.logic.dimension.PinholeSizeModel;
import com.torlarex.logic.fraud.ContainerReference;
import com.torlarex.logic.fraud.FraudDetection;
import com.torlarex.logic.vision.ContainerSizing;
import com.torlarex.logic.vision.ContainerSizing.Outcome;
import com.torlarex.logic.vision.ContainerSizing.Result;

import org.junit.Test;

public class VisionRulesTest {

    private static ContainerSizing sizing() {
        // The expected sizes below, 115 × 1.2 and 66 × 0.5, use the first two factors passed here.
        ContainerSizing sizing = new ContainerSizing(new CameraPerspektiveCorrection(), 1.2f, 0.5f, 0.7f, line -> { });
        // start() must run before onFrame, and a later start() begins a new measurement on the
        // same instance.
        sizing.start(ContainerSizing.Limits.NONE);
        return sizing;
    }

    private static Detection box(String className, int left, int top, int right, int bottom) {
        return new Detection(className, 0.9f, left, top, right, bottom);
    }

    /** The box the calibrated camera shows of a can lying on the belt from x0Mm off the axis. */
    private static Detection can(double x0Mm, double lengthMm, double diameterMm) {
        PinholeSizeModel.Calibration c = PinholeSizeModel.EUROPE_2026_09_12;
        // h is the lens height above the belt, topMm the height of the can's top below the lens,
        // x1Mm the far end of the can.
        double h = c.lensToBeltMm, topMm = h - diameterMm, x1Mm = x0Mm + lengthMm;
        // Half the box height in pixels: a lying cylinder of diameter d seen from h − d/2 above
        // its axis subtends asin(d/2 / (h − d/2)) on each side, and tan times the focal length
        // gives pixels.
        double half = c.focalLengthPx * Math.tan(Math.asin(diameterMm / 2 / (h - diameterMm / 2)));
        // Each end takes the depth that puts it furthest out in the image: the can's top (h − d)
        // when that end lies on the far side of the axis, the belt (h) otherwise.
        return box("can", (int) Math.round(c.principalPointXPx + c.focalLengthPx * x0Mm / (x0Mm < 0 ? topMm : h)),
                (int) Math.round(c.principalPointYPx - half),
                (int) Math.round(c.principalPointXPx + c.focalLengthPx * x1Mm / (x1Mm > 0 ? topMm : h)),
                (int) Math.round(c.principalPointYPx + half));
    }

    /**
     * Fails if a final result comes before the last frame; returns the result of the last frame.
     */
    private static Result feed(ContainerSizing sizing, int frames, Detection... seen) {
        Result result = null;
        for (int i = 0; i < frames; i++) {
            assertTrue(result == null || !result.isFinal());
            result = sizing.onFrame(asList(seen));
        }
        return result;
    }

    @Test
    public void aSteadySingleContainerIsSizedByTheModelAndTheRatiosAtTheEntryAndAtTheFlap() {
        // The can spans −220 to −105 mm, then 100 to 215 mm, so both depth branches in can() are
        // used.
        for (double x0Mm : new double[] {-220, 100}) {
            ContainerSizing sizing = sizing();
            Detection can = can(x0Mm, 115, 66);
            Detection bottle = box("bottle", can.getLeft(), can.getTop(), can.getRight(), can.getBottom());
            // A low-confidence detection at the far right, which does not stop the run from being
            // sized.
            Detection weak = new Detection("bottle", 0.5f, 1800, 100, 1900, 200);
            feed(sizing, 1, box("can", can.getLeft(), can.getTop() - 20, can.getRight(), can.getBottom() + 20));
            // the size jumped: the stable run starts again here
            assertFalse(sizing.onFrame(asList(can, weak)).isFinal());
            assertFalse(sizing.onFrame(asList(can)).isFinal());
            // The last frame calls the box a bottle, but the result below keeps the class "can".
            Result result = sizing.onFrame(asList(bottle));
            assertEquals(Outcome.SIZED, result.outcome);
            // The width allows 1 mm for pixel rounding in can().
            assertEquals(115 * 1.2, result.dimension.getWidth(), 1);
            assertEquals(66 * 0.5, result.dimension.getHeight(), 1);
            assertArrayEquals(new int[] {can.getLeft(), can.getTop(), can.getRight(), can.getBottom()},
                    result.boxPixels);
            assertEquals("can", result.className);
        }
    }

    @Test
    public void truncatedNothingAndTwoContainersEndFinalAndStaySo() {
        ContainerSizing sizing = sizing();
        // The box spans 380 to 1420 in x, past both limits of 400 and 1400, so every frame sees it
        // cut off.
        sizing.start(new ContainerSizing.Limits(400, 0, 1400, 1080));
        Detection tooLong = box("bottle", 380, 420, 1420, 660);
        Result truncated = feed(sizing, ContainerSizing.FRAME_BUDGET, tooLong);
        assertEquals(Outcome.TRUNCATED, truncated.outcome);
        assertEquals("bottle", truncated.className);

        sizing.start(ContainerSizing.Limits.NONE);
        Result nothing = feed(sizing, ContainerSizing.FRAME_BUDGET);
        assertEquals(Outcome.NO_CONTAINER, nothing.outcome);
        // Once a result is final, further frames return that same object.
        assertSame(nothing, sizing.onFrame(asList(can(0, 115, 66))));

        sizing.start(ContainerSizing.Limits.NONE);
        // Two cans far apart, seen for STABLE_FRAMES frames, end as TOO_MANY_OBJECTS.
        Result two = feed(sizing, ContainerSizing.STABLE_FRAMES, box("can", 300, 400, 700, 640),
                box("can", 900, 400, 1300, 640));
        assertEquals(Outcome.TOO_MANY_OBJECTS, two.outcome);
    }

    private static FraudDetection watching(ContainerReference reference) {
        FraudDetection fraud = new FraudDetection();
        // The second argument is null in every test here.
        fraud.startFraudDetection(reference, null);
        return fraud;
    }

    /**
     * A 400-pixel-wide can box ending at right, always at the same height.
     */
    private static Detection at(int right) {
        return box("can", right - 400, 400, right, 640);
    }

    /**
     * Checks for the base FraudException itself, not one of its subclasses such as
     * HandFoundException.
     */
    private static void assertMovementFraud(FraudDetection fraud, Detection seen) {
        try {
            fraud.processNewFrame(asList(seen));
            fail("no fraud at " + seen);
        } catch (FraudException expected) {
            assertEquals(FraudException.class, expected.getClass());
        }
    }

    @Test
    public void aHandCountsOnlyInTwoFramesInARow() throws FraudException {
        FraudDetection fraud = watching(null);
        Detection hand = box("hand", 500, 100, 700, 300);
        fraud.processNewFrame(asList(hand));
        fraud.processNewFrame(asList(at(900)));
        fraud.processNewFrame(asList(hand));
        try {
            fraud.processNewFrame(asList(hand));
            fail();
        } catch (HandFoundException expected) {
            // the second frame in a row
        }
    }

    @Test(expected = TooManyObjectsException.class)
    public void aSecondContainerApartIsFraudButOneSeenTwiceIsNot() throws FraudException {
        FraudDetection fraud = watching(null);
        // The bottle box overlaps the can at 500 to 900 almost fully, so one container seen twice
        // passes.
        fraud.processNewFrame(asList(at(900), box("bottle", 520, 380, 910, 650)));
        // A second can from 1000 to 1300, apart from the first, throws TooManyObjectsException.
        fraud.processNewFrame(asList(at(900), box("can", 1000, 400, 1300, 640)));
    }

    @Test
    public void theContainerMayNotGoBackNorLeaveTheViewAndComeBack() throws FraudException {
        // a stale reference, left from an earlier container elsewhere, is no start point
        FraudDetection fraud = watching(new ContainerReference(1300, 400, 1700, 640));
        // Moving from 900 to 1000 passes and a step back to 970 still passes, but 950 below
        // throws.
        fraud.processNewFrame(asList(at(900)));
        fraud.processNewFrame(asList(at(1000)));
        fraud.processNewFrame(asList(at(970)));
        assertMovementFraud(fraud, at(950));

        // With a reference ending at 1000 as start point, a can ending at 950 has moved back and
        // throws.
        assertMovementFraud(watching(new ContainerReference(600, 400, 1000, 640)), at(950));

        fraud = watching(null);
        fraud.processNewFrame(asList(at(900)));
        // After GONE_FRAMES empty frames the container counts as gone, so the next sighting at
        // 1000 throws.
        for (int i = 0; i < FraudDetection.GONE_FRAMES; i++) {
            fraud.processNewFrame(asList());
        }
        assertMovementFraud(fraud, at(1000));
    }

    @Test
    public void pulledBackBeforeEyeFourIsFraudButPassingEyeFourIsNot() {
        FraudDetection fraud = watching(null);
        // Eye 1 then eye 2 then all clear reports true: the container came back out before eye 4.
        assertFalse(fraud.addEyeLightHistory(false, false, false, false));
        assertFalse(fraud.addEyeLightHistory(true, false, false, false));
        assertFalse(fraud.addEyeLightHistory(false, true, false, false));
        assertTrue(fraud.addEyeLightHistory(false, false, false, false));

        // Starting again clears the eye history, so the earlier sequence does not carry over.
        fraud.startFraudDetection(null, null);
        // Eye 3, eye 4, then all clear returns false, because eye 4 was passed.
        assertFalse(fraud.addEyeLightHistory(false, false, true, false));
        assertFalse(fraud.addEyeLightHistory(false, false, false, true));
        assertFalse(fraud.addEyeLightHistory(false, false, false, false));
    }
}
