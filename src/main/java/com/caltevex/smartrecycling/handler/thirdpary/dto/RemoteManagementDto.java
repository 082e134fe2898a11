/*
 * Holds a remote-management command and two string parameters; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.caltevex.smartrecycling.handler.thirdpary.dto;

import lombok.Data;

/**
 * 远程管理处理
 *
 */

@Data
public class RemoteManagementDto {
    /**
     * 命令
     */
    private String command;

    private String param1;
    private String param2;
}
