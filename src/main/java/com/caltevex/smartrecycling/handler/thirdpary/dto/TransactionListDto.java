/*
 * Flattens an archived transaction and a posting record into one list row: the save time and
 * voucher come from the archive entity, while the order ID, serial number and container counts
 * come from the posting.
 */
package com.caltevex.smartrecycling.handler.thirdpary.dto;

import com.caltevex.smartrecycling.entity.PostingEntity;

import caltevex.smartrecycling.base.entity.ThrTransactionArchiveEntity;

import lombok.Data;

@Data
public class TransactionListDto {


    private String saveDateTime;
    private String orderId;
    private String voucherId;
    private String serialNumber;
    private Integer numberOfAcceptedContainers; // 接收容器总数
    private Integer numberOfRejectedContainers; // 拒收容器总数


    /**
     * Both arguments must be non-null, because each is dereferenced directly and a null throws
     * NullPointerException.
     */
    public TransactionListDto(ThrTransactionArchiveEntity entity, PostingEntity postingEntity) {
        this.saveDateTime = entity.getDate_time();
        this.voucherId = entity.getVoucherId();
        this.orderId = postingEntity.getOrderId();
        this.serialNumber = postingEntity.getSerialNumber();
        this.numberOfAcceptedContainers = postingEntity.getNumberOfAcceptedContainers();
        this.numberOfRejectedContainers = postingEntity.getNumberOfRejectedContainers();

    }
}
