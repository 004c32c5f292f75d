// Stand-in for the Facebook SDK's GraphRequest, for the "me" request only: it answers, on the
// main looper, the requested fields (the "fields" parameter) that the token's account has.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            try {
                for (String field : fields.split(",")) {
                    if (accessToken.me.has(field.trim()))
                        object.put(field.trim(), accessToken.me.get(field.trim()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // The response never carries an error here, while the SDK's response reports network
            // and permission failures through getError().
            callback.onCompleted(object, new GraphResponse(null));
        });
    }
}
