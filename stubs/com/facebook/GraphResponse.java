// Stand-in for the Facebook SDK's GraphResponse: getJSONObject() is the answer's JSON object, null for an
// error (stubs/, see README).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
