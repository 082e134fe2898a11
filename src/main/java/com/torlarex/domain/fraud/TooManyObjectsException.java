package com.torlarex.domain.fraud;

/** More than one container is in view. */
public final class TooManyObjectsException extends FraudException {

    public TooManyObjectsException(String message) {
        super(message);
    }
}
