/*
 * Parses the fields JSON of a collection add and passes the result to onCollectionAdd, a no-op
 * hook for subclasses. Null or unparsable fields arrive as an empty object, and a parse error is
 * only printed.
 */
package io.ionic.starter.plugins.FloatTop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands DDP "added" messages on to onCollectionAdd, with their fields parsed.
 */
public class CollectionProxy {
    public void handleCollectAdd(String collectName, String id, String fields) {
        JSONObject data = new JSONObject();
        if (fields != null) {
            try {
                data = new JSONObject(fields);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        onCollectionAdd(collectName, id, data);
    }

    public void onCollectionAdd(String collectName, String id, JSONObject data) {
    }
}
