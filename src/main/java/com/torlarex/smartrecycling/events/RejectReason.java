package com.torlarex.smartrecycling.events;

/** Why a container was given back. */
public enum RejectReason {
    UNKNOWN_BARCODE, NOT_RECOGNISED, WEIGHT, SIZE, MATERIAL, FRAUD
}
