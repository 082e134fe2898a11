package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A container counted in a transaction.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Containers {

    private Long id;
    private String orderId;
    private String barcode;
}
