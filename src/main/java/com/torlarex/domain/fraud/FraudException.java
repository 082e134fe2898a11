package com.torlarex.domain.fraud;

/** The container did not go through the machine as a deposit should. */
public class FraudException extends Exception {

    public FraudException(String message) {
        super(message);
    }
}
