package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An article of the barcode list. Field names are the JSON keys of the backend and vendor lists.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BarCodeInfo {

    private Long id;
    private String barcode;
    private String name;
    private String material;
    private String containerType;
    private Integer weightMin;
    private Integer weightMax;
    private Integer lengthMin;
    private Integer lengthMax;
    private Integer heightMin;
    private Integer heightMax;
    private Double depositFee;
    private String DMRecognitionType;
}
