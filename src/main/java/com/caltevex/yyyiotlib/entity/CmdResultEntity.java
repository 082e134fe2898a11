package com.caltevex.yyyiotlib.entity;

import lombok.Data;

/**
 * A parsed board answer, handed to {@code ControlCallBack.onResult} as JSON.
 */
@Data
public class CmdResultEntity {

    private int func_code;
    private int status;
    private int box_code;
    private String value;
    private String desc;
    private String raw_data;
    private int passage_num;
}
