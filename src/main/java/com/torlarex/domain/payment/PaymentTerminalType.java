package com.torlarex.domain.payment;

/** Which payment terminal the build fits. */
public enum PaymentTerminalType {
    DISABLED, CARD_TERMINAL
}
