package com.caltevex.yyyiotlib.socket.manager;

import com.caltevex.yyyiotlib.socket.SocketEntity;

import org.apache.mina.core.session.IoSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open MINA sessions and the socket each one belongs to.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<IoSession, SocketEntity> sessions = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void addSocketEntity(IoSession session, SocketEntity entity) {
        sessions.put(session, entity);
    }

    /** The socket of a registered session, or null. */
    public SocketEntity getSocketIdBySession(IoSession session) {
        return sessions.get(session);
    }

    public void removeSocketEntity(SocketEntity entity) {
        sessions.values().removeIf(e -> e == entity);
    }

    /** Closes every registered session and forgets them all. */
    public void closeSession() {
        for (IoSession session : sessions.keySet()) {
            session.closeNow();
        }
        sessions.clear();
    }
}
