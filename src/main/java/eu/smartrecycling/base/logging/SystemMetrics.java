package eu.smartrecycling.base.logging;

/** Process-wide state the logger reads: the id of the open transaction, "" when none. */
public final class SystemMetrics {

    private static final SystemMetrics INSTANCE = new SystemMetrics();

    private volatile String transactionId = "";

    private SystemMetrics() {
    }

    public static SystemMetrics getInstance() {
        return INSTANCE;
    }

    public void setTransactionId(String id) {
        transactionId = id == null ? "" : id;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
