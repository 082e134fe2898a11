package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A transaction archived for the third-party server.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThrTransactionArchiveEntity {

    private Long id;
    private String orderId;
    private String date_time;
    private String voucherId;
}
