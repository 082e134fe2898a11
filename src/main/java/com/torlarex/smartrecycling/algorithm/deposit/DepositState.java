package com.torlarex.smartrecycling.algorithm.deposit;

/** Where a deposit stands; only IDLE and WAIT_BARCODE are not busy with a container. */
public enum DepositState {
    IDLE, WAIT_BARCODE, LOOKUP, MEASURE, FRAUD_CHECK
}
