package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A barcode paired with the data-matrix code read from the same container.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BarCodeDmCodeInfo {

    private Long id;
    private String barcode;
    private String dmCode;
}
