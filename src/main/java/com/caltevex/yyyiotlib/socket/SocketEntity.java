package com.caltevex.yyyiotlib.socket;

import org.apache.mina.core.service.IoConnector;

import lombok.Data;

/**
 * A MINA connection: its id, the box it serves and the connector that made it.
 */
@Data
public class SocketEntity {

    private String socket_id;
    private int boxCode;
    private IoConnector mSocketConnector;

    public IoConnector getmSocketConnector() {
        return mSocketConnector;
    }

    public void setmSocketConnector(IoConnector connector) {
        this.mSocketConnector = connector;
    }
}
