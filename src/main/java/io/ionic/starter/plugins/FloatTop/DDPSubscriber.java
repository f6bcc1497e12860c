/*
 * Each new subscriber takes the next id from a counter shared by all instances: sub1, sub2 and so
 * on, never reset. One instance packs both its sub and its unsub message, so the unsub always
 * names the id that was subscribed.
 */
package io.ionic.starter.plugins.FloatTop;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

/**
 * A DDP subscription: pack(true) gives its sub message, pack(false) the unsub for the same id.
 */
public class DDPSubscriber {
    private static int subId = 1;
    public String name;
    public JSArray params;
    public String id;

    public DDPSubscriber(String _name, JSArray _params) {
        name = _name;
        params = _params;
        id = "sub" + subId++;
    }

    public String pack(boolean sub) {
        JSObject json = new JSObject();
        json.put("id", id);
        if (sub) {
            json.put("msg", "sub");
            json.put("name", name);
            json.put("params", params);
        } else {
            json.put("msg", "unsub");
        }
        return json.toString();
    }
}
