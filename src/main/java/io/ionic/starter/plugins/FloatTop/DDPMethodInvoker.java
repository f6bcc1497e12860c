/*
 * Describes one DDP method call waiting in a queue: its name, its parameters, a request id taken
 * from a shared static counter, an optional key and a sent flag. Subclasses override onSuccess and
 * onError to receive the server's answer.
 */
package io.ionic.starter.plugins.FloatTop;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

public class DDPMethodInvoker {
    // shared counter for DDP request ids
    private static int reqId = 1;
    public boolean calling = false;
    public String name;
    public JSObject params;
    public JSArray paramsArray;
    public String id;
    /**
     * Optional. A new call with the same key replaces any queued call that carries this key.
     */
    public String key;
    public DDPMethodInvoker(String _name, JSArray _params){
        name = _name;
        paramsArray = _params;
        id = reqId++ + "";
    }
    public DDPMethodInvoker(String _name, JSArray _params, String _key){
        name = _name;
        paramsArray = _params;
        id = reqId++ + "";
        key = _key;
    }
    public void onSuccess(JSONObject result){

    }
    public void onError(String error){

    }
}
