package com.caltevex.smartrecycling.entity;

import lombok.Data;

/**
 * A transaction as posted to the third-party server.
 */
@Data
public class PostingEntity {

    private String orderId;
    private String serialNumber;
    private Integer numberOfAcceptedContainers;
    private Integer numberOfRejectedContainers;
}
