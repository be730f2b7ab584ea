/*
 * Receives nullable JSON at begin, success and end; AppLog passes it alongside an EventCallback.
 */
package ob;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResultListener {
    void onBegin(@Nullable JSONObject params);
    void onSuccess(@Nullable JSONObject result);
    void onEnd(@Nullable JSONObject result);
}
