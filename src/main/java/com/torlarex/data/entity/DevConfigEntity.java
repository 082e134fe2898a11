package com.torlarex.data.entity;

import lombok.Data;

/** The machine's template from the backend. */
@Data
public class DevConfigEntity {

    private ThirdPartyApiServer thirdPartyApiServer;
    private HardwareSetting hardwareSetting;
    private CurrencySymbol currencySymbol;
    private StorageTiering storageTiering;

    /** The third-party barcode server; {@code thirdServerStatus} "y" switches it on. */
    @Data
    public static class ThirdPartyApiServer {
        private String serverDomain;
        private String thirdServerStatus;
    }

    @Data
    public static class HardwareSetting {
        private String motorPosition;
        private Integer startingSpeedOfMotor;
        private Integer speedAfterMotorStartup;
        private String operatorLoginPassword;
    }

    @Data
    public static class CurrencySymbol {
        private String currency;
    }

    /** Storage tiering values; a null one keeps the handler's current value. */
    @Data
    public static class StorageTiering {
        private Long ageMillis;
        private Long videoAgeMillis;
        private Long minPassIntervalMillis;
        private Long internalFreeMinBytes;
        private Long internalFreeCriticalBytes;
        private Long perFileTimeoutMillis;
        private Long videoTimeoutMillis;
    }
}
