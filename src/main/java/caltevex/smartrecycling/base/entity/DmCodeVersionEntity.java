package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of the installed barcode list.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DmCodeVersionEntity {

    private Long id;
    private String version;
}
