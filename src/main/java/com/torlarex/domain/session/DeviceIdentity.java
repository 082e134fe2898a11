package com.torlarex.domain.session;

/** Who the machine is, as the backend told it at login. */
public final class DeviceIdentity {

    /** The machine's serial number at the backend and at the third party. */
    public static volatile String DEVICE_CODE;
    /** The device id; it signs the third-party token. */
    public static volatile String YYY_DEVICE_ID;
    public static volatile String AGENT_ID;
    public static volatile String FIRMWARE_VERSION;
    /** The control board's id the machine logged in with. */
    public static volatile String MAC_ADDRESS;

    private DeviceIdentity() {
    }
}
