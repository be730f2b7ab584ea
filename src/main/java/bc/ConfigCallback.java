package bc;

import org.json.JSONObject;

/** Hears the answer to a settings request. */
public interface ConfigCallback {
    void onSuccess(JSONObject config);

    void onFailure(String msg);
}
