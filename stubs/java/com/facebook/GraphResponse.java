// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the reply of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject graphObject;
    private final String error;

    GraphResponse(JSONObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        if (error == null) {
            return "{Response:  responseCode: 200, graphObject: " + graphObject + ", error: null}";
        }
        return "{Response:  responseCode: 0, graphObject: null, error: " + error + "}";
    }
}
