package com.torlarex.domain.payment;

/** A payment terminal. */
public interface PaymentPort {
    boolean isConnected();
}
