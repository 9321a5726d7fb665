// Stand-in for the Facebook SDK's GraphResponse: the JSON that GraphRequest answered with (null when it
// had no token or the path was not "me").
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
