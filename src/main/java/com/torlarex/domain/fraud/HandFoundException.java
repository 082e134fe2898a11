package com.torlarex.domain.fraud;

/** A hand reached in after the container was sized. */
public final class HandFoundException extends FraudException {

    public HandFoundException(String message) {
        super(message);
    }
}
