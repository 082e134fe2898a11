package com.caltevex.yyyiotlib.util;

/**
 * A sent control-board frame awaiting its answer: resent after 1 s, at most 3 times.
 */
public class PendingCommand {
    private static final long TIMEOUT_MS = 1000;
    private static final int MAX_RETRIES = 3;

    public byte[] data;
    public byte funcCode;
    public int retryCount;
    public long sendTime = System.currentTimeMillis();

    public PendingCommand(byte[] data, byte funcCode) {
        this.data = data;
        this.funcCode = funcCode;
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() - sendTime > TIMEOUT_MS;
    }

    public boolean canRetry() {
        return retryCount < MAX_RETRIES;
    }
}
