/*
 * Carries one transaction's data: the limits expected for the scanned item, the measurements taken
 * and the verdict. reset clears it between transactions, and observedMaterial combines the metal
 * and vision readings into one material.
 */
package com.torlarex.smartrecycling.algorithm.deposit;

import com.torlarex.smartrecycling.events.Material;
import com.torlarex.smartrecycling.events.RejectReason;

/** Mutable per-transaction data. */
public final class DepositContext {
    public String barcode;
    public boolean barcodeKnown;
    public String dmCode;

    public int minWeightGrams;
    public int maxWeightGrams;
    public Material expectedMaterial = Material.UNKNOWN;
    public int minLengthMm;
    public int maxLengthMm;
    public int minHeightMm;
    public int maxHeightMm;
    public double depositFee;

    /**
     * These boxed measurements stay null until set, so a missing value can be told apart from a
     * real zero.
     */
    public Integer weightGrams;
    public Integer measuredLengthMm;
    public Integer measuredHeightMm;
    public Material visionMaterial = Material.UNKNOWN;
    public Boolean visionSawContainer;
    public Integer metalFrequency;
    public int visionRightEdgePx;
    public String stopPosition;
    public Boolean stopPositionOk;
    public Boolean accepted;
    public RejectReason rejectReason;
    public String rejectDetail;

    /**
     * Package-private, so only code in this package can clear the context; it returns every field
     * to its declared starting value.
     */
    void reset() {
        barcode = null;
        barcodeKnown = false;
        dmCode = null;
        minWeightGrams = 0;
        maxWeightGrams = 0;
        expectedMaterial = Material.UNKNOWN;
        minLengthMm = 0;
        maxLengthMm = 0;
        minHeightMm = 0;
        maxHeightMm = 0;
        depositFee = 0;
        weightGrams = null;
        measuredLengthMm = null;
        measuredHeightMm = null;
        visionMaterial = Material.UNKNOWN;
        visionSawContainer = null;
        metalFrequency = null;
        visionRightEdgePx = 0;
        stopPosition = null;
        stopPositionOk = null;
        accepted = null;
        rejectReason = null;
        rejectDetail = null;
    }

    /**
     * The metal reading wins over vision: with threshold 50, a frequency of 60 gives ALUMINIUM
     * whatever vision saw. A null or lower reading falls back to the vision material, or to
     * PLASTIC when that is UNKNOWN. The null check also stops a missing Integer from being
     * unboxed.
     */
    public Material observedMaterial(DepositConfig config) {
        if (metalFrequency != null && metalFrequency >= config.metalThreshold) {
            return Material.ALUMINIUM;
        }
        return visionMaterial != Material.UNKNOWN ? visionMaterial : Material.PLASTIC;
    }
}
