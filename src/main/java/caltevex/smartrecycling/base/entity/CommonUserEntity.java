package caltevex.smartrecycling.base.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user known to the machine.
 * Field order is the column order and the constructor order of its DAO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonUserEntity {

    private Long id;
    private String userName;
    private String userToken;
}
