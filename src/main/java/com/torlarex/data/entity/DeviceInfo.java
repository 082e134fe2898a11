/*
 * Four string fields filled from the login reply; Lombok's @Data generates their accessors.
 */
package com.torlarex.data.entity;

import lombok.Data;

/** The login's answer. */
@Data
public class DeviceInfo {
    private String accessToken;
    private String deviceCode;
    private String deviceId;
    private String agentId;
}
