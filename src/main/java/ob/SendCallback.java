/*
 * Receives the outcomes of sending: upload results, custom category data, headers, session
 * identity and fetched config. AppLog adds and removes these callbacks on its shared instance.
 * onSessionResult declares JSONException, so JSON errors raised inside it may escape to the
 * caller.
 */
package ob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据发送回调
 *
 */
public interface SendCallback {
    void onUploadResult(@NonNull String event, @NonNull String data, @NonNull String result);

    void onCustomResult(@NonNull String category, @NonNull String data);

    void onHeaderResult(boolean syncExecute, @NonNull JSONObject header);

    void onSessionResult(boolean success, @Nullable String err, @NonNull String did, @NonNull String iid, @NonNull String uid, @NonNull String session, @NonNull String date) throws JSONException;

    void onConfigResult(boolean success, @Nullable JSONObject config);
}
