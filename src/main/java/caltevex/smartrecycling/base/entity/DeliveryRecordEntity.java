package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A deposit delivery record. Field order is the column order and the constructor order that
 * DeliveryRecordEntityDao.readEntity uses.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeliveryRecordEntity {

    private Long id;
    private String order_id;
    private String delivery_content;
    private String user_token;
    private String date_time;
    private long time_mills;
    private String loginType;
    private String loginValue;
    /** UPLOAD_STATUS is NOT NULL and bound without a null check, so it starts at 0. */
    private Integer uploadStatus = 0;
    private String rvmDetail;
    private Integer toPostService;
}
