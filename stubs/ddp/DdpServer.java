/*
 * Stand-in for the app's Meteor-style DDP server, which can't be had here: a small WebSocket server
 * that speaks enough DDP for the app's calls. It keeps its users (resume token -> user id), the
 * methods called and the webrtc_p2pcall documents in memory.
 * Run on its own: DdpServer <port> <token>=<userId> ...
 */
package ddp;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DdpServer extends WebSocketServer {
    /** Every message received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final List<JSONObject> callDocs = new CopyOnWriteArrayList<>();
    private final Map<String, String> users;

    /** Per connection: the logged-in user and the subscriptions, name by id. */
    private static class Session {
        String userId;
        final Map<String, String> subs = new ConcurrentHashMap<>();
    }

    public DdpServer(int port, Map<String, String> users) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.users = users;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        Map<String, String> users = new ConcurrentHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            users.put(pair[0], pair[1]);
        }
        new DdpServer(Integer.parseInt(args[0]), users).start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            received.add(msg);
            Session session = conn.getAttachment();
            String id = msg.optString("id");
            // Message types other than these get no reply at all, whereas a Meteor server answers
            // an unknown message with an error message.
            switch (msg.optString("msg")) {
                case "connect":
                    send(conn, new JSONObject().put("msg", "connected").put("session", UUID.randomUUID().toString()));
                    // Sends a ping straight after connected, whereas a Meteor server pings only as
                    // a heartbeat after the link has been quiet.
                    send(conn, new JSONObject().put("msg", "ping"));
                    break;
                case "ping":
                    send(conn, new JSONObject().put("msg", "pong"));
                    break;
                case "sub":
                    session.subs.put(id, msg.getString("name"));
                    // Answers ready at once, with no documents sent first. On a Meteor server, the
                    // publication's current documents arrive as added messages before ready.
                    send(conn, new JSONObject().put("msg", "ready").put("subs", new JSONArray().put(id)));
                    break;
                case "unsub":
                    session.subs.remove(id);
                    send(conn, new JSONObject().put("msg", "nosub").put("id", id));
                    break;
                case "method":
                    method(conn, session, id, msg.getString("method"), msg.optJSONArray("params"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void method(WebSocket conn, Session session, String id, String name, JSONArray params) throws JSONException {
        JSONObject first = params == null ? new JSONObject() : params.optJSONObject(0);
        if (first == null) {
            first = new JSONObject();
        }
        JSONObject reply = new JSONObject().put("msg", "result").put("id", id);
        switch (name) {
            case "login":
                String userId = users.get(first.optString("resume"));
                if (userId == null) {
                    reply.put("error", error(403, "You've been logged out by the server. Please log in again."));
                } else {
                    session.userId = userId;
                    reply.put("result", new JSONObject().put("id", userId).put("token", first.getString("resume")));
                }
                break;
            case "track/conn/data":
                reply.put("result", true);
                break;
            case "workclock/position/report":
                if (session.userId == null) {
                    reply.put("error", error(403, "Must be logged in"));
                } else {
                    reply.put("result", true);
                }
                break;
            case "webrtc/p2pcall/call":
                JSONObject doc = new JSONObject().put("from", session.userId).put("to", first.optString("to"))
                        .put("callerName", first.optString("callerName"));
                String docId = UUID.randomUUID().toString();
                callDocs.add(new JSONObject(doc.toString()).put("_id", docId));
                JSONObject added = new JSONObject().put("msg", "added").put("collection", "webrtc_p2pcall")
                        .put("id", docId).put("fields", doc);
                for (WebSocket other : getConnections()) {
                    Session s = other.getAttachment();
                    if (s != null && doc.getString("to").equals(s.userId) && s.subs.containsValue("webrtc.p2pcall")) {
                        send(other, added);
                    }
                }
                reply.put("result", new JSONObject().put("_id", docId));
                break;
            default:
                reply.put("error", error(404, "Method '" + name + "' not found"));
        }
        // Sends only the result. A Meteor server follows each method's result with an updated
        // message, which this server never sends.
        send(conn, reply);
    }

    private static JSONObject error(int code, String reason) throws JSONException {
        return new JSONObject().put("error", code).put("reason", reason).put("message", reason + " [" + code + "]");
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("DDP stand-in listening on " + getPort());
    }
}
