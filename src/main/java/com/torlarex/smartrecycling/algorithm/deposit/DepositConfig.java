/*
 * Holds the tunable settings for deposit processing as public, mutable fields with default values,
 * so any code holding an instance can read or change them; DepositContext.observedMaterial reads
 * metalThreshold.
 */
package com.torlarex.smartrecycling.algorithm.deposit;

/**
 * Tunables for deposit processing.
 */
public final class DepositConfig {
    public int barcodeWindowMillis = 1000;
    public int barcodeDuplicateWindowMillis = 250;
    public int lateBarcodeGraceMillis = 1000;
    public int barcodeQueueMaxAgeMillis = 20000;
    public int barcodeQueueMax = 6;
    public int eyeTimeoutMillis = 3000;
    public int weightTimeoutMillis = 6000;
    public int visionTimeoutMillis = 4000;
    public int sizeTimeoutMillis = 2000;
    public int sizeToleranceMm = 10;
    public int doorOpenSettleMillis = 800;
    public int doorOpenSettleShortMillis = 0;
    public int beltExitLeadMm = 82;
    public int beltExitFallbackLengthMm = 350;
    public int doorNudgeIntervalMillis = 1000;
    public int doorBlockedTimeoutMillis = 30000;
    public int doorHoldAfterPassMillis = 1000;
    public int doorCloseRetryMillis = 250;
    public int doorClearNudgeMillis = 400;
    public int doorCloseClearMaxMillis = 10000;
    public int metalTimeoutMillis = 2000;
    public int passDoorTimeoutMillis = 5000;
    public int fraudVerdictTimeoutMillis = 3000;
    public int eye4FraudCheckMillis = 1600;
    public int returnTimeoutMillis = 5000;
    public int returnClearMaxMillis = 60000;
    public int visionEntryPx = 300;
    public int visionEye2Px = 740;
    public int visionEye3Px = 1100;
    public int visionEye4Px = 1300;
    public int visionAtFlapPx = 1550;
    public boolean beltRunsWhileWaiting = true;
    public int beltIdleRunMillis = 0;
    public int entryTimeoutMillis = 4000;
    public int attemptCodeStaleMillis = 5000;
    public int longStopAfterEye3Mm = 60;
    public boolean creepToEye4 = true;
    public int longContainerLengthMm = 250;
    /**
     * Metal readings at or above this value make DepositContext.observedMaterial report aluminium;
     * with 50, a reading of 50 counts as metal and 49 does not.
     */
    public int metalThreshold = 50;
    public double plasticDepositFee = 0.0;
    public double aluminiumDepositFee = 0.0;
    /**
     * The bin numbers default to 1 for plastic and 2 for aluminium; setting both to the same value
     * would give the two materials the same number.
     */
    public int plasticBin = 1;
    public int aluminiumBin = 2;
}
