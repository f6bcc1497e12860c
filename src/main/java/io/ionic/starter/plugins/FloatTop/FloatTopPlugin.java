/*
 * Capacitor plugin that keeps a DDP websocket open to the URL passed to init. It queues method
 * calls until the server answers "connected" and hands each "result" message to the queued invoker
 * with the same id. A successful resume-token login starts location tracking and subscribes to
 * incoming calls. While the app is in the background, documents added to webrtc_p2pcall raise a
 * notification. Location changes are cached for getLatestLocation and reported when needReport is
 * set. When the socket closes, state is reset, unanswered calls are marked unsent and a reconnect
 * runs 5 seconds later.
 */
package io.ionic.starter.plugins.FloatTop;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.ionic.starter.FrontService;
import io.ionic.starter.GeoHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "FloatTop")
public class FloatTopPlugin extends Plugin {

    /**
     * Set in load so other classes can reach the loaded plugin.
     */
    public static FloatTopPlugin instance = null;

    public boolean needReport = false;
    private String ddpUrl = null;
    private JSObject locCached = null;
    /**
     * Set by handleOnStop and cleared by handleOnRestart; it decides whether an incoming call
     * raises a notification.
     */
    private Boolean atBack = false;
    /**
     * Receives every DDP "added" message. This override acts only on webrtc_p2pcall documents, and
     * only while the app is in the background.
     */
    private final CollectionProxy cp = new CollectionProxy(){
        @Override
        public void onCollectionAdd(String collectName, String id, JSONObject _data){
            Log.i("col", collectName + " " + id);
            if (collectName.equals("webrtc_p2pcall") && atBack) {
                // 来电通知只在后台才需要发提示
                Log.e("add call", "wake up");
                // The notification is built only on API 23 and above; if callerName is missing,
                // the text starts with an empty name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String callerName = "";
                    try {
                        callerName = _data.getString("callerName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FrontService.instance.buildNotification(callerName + "来电了", "");
                }
            }
        }
    };
    private GeoHelper gh = new GeoHelper() {
        @Override
        public boolean handleLocationChanged(AMapLocation amapLocation) {
            boolean r = super.handleLocationChanged(amapLocation);
            if (!r) {
                // 无变化
                return false;
            }
            // The cache is updated even when reporting is off, so getLatestLocation still sees the
            // newest fix.
            locCached = lastLocJson;
            if (!needReport) {
                return true;
            }
            Log.e("updated loc", lastLocJson.toString());
            // 上报地址
            JSArray params = new JSArray();
            params.put(lastLocJson);
            // The fixed key makes callMethod drop any older report still in the queue. For
            // example, two fixes taken while offline leave only the second report to send.
            callMethod(new DDPMethodInvoker("workclock/position/report", params, "position-report") {
                @Override
                public void onSuccess(JSONObject obj) {
                    Log.i("REPORT POSITION", "SUCCESS ###########");
                }
            });
            return true;
        }
    };
    private int reqId = 1;
    private JWebsocketClient client = null;
    /**
     * True while the floating ball is shown, so stop and restart show and hide it only once.
     */
    private boolean showed = false;
    /**
     * createWebsocketClient does nothing while either of these two flags is true.
     */
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Calls waiting for a result. Entries stay here after sending until their result arrives, and
     * all access holds this plugin's monitor.
     */
    private ArrayList<DDPMethodInvoker> invokers = new ArrayList<>();
    private DDPSubscriber callSub = null;
    private String token = null;
    private boolean hasLogin = false;
    private Toast reportToast;


    @Override
    public void load() {
        // ddpUrl is still null here, so createWebsocketClient returns without connecting; the
        // first real connection comes from init.
        FrontService.mainView = this.bridge.getWebView();
        createWebsocketClient();
        reportToast = Toast.makeText(getContext(), "位置上报成功", Toast.LENGTH_LONG);
        instance = this;
    }

    @Override
    protected void handleOnStop() {
        atBack = true;
        // The ball appears only when FrontService is running and reporting is on; atBack is set in
        // every case.
        if (!showed && FrontService.instance != null) {
            if (!needReport) {
                return;
            }
            showed = true;
            FrontService.instance.showBall();
        }
    }

    @Override
    protected void handleOnRestart() {
        atBack = false;
        if (showed && FrontService.instance != null) {
            showed = false;
            FrontService.instance.hideBall();
        }
    }

    private void trackConn(){
        JSArray params = new JSArray();
        JSObject resume = new JSObject();
        resume.put("device", "app");
        resume.put("side", "native");
        params.put(resume);
        // No callbacks; its result only removes it from the queue.
        callMethod(new DDPMethodInvoker("track/conn/data", params){

        });
    }

    private void onConnect(){
        // connected is set before trackConn, so its callMethod sends at once instead of waiting in
        // the queue.
        connected = true;
        connecting = false;
        trackConn();
        doCall();
    }

    private void createWebsocketClient(){
        // An old client is closed only when it is neither connected nor connecting.
        if (client != null) {
            if (connected || connecting) {
                return;
            }
            // 先关闭原本的client
            client.close();
        }
        if (ddpUrl == null) {
            return;
        }
        // 创建ddp连接
        URI uri =  URI.create(ddpUrl);
        // Set before connect so a second call, such as the reconnect timer, returns early while
        // the handshake is in progress.
        connecting = true;
        client = new JWebsocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.i("Message",message);
                super.onMessage(message);

                JSONObject resp;
                try {
                    resp = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // getJSONValue returns null when the key is missing, so messages without "msg" are
                // ignored.
                String msgType = getJSONValue(resp, "msg");
                if (msgType == null) {
                    return;
                }
                Log.i("DDP MESSAGE ", msgType);
                if (msgType.equals("connected")) {
                    onConnect();
                } else if(msgType.equals("ping")) {
                    // Replies to the server's heartbeat so it keeps the connection open.
                    client.send("{\"msg\":\"pong\"}");
                } else if(msgType.equals("failed")) {
                   // The server refused the protocol version. The flags are cleared, but no
                   // reconnect is scheduled here.
                   connected = false;
                   connecting = false;
                } else if(msgType.equals("result")) {
                    String id = getJSONValue(resp, "id");
                    Log.i("HANDLE DDP RESULT", message);
                    String e;
                    // Uses the same monitor as the synchronized callMethod and doCall, so the
                    // queue cannot change during the search. The callbacks run while the lock is
                    // held.
                    synchronized (FloatTopPlugin.this) {
                        int len = invokers.size();
                        if(len < 1){
                            return;
                        }
                        Log.i("HANDLE DDP RESULT ID", id);
                        for(int i=0; i < len; i++){
                            DDPMethodInvoker mi = invokers.get(i);
                            if (id.equals(mi.id)) {
                                // match
                                invokers.remove(mi);
                                Log.e("DDP REVOKE-------------", mi.id + " left " + invokers.size());
                                // A missing "error" field means success. Callbacks get the whole
                                // result message, not just its "result" field.
                                e = getJSONValue(resp, "error");
                                if (e == null) {
                                    mi.onSuccess(resp);
                                }else {
                                    mi.onError(e);
                                }
                                break;
                            }
                        }
                    }
                } else if (msgType.equals("added")) {
                    // 这个可能是推送
                    String collectName = getJSONValue(resp, "collection");
                    String id = getJSONValue(resp, "id");
                    // The fields are passed on as JSON text.
                    String fields = getJSONValue(resp, "fields");
                    cp.handleCollectAdd(collectName, id, fields);
                }
            }
            private String getJSONValue(JSONObject data, String path) {
                String r = null;
                try {
                    r = data.getString(path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return r;
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);

                // DDP handshake. The server's "connected" reply leads to onConnect.
                client.send("{\"msg\":\"connect\",\"version\":\"1\",\"support\":[\"1\",\"pre2\",\"pre1\"]}");

                // Runs when a token is held but the session is not logged in, as after a
                // reconnect. Because connected is still false, the login waits in the queue and is
                // sent by onConnect.
                if (!hasLogin && token != null) {
                    // 重连自动登录
                    callMethod(new DDPMethodInvoker("login", getLoginParams()) {
                        @Override
                        public void onSuccess(final JSONObject obj) {
                            super.onSuccess(obj);
                            Log.e("DDP Login", "SUCCESS-------------");
                            onLogin();
                        }

                        @Override
                        public void onError(String msg) {
                            super.onError(msg);
                            // A failed resume clears the token, so later reconnects stop trying
                            // it.
                            onLogout();
                            Log.e("DDP Login", "FAIL-------------");
                        }
                    });
                }
            }
            @Override
            public void onClose(int code, String reason, boolean remote) {
                connected = false;
                connecting = false;
                hasLogin = false;
                // the server drops the subscription with the connection, so the re-login sends it again
                callSub = null;
                // pending calls are sent again on the next connection
                synchronized (FloatTopPlugin.this) {
                    for (DDPMethodInvoker pending : invokers) {
                        // Clearing calling lets doCall send these calls again, with the same ids,
                        // after the next "connected".
                        pending.calling = false;
                    }
                }
                Log.e("WEBSOCKET----", "CLOSED ---" + code + " -- " + reason);
                // A one-shot timer that cancels itself after its single run.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // 自动重连
                        createWebsocketClient();
                        timer.cancel();
                    }
                };
                timer.schedule(task, 5000);
            }
        };
        // Connects asynchronously; onOpen and onMessage drive the rest of the handshake.
        client.connect();
    }

    private void onLogin(){
        Log.e("onLOgin", "onLogin ----- ");
        // Prevents onOpen from sending the login again until a close resets this flag.
        hasLogin = true;
        // 登录启动定位
        gh.init(this.getContext());
        gh.start();
        // The call subscription is sent once per login. onLogout and a closed connection clear callSub
        // so the next login subscribes again.
        if (callSub == null ) {
            Log.e("onLOgin", "call sub ----- ");
            // 这个订阅用作接收主叫的内容
            callSub = new DDPSubscriber("webrtc.p2pcall", new JSArray());
            String sub = callSub.pack(true);
            client.send(sub);
        }
    }

    private void onLogout(){
        token = null;
        hasLogin = false;
        gh.stop();
        if (callSub != null) {
            String unsub = callSub.pack(false);
            // The send can fail when the socket is already closed. The error is only logged, and
            // callSub is cleared anyway.
            try {
                client.send(unsub);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        callSub = null;
    }

    @PluginMethod()
    public void login(final PluginCall call) {
        // The value "logout" is not a token: it logs out locally and resolves at once.
        String data = call.getString("token");
        if (data == null) {
            call.reject("need token to resume");
            return;
        } else if (data.equals("logout")) {
            // 退出
            onLogout();
            call.resolve();
            return;
        } else {
            token = data;
        }
        // Queued like any other call. The JS promise settles only when the server's result
        // arrives, so it waits across reconnects.
        callMethod(new DDPMethodInvoker("login", getLoginParams()) {
            @Override
            public void onSuccess(final JSONObject obj) {
                super.onSuccess(obj);
                onLogin();
                call.resolve();
            }

            @Override
            public void onError(String msg) {
                super.onError(msg);
                call.reject(msg);
            }
        });
    }

    @PluginMethod()
    public void markNeedReport(PluginCall call){
        String report = call.getString("report");
        Log.i("MARK NEEP REPORT", String.valueOf(report));
        // Only "Y" turns reporting on; any other value, or none, turns it off.
        if (report != null && report.equals("Y")) {
            needReport = true;
        } else {
            needReport = false;
        }
        call.resolve();
    }

    @PluginMethod()
    public void callMeteor(final PluginCall call) {
        final String name = call.getString("name");
        // Params default to an empty array. A key, if given, replaces any queued call with the
        // same key.
        JSArray params = call.getArray("params", new JSArray());
        String key = call.getString("key");
        callMethod(new DDPMethodInvoker(name, params, key) {
            @Override
            public void onError(String msg) {
                call.reject(msg);
            }
            @Override
            public void onSuccess(final JSONObject obj) {
                try {
                    JSObject data = new JSObject(obj.toString());
                    call.resolve(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the result cannot be copied, the call still resolves, with an empty
                    // object.
                    call.resolve(new JSObject());
                }
            }
        });
    }

    @PluginMethod()
    public void init(PluginCall call){
        String ddpServer = call.getString("ddp");
        Log.i("SETUP DDP", String.valueOf(ddpServer));
        // With no URL, later reconnect attempts close the idle client and then stop, because
        // createWebsocketClient returns when ddpUrl is null.
        if (ddpServer == null) {
            // 退出
            ddpUrl = null;
            call.resolve();
            return;
        }
        ddpUrl = ddpServer;
        // If a client is already connected or connecting, the new URL takes effect only after that
        // connection closes.
        createWebsocketClient();
        call.resolve();
    }

    @PluginMethod()
    public void getLatestLocation(PluginCall call) {
        // Starting location here does not wait for a fix; this call still resolves with the cached
        // value, which may be null.
        if (locCached == null) {
            // 补一个
            gh.start();
        }
        String t = "";
        if (locCached != null) {
            t = locCached.toString();
        }
        Log.e("float", "resolve location to web-view" + t);
        call.resolve(locCached);
    }

    private JSArray getLoginParams(){
        JSArray params = new JSArray();
        JSObject resume = new JSObject();
        // DDP resume login takes one argument: {resume: token}.
        resume.put("resume", token);
        params.put(resume);
        return params;
    }

    private synchronized void callMethod(DDPMethodInvoker invoker) {
        // Older entries with the same key are removed even if already sent. For example, with A
        // (key k, id 3) waiting, adding B (key k, id 5) removes A, and A's later result matches
        // nothing and is dropped.
        if (invoker.key != null) {
            Iterator<DDPMethodInvoker> it = invokers.iterator();
            while (it.hasNext()) {
                DDPMethodInvoker queued = it.next();
                if (queued.key != null && invoker.key.equals(queued.key)) {
                    // 新的key覆盖老的
                    it.remove();
                    Log.i("ddp-call-queue", "remove outof time " + queued.key + " id = " + queued.id);
                }
            }
        }
        invokers.add(invoker);
        doCall();
    }

    private synchronized void doCall(){
        // Calls wait in the queue until onConnect runs doCall again.
        if (!connected) {
            Log.e("DDP CALL --- ", "DELAY----CALL ");
            return;
        }
        if (invokers.size() < 1){
            return;
        }

        for(int i = 0 ; i < invokers.size(); i++){
            DDPMethodInvoker invoker = invokers.get(i);
            Log.i("DDP CALL --- ", "SEND CALL -" + invoker.id + ";name " + invoker.name);
            // Each queued call goes out once per connection; calling stays true until onClose
            // resets it.
            if(invoker == null || invoker.calling){
                continue;
            }
            JSObject json = new JSObject();
            json.put("msg", "method");
            json.put("method", invoker.name);
            json.put("id", invoker.id);
            // Both constructors set paramsArray; the JSObject params field is sent only when the
            // array is null.
            if (invoker.paramsArray != null) {
                json.put("params", invoker.paramsArray);
            } else {
                json.put("params", invoker.params);
            }
            // Marked as sent before sending, so an overlapping doCall cannot send it twice.
            invoker.calling = true;
            client.send(json.toString());
        }
    }
}
