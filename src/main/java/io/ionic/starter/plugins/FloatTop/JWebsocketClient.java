/*
 * Extends the java-websocket client so that an open is logged with the server URI and an error
 * with its stack trace. Incoming messages and closes are dropped at this level, so a subclass
 * overrides onMessage and onClose to act on them.
 */
package io.ionic.starter.plugins.FloatTop;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The WebSocket that carries DDP. The plug-in's subclass handles the messages.
 */
public class JWebsocketClient extends WebSocketClient {
    public JWebsocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i("JWebsocketClient", "open " + getURI());
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        Log.e("JWebsocketClient", "error", ex);
    }
}
