/*
 * Checks the FloatTop plug-in's DDP behaviour end to end against the test server: connecting,
 * answering ping, login and the subscription it makes, logout, reconnecting after the server drops
 * the link, and method calls answered, rejected or queued while offline. Every test but the
 * offline one begins with connect, which waits for the first track/conn/data method. The offline
 * test queues calls first and connects afterwards.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;

/** The DDP link, login and server methods, against the stand-in server. */
public class DdpTest extends AppTest {
    @Test
    public void initConnectsAnswersPingAndReconnectsWithLogin() throws Exception {
        connect();
        // The server pings right after connected, so one pong shows the client answers pings.
        await(() -> count("pong", null) == 1);
        login();
        // The counts of 2 below expect a reconnect that repeats track/conn/data, logs in again
        // with the same token and subscribes anew.
        for (WebSocket conn : server.getConnections()) {
            conn.close();
        }
        await(() -> count("method", "login") == 2 && count("method", "track/conn/data") == 2);
        await(() -> count("sub", "webrtc.p2pcall") == 2);
    }

    @Test
    public void initWithoutAddressStopsReconnecting() throws Exception {
        connect();
        // init without a ddp address is expected to end reconnecting, so no second connect message
        // follows the close.
        assertTrue(answer(call("FloatTop", "init", "{}")).getBoolean("success"));
        for (WebSocket conn : server.getConnections()) {
            conn.close();
        }
        // A fixed wait, since there is no event to await for something that must not happen.
        Thread.sleep(6000);
        assertEquals(1, count("connect", null));
    }

    @Test
    public void loginSubscribesAndLogoutUnsubscribes() throws Exception {
        connect();
        login();
        await(() -> count("sub", "webrtc.p2pcall") == 1);
        // The token 'logout' is expected to log out, which sends an unsub for the subscription
        // made at login.
        assertTrue(answer(call("FloatTop", "login", "{token: 'logout'}")).getBoolean("success"));
        await(() -> count("unsub", null) == 1);
    }

    @Test
    public void loginRejectsWithoutTokenOrWithRefusedToken() throws Exception {
        connect();
        // With no token the plug-in rejects the call itself. With an unknown token the server's
        // 403 reason comes back. Neither case leads to a subscription.
        JSONObject missing = answer(call("FloatTop", "login", "{}"));
        assertEquals("need token to resume", missing.getJSONObject("error").getString("message"));
        JSONObject refused = answer(call("FloatTop", "login", "{token: 'stolen'}"));
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getJSONObject("error").getString("message").contains("logged out by the server"));
        assertEquals(0, count("sub", null));
    }

    @Test
    public void callMeteorResolvesAndRejectsWithTheServersAnswer() throws Exception {
        connect();
        JSONObject ok = answer(call("FloatTop", "callMeteor", "{name: 'webrtc/p2pcall/call', params: [{to: 'user-2'}]}"));
        // The plug-in returns the server's result under data.result; here that is the _id the
        // server gave the new call document.
        assertEquals(server.callDocs.get(0).getString("_id"), ok.getJSONObject("data").getJSONObject("result").getString("_id"));
        JSONObject error = answer(call("FloatTop", "callMeteor", "{name: 'nothing'}"));
        assertTrue(error.getJSONObject("error").getString("message").contains("Method 'nothing' not found"));
    }

    @Test
    public void callsMadeOfflineGoOutOnConnectAndNewerKeyReplacesQueued() throws Exception {
        // Made before connecting, so the calls are queued. Both calls with key 'k' share a slot
        // and the newer one replaces the older, so only b and c reach the server, in that order.
        String older = call("FloatTop", "callMeteor", "{name: 'webrtc/p2pcall/call', params: [{to: 'a'}], key: 'k'}");
        String newer = call("FloatTop", "callMeteor", "{name: 'webrtc/p2pcall/call', params: [{to: 'b'}], key: 'k'}");
        String other = call("FloatTop", "callMeteor", "{name: 'webrtc/p2pcall/call', params: [{to: 'c'}]}");
        connect();
        assertTrue(answer(newer).getBoolean("success"));
        assertTrue(answer(other).getBoolean("success"));
        assertEquals(2, server.callDocs.size());
        assertEquals("b", server.callDocs.get(0).getString("to"));
        assertEquals("c", server.callDocs.get(1).getString("to"));
    }
}
