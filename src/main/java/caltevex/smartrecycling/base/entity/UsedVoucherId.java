package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A voucher id that has been redeemed.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsedVoucherId {

    private Long id;
    private String voucherId;
}
