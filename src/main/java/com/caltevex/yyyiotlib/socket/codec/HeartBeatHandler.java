/*
 * Turns Apache MINA session events into local Android broadcasts, so app components learn when a
 * socket closes, receives bytes or finishes a send. Each callback looks up the SocketEntity that
 * SessionManager holds for the session and tags its broadcast with that entity's socket id and box
 * code. On close it also releases the entity's connector and removes the entity from
 * SessionManager. An exception closes the session at once, and MINA then runs the same close path.
 */
package com.caltevex.yyyiotlib.socket.codec;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.yyyiotlib.socket.SocketEntity;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;
import com.caltevex.yyyiotlib.util.LogUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class HeartBeatHandler extends IoHandlerAdapter {
    private final String TAG = "HeartBeatHandler";
    /**
     * When null, no broadcasts are sent, and sessionClosed also skips the connector teardown and
     * the SessionManager removal.
     */
    private Context mContext;
    public static final String BROADCAST_ACTION = "com.commonlibrary.mina.broadcast";
    public static final String MESSAGE = "message";

    public HeartBeatHandler(Context context) {
        this.mContext = context;
    }


    @Override
    public void sessionCreated(IoSession session) throws Exception {
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // The entity is found through the shared SessionManager registry by session; its socket id
        // and box code go into the close broadcast.
        SocketEntity entity = SessionManager.getInstance().getSocketIdBySession(session);

        if (mContext != null) {
            Intent intent = new Intent("com.caltevex.mina.close");
            intent.putExtra("socket_id", entity.getSocket_id());
            intent.putExtra("box_code", entity.getBoxCode());
            // The connector's filters are cleared and the connector disposed before listeners are
            // told of the close; only after the broadcast is the entity removed from
            // SessionManager.
            entity.getmSocketConnector().getFilterChain().clear();
            entity.getmSocketConnector().dispose();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            SessionManager.getInstance().removeSocketEntity(entity);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status)
            throws Exception {
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
            throws Exception {

        String now = ConnectUtils.stringNowTime();
        Log.d(TAG, now + " : client called exceptionCaught", cause);
        // closeNow closes without waiting for pending writes; MINA then calls sessionClosed, which
        // does the broadcast and cleanup.
        session.closeNow();
    }

    /**
     * 接受信息时间的处理
     */
    @Override
    public void messageReceived(IoSession session, Object message) {

        // The cast assumes the filter chain delivers byte arrays; any other message type throws
        // ClassCastException here.
        byte[] receiveMsg = (byte[]) message;
        SocketEntity entity = SessionManager.getInstance().getSocketIdBySession(session);
        LogUtil.i(TAG, entity.getSocket_id()
                + ":" + entity.getBoxCode() + "received message("
                + receiveMsg.length + "): " + byte2HexStr(receiveMsg) + "\n");

        if (mContext != null) {
            Intent intent = new Intent("com.caltevex.mina.msg");
            // The raw received bytes travel with the broadcast under "msg", next to the socket id
            // and box code.
            intent.putExtra("msg", receiveMsg);
            intent.putExtra("socket_id", entity.getSocket_id());
            intent.putExtra("box_code", entity.getBoxCode());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {

        // Only the sender's identity is broadcast here, not the payload that was sent.
        SocketEntity entity = SessionManager.getInstance().getSocketIdBySession(session);

        if (mContext != null) {
            Intent intent = new Intent("com.caltevex.mina.sendmsg");
            intent.putExtra("socket_id", entity.getSocket_id());
            intent.putExtra("box_code", entity.getBoxCode());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }


    /**
     * Renders bytes as space-separated uppercase hex pairs. Masking with 0xFF maps negative bytes
     * to 0..255, and single digits get a leading zero. For example, {0x0A, -1} gives "0a ff ",
     * which becomes "0A FF" after upper-casing and trimming. An empty array gives an empty string.
     */
    public static String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }
}
