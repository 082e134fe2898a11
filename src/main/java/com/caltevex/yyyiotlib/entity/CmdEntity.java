package com.caltevex.yyyiotlib.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A command for a serial port, passed as JSON to {@code ISerialPort.sendCmdToPort(String)}.
 * Function codes of 0x80 and above are given as negative ints.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CmdEntity {

    private int func_code;
    private int box_code;
    private int status;
    private String value;
    private String name;
}
