/*
 * Checks that HeartBeatHandler turns receive, send and close events for a session registered in
 * SessionManager into local broadcasts, and that closing cleans up. A DummySession is registered
 * with a SocketEntity that names it box-7, gives box code 7 and holds a connector. After the
 * handler callbacks the main looper is idled so the queued broadcasts are delivered.
 * SessionManager is a singleton, so the session must be registered before the handler runs, and it
 * is expected to be gone afterwards.
 */
package com.caltevex.yyyiotlib.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltevex.yyyiotlib.socket.codec.HeartBeatHandler;
import com.caltevex.yyyiotlib.socket.manager.SessionManager;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatHandlerTest {

    @Test
    public void receiveSendAndCloseOfARegisteredSessionBecomeLocalBroadcasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> seen = new ArrayList<>();
        // One filter covers the received, sent and closed actions.
        IntentFilter filter = new IntentFilter("com.caltevex.mina.msg");
        filter.addAction("com.caltevex.mina.sendmsg");
        filter.addAction("com.caltevex.mina.close");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent);
            }
        }, filter);

        DummySession session = new DummySession();
        SocketEntity entity = new SocketEntity();
        entity.setSocket_id("box-7");
        entity.setBoxCode(7);
        NioSocketConnector connector = new NioSocketConnector();
        entity.setmSocketConnector(connector);
        // Registration lets the handler look up the socket id, box code and connector for this
        // session.
        SessionManager.getInstance().addSocketEntity(session, entity);

        HeartBeatHandler handler = new HeartBeatHandler(context);
        handler.messageReceived(session, new byte[]{0x01, 0x02});
        handler.messageSent(session, new byte[]{0x03});
        handler.sessionClosed(session);
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so nothing reaches the
        // receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // One broadcast per handler call, in call order.
        assertEquals(3, seen.size());
        assertEquals("com.caltevex.mina.msg", seen.get(0).getAction());
        // The received bytes travel as the msg extra, with their length kept.
        assertEquals(2, seen.get(0).getByteArrayExtra("msg").length);
        // The sent broadcast identifies the session by its socket id.
        assertEquals("box-7", seen.get(1).getStringExtra("socket_id"));
        assertEquals("com.caltevex.mina.close", seen.get(2).getAction());
        // The default of 0 makes the check fail if the close broadcast lacks the box code.
        assertEquals(7, seen.get(2).getIntExtra("box_code", 0));
        // Closing disposes the session's connector.
        assertTrue(connector.isDisposed());
        // The session's entry is removed from SessionManager.
        assertEquals(null, SessionManager.getInstance().getSocketIdBySession(session));
    }
}
