package com.torlarex.smartrecycling.events;

/** How the customer takes the deposit: a printed voucher, or a donation that needs a backend. */
public enum PayoutKind {
    VOUCHER, DONATION
}
